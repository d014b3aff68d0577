package unnamed;

/**
 * A stored server ticket and when it was stored, in ms.
 */
final class StoredId {
    private final String value;
    private final long timestamp;

    StoredId(String value, long timestamp) {
        this.value = value;
        this.timestamp = timestamp;
    }

    final String getValue() {
        return value;
    }

    final long getTimestamp() {
        return timestamp;
    }
}
