package unnamed;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * Byte Array DataSource.
 */
public final class ByteArrayDataSource implements DataSource {

    /** Byte array to read from. */
    private byte[] data;

    public ByteArrayDataSource(byte[] data) {
        // The array is not copied; later changes to it show up in streams that are opened
        // afterwards.
        this.data = data;
    }

    /**
     * Implementation of DataSource close
     */
    @Override
    public final void close() {
    }

    /**
     * Implementation of DataSource getLength
     */
    @Override
    public final int getLength() {
        return this.data.length;
    }

    /**
     * Implementation of DataSource openStream
     */
    @Override
    public final InputStream openStream() {
        // Each call returns an independent stream that starts at offset 0.
        return new ByteArrayInputStream(this.data);
    }
}
