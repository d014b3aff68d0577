/*
 * Wraps a caller's stream as a DataSource under a path. openStream returns that one stream on
 * every call, so it can only be read through once, and close closes it.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * A named body read from a stream. A negative length means what the stream has available.
 */
final class ResourceEntry implements DataSource {
    private String path;
    private int length;
    private InputStream input;

    ResourceEntry(String path, int length, InputStream input) {
        this.path = path;
        this.length = length;
        this.input = input;
    }

    final String getPath() {
        return path;
    }

    @Override
    public final int getLength() {
        // With a negative length, the stream's available count is the length, and an I/O failure
        // counts as 0.
        if (length < 0) {
            try {
                return input.available();
            } catch (IOException e) {
                return 0;
            }
        }
        return length;
    }

    @Override
    public final InputStream openStream() {
        return input;
    }

    @Override
    public final void close() {
        try {
            input.close();
        } catch (IOException e) {
        }
    }
}
