/*
 * Writes and reads names and string tables on Data streams. writeTable and readTable are each
 * other's inverse, and each key goes through writeString and readString.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Writes names and header tables compactly. A name in the table below is written as its number
 * and an empty string; any other name as 0 and the name itself.
 */
final class Serializer {
    /**
     * Slot 0 is null, so no listed name gets number 0, which marks a name written out in full.
     */
    private static final String[] NAMES = {
        null, "Content-Type", "Content-Length", "Authorization", "Slug", "GData-Version",
        "X-GData-Key", "Content-Disposition", "application/atom+xml", "image/jpeg", "video/3gpp",
    };

    private Serializer() {
    }

    static String nameForType(int type) {
        // A number outside 1 to the last index gives the empty string.
        return type > 0 && type < NAMES.length ? NAMES[type] : "";
    }

    static void writeString(DataOutputStream output, String name) throws IOException {
        for (int type = 1; type < NAMES.length; type++) {
            // The loop starts at 1, so the null slot is never used. "Slug" is written as the short
            // 4 followed by an empty UTF.
            if (NAMES[type].equals(name)) {
                output.writeShort(type);
                output.writeUTF("");
                return;
            }
        }
        output.writeShort(0);
        output.writeUTF(name);
    }

    static String readString(DataInputStream input) throws IOException {
        int type = input.readShort();
        String name = input.readUTF();
        // An empty UTF means the number names the string. An empty name, written with number 0,
        // reads back as the empty string.
        return name.length() == 0 ? nameForType(type) : name;
    }

    /**
     * Writes a count, then each key and value; keys that skip holds are left out.
     */
    static void writeTable(DataOutputStream output, Hashtable table, Hashtable skip)
            throws IOException {
        // Filters into a copy first, so that the count written matches the pairs that follow.
        Hashtable written = new Hashtable();
        for (Enumeration keys = table.keys(); keys.hasMoreElements();) {
            Object key = keys.nextElement();
            if (skip == null || !skip.containsKey(key)) {
                written.put(key, table.get(key));
            }
        }
        output.writeShort(written.size());
        for (Enumeration keys = written.keys(); keys.hasMoreElements();) {
            String key = (String) keys.nextElement();
            writeString(output, key);
            output.writeUTF((String) written.get(key));
        }
    }

    static Hashtable readTable(DataInputStream input) throws IOException {
        Hashtable table = new Hashtable();
        // The count is read unsigned, so a table of up to 65535 pairs reads back.
        for (int count = input.readUnsignedShort(); count > 0; count--) {
            String key = readString(input);
            table.put(key, input.readUTF());
        }
        return table;
    }
}
