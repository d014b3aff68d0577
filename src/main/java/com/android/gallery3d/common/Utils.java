/*
 * Static helpers that throw on a failed check or a null argument, compare objects that may be
 * null, close a stream or cursor without letting the failure escape, and reduce a value to its
 * length before it is logged.
 */
package com.android.gallery3d.common;

import android.database.Cursor;
import android.util.Log;

import java.io.Closeable;
import java.io.IOException;

/**
 * Small checks and helpers that the sync version's classes share.
 */
public final class Utils {
    private static final String TAG = "Utils";

    private Utils() {
    }

    /**
     * Throws whether or not Java assertions are enabled.
     */
    public static void assertTrue(boolean condition) {
        if (!condition) {
            throw new AssertionError();
        }
    }

    public static <T> T checkNotNull(T object) {
        if (object == null) {
            throw new NullPointerException();
        }
        return object;
    }

    public static boolean equals(Object a, Object b) {
        // Two nulls are equal; a null and a non-null never are.
        return a == b || (a != null && a.equals(b));
    }

    public static void closeSilently(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            // The close failure is only logged and is not rethrown.
            Log.w(TAG, "close fail", e);
        }
    }

    public static void closeSilently(Cursor cursor) {
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Keeps personal details such as account names out of the log: only their length shows.
     */
    public static String maskDebugInfo(Object info) {
        if (info == null) {
            return null;
        }
        // A 17-character account name becomes "[17 chars]".
        return "[" + info.toString().length() + " chars]";
    }
}
