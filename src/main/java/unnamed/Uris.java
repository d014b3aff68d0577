package unnamed;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

/**
 * Reads values that the device's Google services settings provider holds by name.
 */
public final class Uris {
    private static final Uri GSERVICES_URI = Uri.parse("content://com.google.android.gsf.gservices");

    private Uris() {
    }

    /**
     * Returns the named integer, or defaultValue when the provider, the name or a number is
     * missing.
     */
    public static int getInt(ContentResolver resolver, String name, int defaultValue) {
        Cursor cursor = resolver.query(GSERVICES_URI, null, null, new String[] { name }, null);
        if (cursor == null) {
            return defaultValue;
        }
        try {
            if (cursor.moveToFirst() && cursor.getString(1) != null) {
                return Integer.parseInt(cursor.getString(1));
            }
        } catch (NumberFormatException e) {
            Logger.log("GSERVICES", e);
        } finally {
            cursor.close();
        }
        return defaultValue;
    }
}
