package unnamed;

import java.util.Arrays;

/**
 * An event record's bytes as sent, kept until the server confirms them.
 */
public final class ByteMessage {
    public final byte[] data;

    ByteMessage(byte[] data) {
        this.data = data;
    }

    @Override
    public final boolean equals(Object other) {
        return other instanceof ByteMessage && Arrays.equals(data, ((ByteMessage) other).data);
    }

    @Override
    public final int hashCode() {
        return Arrays.hashCode(data);
    }
}
