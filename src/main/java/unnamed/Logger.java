package unnamed;

import android.util.Log;

/**
 * Logs the client's own problems to the platform log.
 */
public final class Logger {
    private static final String TAG = "MediaUploader";

    private Logger() {
    }

    public static void log(String category, Throwable thrown) {
        Log.w(TAG, category, thrown);
    }

    /**
     * Debug output is off in this build.
     */
    static void debug() {
    }
}
