package unnamed;

/**
 * Record types of the event log.
 */
public final class Constants {
    /** The upload event record: action, uploader, guid, size, reason and total time. */
    public static final int UPLOAD_EVENT_INFO = 1;

    private Constants() {
    }
}
