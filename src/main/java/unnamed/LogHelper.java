/*
 * Writes to the Android log and checks loggability, both with priority 0 and a null tag.
 */
package unnamed;

import android.util.Log;

/**
 * Helper Class for Logging.
 */
final class LogHelper {
    static void log(LogHelper helper, String message) {
        Log.println(0, null, message);
    }

    static boolean isActive(LogHelper helper) {
        return Log.isLoggable(null, 0);
    }
}
