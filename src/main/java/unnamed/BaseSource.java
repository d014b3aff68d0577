package unnamed;

/**
 * What every frame and block shares: the message id that pairs a request with the block that
 * answers it, and the priority that orders requests waiting to be sent.
 */
public abstract class BaseSource {
    private int messageId;
    private int priority;

    public final synchronized int getMessageId() {
        return messageId;
    }

    /**
     * Sets the message id. A response block reads it from its first field.
     */
    public final synchronized void setMessageId(int messageId) {
        this.messageId = messageId;
    }

    public final synchronized int getPriority() {
        return priority;
    }

    public synchronized void setPriority(int priority) {
        this.priority = priority;
    }

    /**
     * Drops any cached header, so that the next length or stream builds it again.
     */
    public synchronized void clearHeader() {
    }
}
