package unnamed;

/**
 * Hears how a request sent through the Connection ended.
 */
public interface Listener {
    void onRequestComplete(BackoffRequest request, AbstractBlockSource response);

    void onRequestFailed(BackoffRequest request, Exception error);
}
