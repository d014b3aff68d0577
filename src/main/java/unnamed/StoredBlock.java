package unnamed;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * A reply block kept in memory, so that its header table and body can be read again.
 */
public final class StoredBlock extends AbstractBlockSource {
    private final byte[] bytes;

    public StoredBlock(int status, byte[] bytes) {
        super(0, status);
        this.bytes = bytes;
    }

    @Override
    public final InputStream openStream() {
        return new ByteArrayInputStream(bytes);
    }

    @Override
    public final int getLength() {
        return bytes.length;
    }
}
