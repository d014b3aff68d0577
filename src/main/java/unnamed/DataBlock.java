/*
 * Reads one block in place from a shared response stream, counting bytes down from the block's
 * length so that no read goes past its end. skipRemaining or release then moves the shared stream
 * to the start of the next block.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * One response block of a known length, read in place from the response stream.
 */
final class DataBlock extends InputStream {
    private DataInputStream input;
    private int remaining;

    DataBlock(DataInputStream input, int length) {
        this.input = input;
        this.remaining = length;
    }

    @Override
    public final int read() throws IOException {
        if (remaining <= 0) {
            return -1;
        }
        int b = input.read();
        if (b >= 0) {
            remaining--;
        }
        return b;
    }

    @Override
    public final int read(byte[] buffer, int offset, int length) throws IOException {
        if (remaining <= 0) {
            return -1;
        }
        // The count is capped at what is left: with 4 bytes left, a request for 100 returns at
        // most 4.
        int count = input.read(buffer, offset, Math.min(length, remaining));
        if (count > 0) {
            remaining -= count;
        }
        return count;
    }

    @Override
    public final int available() {
        return remaining;
    }

    /**
     * Skips what is left of the block, so that the stream stands at the next block.
     */
    final void skipRemaining() throws IOException {
        while (remaining > 0) {
            int skipped = input.skipBytes(remaining);
            // skipBytes may return 0 before the end, so one byte is read to tell a stalled skip
            // from a truncated stream.
            if (skipped <= 0) {
                if (input.read() < 0) {
                    throw new IOException("Truncated block");
                }
                skipped = 1;
            }
            remaining -= skipped;
        }
    }

    final void release() {
        try {
            skipRemaining();
        } catch (IOException e) {
            // A failed skip still marks the block as used up, so later reads return -1.
            remaining = 0;
        }
    }
}
