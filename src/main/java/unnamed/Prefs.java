/*
 * Keeps booleans and longs as 8-byte big-endian blobs in the Storage that BaseConfig holds, with
 * each boolean stored as the long 1 or 0.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Single values kept in the configured Storage.
 */
final class Prefs {
    private Prefs() {
    }

    static boolean get(String key, boolean defaultValue) {
        // Any nonzero stored long reads as true.
        return get(key, defaultValue ? 1L : 0L) != 0;
    }

    static long get(String key, long defaultValue) {
        byte[] data = BaseConfig.getInstance().getStorage().get(key);
        // A missing blob, or one that is not exactly 8 bytes long, gives the default, so a value
        // saved in any other form reads as unset.
        if (data == null || data.length != 8) {
            return defaultValue;
        }
        try {
            return new DataInputStream(new ByteArrayInputStream(data)).readLong();
        } catch (IOException e) {
            return defaultValue;
        }
    }

    static void put(String key, boolean value) {
        put(key, value ? 1L : 0L);
    }

    static void put(String key, long value) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(8);
        try {
            new DataOutputStream(bytes).writeLong(value);
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
        BaseConfig.getInstance().getStorage().put(key, bytes.toByteArray());
    }
}
