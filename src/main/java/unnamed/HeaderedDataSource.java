package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the saved data stream and reads the data (for example file name and
 * file size) and returns the data.
 */
public final class HeaderedDataSource extends AbstractBlockSource {
    /** The resource entry to read the data from. */
    private ResourceEntry inner;

    public HeaderedDataSource(DataBlock block) throws IOException {
        super(block);

        // The header is readUTF (a two-byte length, then the characters) followed by a four-byte
        // int. Reading it first leaves block positioned at the payload that inner then uses.
        DataInputStream in = new DataInputStream(block);
        String path = in.readUTF();
        int length = in.readInt();
        inner = new ResourceEntry(path, length, block);
    }

    @Override
    public final int getLength() {
        return inner.getLength();
    }

    @Override
    public final InputStream openStream() {
        return inner.openStream();
    }
}
