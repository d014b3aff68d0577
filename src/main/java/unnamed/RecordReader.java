/*
 * Reads a block source's version, length and stream, then fills parallel key and value arrays,
 * either from a ResourceBundle's header table or from a count byte followed by readUTF key/value
 * pairs. remaining is left as the bytes after that header, ready for getInput.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Reads the key/value header of a block source.
 */

public final class RecordReader {
    private int version;

    private int remaining;

    private DataInputStream input;

    private int count;

    private String[] keys;

    private String[] values;

    /**
     * Constructor for RecordReader which takes AbstractBlockSource as an
     * argument and reads its key/value header.
     * 
     * @param input the block source to read
     */

    public RecordReader(AbstractBlockSource input) throws IOException {

        this.version = input.getVersion();

        this.remaining = input.getLength();

        this.input = new DataInputStream(input.openStream());

        // In this case nothing is read from the stream and remaining stays the full length; key
        // order follows the table's enumeration.
        if (input instanceof ResourceBundle) {
            Hashtable head = ((ResourceBundle) input).getHeader().getParams();
            this.count = head.size();
            this.keys = new String[this.count];
            this.values = new String[this.count];

            Enumeration e = head.keys();
            int i = 0;
            while (e.hasMoreElements()) {
                String k = (String) e.nextElement();
                this.keys[i] = k;
                this.values[i] = (String) head.get(k);
                ++i;
            }
        } else if (this.remaining > 0) {
            // Reached only for a positive length. The count is unsigned, so 0xFF gives 255; a zero
            // count, or no header at all, leaves keys and values null.
            this.count = 0xFF & this.input.readByte();
            --this.remaining;
            if (this.count > 0) {
                this.keys = new String[this.count];
                this.values = new String[this.count];
                for (int i = 0; i < this.count; ++i) {
                    String k = this.input.readUTF();
                    this.keys[i] = k;
                    // Each string is counted as two length bytes plus its modified UTF-8 bytes.
                    // For example, the key "id" takes 4.
                    this.remaining -= 2 + utfLength(k);
                    String v = this.input.readUTF();
                    this.values[i] = v;
                    this.remaining -= 2 + utfLength(v);
                }
            }
        }
    }

    /**
     * Counts bytes as modified UTF-8 does: 1 to 0x7F take one byte, NUL and up to 0x7FF two, the
     * rest three. For "aé" this is 1 + 2 = 3.
     */
    private static int utfLength(String s) {
        int length = 0;
        for (int i = 0; i < s.length(); ++i) {
            char c = s.charAt(i);
            length += c >= 1 && c <= 0x7F ? 1 : c <= 0x7FF ? 2 : 3;
        }
        return length;
    }

    public final int getVersion() {
        return this.version;
    }

    public final int getRemaining() {
        return this.remaining;
    }

    public final DataInputStream getInput() {
        return this.input;
    }

    public final String[] getKeys() {
        return this.keys;
    }

    public final String[] getValues() {
        return this.values;
    }

}
