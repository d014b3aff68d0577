/*
 * Keeps the fields in a TreeMap keyed by tag, so writeTo emits them in ascending tag order and
 * parse builds a new record of the same type from them. writeTo buffers the whole body first,
 * because its int length has to come before it.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * An event-log record of numbered integer fields. Its bytes are an int length, then each field
 * in tag order as a protocol-buffer varint field (tag << 3, then the value).
 */
public final class EventRecord {
    private final int type;
    /**
     * Maps Integer tags to Long values, and set replaces any earlier value for the same tag.
     */
    private final TreeMap fields = new TreeMap();

    public EventRecord(int type) {
        this.type = type;
    }

    public final void set(int tag, long value) {
        fields.put(Integer.valueOf(tag), Long.valueOf(value));
    }

    /**
     * The field's value, or 0 when the record does not hold it.
     */
    public final long get(int tag) {
        Long value = (Long) fields.get(Integer.valueOf(tag));
        return value == null ? 0 : value.longValue();
    }

    /**
     * Reads the next record of this type from the stream.
     */
    public final EventRecord parse(DataInputStream input) throws IOException {
        EventRecord record = new EventRecord(type);
        byte[] body = new byte[input.readInt()];
        input.readFully(body);
        // A one-element array, so readVarint can advance the shared position.
        int[] position = { 0 };
        while (position[0] < body.length) {
            // The key's low three bits are dropped, and every value is read as a varint. A tag
            // that occurs twice keeps its last value.
            int tag = (int) (readVarint(body, position) >>> 3);
            record.set(tag, readVarint(body, position));
        }
        return record;
    }

    public final void writeTo(OutputStream output) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (Iterator i = fields.entrySet().iterator(); i.hasNext();) {
            Map.Entry field = (Map.Entry) i.next();
            // Shifting by 3 leaves the key's low three bits at 0, so every field is written as a
            // varint field.
            writeVarint(body, ((Integer) field.getKey()).intValue() << 3);
            writeVarint(body, ((Long) field.getValue()).longValue());
        }
        DataOutputStream data = new DataOutputStream(output);
        data.writeInt(body.size());
        body.writeTo(data);
        data.flush();
    }

    private static void writeVarint(ByteArrayOutputStream output, long value) {
        // Seven bits per byte, lowest first, with the high bit set while more follow: 300 is
        // written as 0xAC 0x02. A negative value takes ten bytes, since >>> shifts its sign bits
        // down.
        while ((value & ~0x7FL) != 0) {
            output.write((int) (value & 0x7F) | 0x80);
            value >>>= 7;
        }
        output.write((int) value);
    }

    private static long readVarint(byte[] data, int[] position) throws IOException {
        long value = 0;
        // Ten bytes at most, shifts 0 to 63. A tenth byte that still has its high bit set makes
        // the record malformed.
        for (int shift = 0; shift < 64; shift += 7) {
            if (position[0] >= data.length) {
                throw new IOException("Truncated event record");
            }
            int b = data[position[0]++];
            value |= (long) (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                return value;
            }
        }
        throw new IOException("Malformed event record");
    }
}
