/*
 * Holds a body of a known length that is read from the shared stream only when load is called.
 * Until then every read sees an empty buffer, so it returns end of stream and available gives 0.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a body of a known length from a stream into memory when load is called.
 */
final class ChunkReader extends InputStream {
    private DataInputStream input;
    private int length;
    private InputStream buffer = new ByteArrayInputStream(new byte[0]);

    ChunkReader(DataInputStream input, int length) {
        this.input = input;
        this.length = length;
    }

    /**
     * readFully takes exactly length bytes, leaving the shared stream just past the body, and
     * throws if the stream ends first.
     */
    final void load() throws IOException {
        byte[] data = new byte[length];
        input.readFully(data);
        buffer = new ByteArrayInputStream(data);
    }

    @Override
    public final int read() throws IOException {
        return buffer.read();
    }

    @Override
    public final int read(byte[] data, int offset, int count) throws IOException {
        return buffer.read(data, offset, count);
    }

    @Override
    public final int available() throws IOException {
        return buffer.available();
    }
}
