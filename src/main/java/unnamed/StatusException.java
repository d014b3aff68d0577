package unnamed;

import java.io.IOException;

/**
 * Exception whose message is the given status code.
 */
public final class StatusException extends IOException {
    public StatusException(int status) {
        this(String.valueOf(status), status);
    }

    private StatusException(String message, int status) {
        // The status only becomes the message text; it is not kept in a field.
        super(message);
    }
}
