package unnamed;

import java.io.InputStream;

/**
 * A response block whose body follows its id and status with no further header.
 */
final class ResourceBlockSource extends AbstractBlockSource {
    private DataBlock block;

    ResourceBlockSource(DataBlock block) {
        super(block);
        this.block = block;
    }

    @Override
    public final int getLength() {
        return block.available();
    }

    @Override
    public final InputStream openStream() {
        return block;
    }
}
