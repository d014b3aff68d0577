package unnamed;

import android.util.Log;

/**
 * Reports failures of the client's own threads to the platform log.
 */
final class Log2 {
    private Log2() {
    }

    static void error(String message, Throwable cause) {
        Log.e("MediaUploader", message, cause);
    }
}
