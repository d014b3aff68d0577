package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Chained InputStream.
 */
public final class ChainedInputStream extends InputStream {

    /**
     * Input Streams List.
     */
    private InputStream[] streams = null;

    /**
     * index to the current streaming value.
     */
    private int index = 0;

    /**
     * Creates ChainedInputStream for two input streams.
     * 
     * @param input1 - first input stream
     * @param input2 - second input stream
     */
    public ChainedInputStream(InputStream input1, InputStream input2) {
        this(new InputStream[] {input1, input2});
    }

    /**
     * Creates ChainedInputStream for three input streams.
     * 
     * @param input1 - first input stream
     * @param input2 - second input stream
     * @param input3 - third input stream
     */
    public ChainedInputStream(InputStream input1, InputStream input2,
                              InputStream input3) {
        this(new InputStream[] {input1, input2, input3});
    }

    /**
     * Creates ChainedInputStream for the given input streams.
     * 
     * @param inputstreams the streams to read one after the other
     */
    public ChainedInputStream(InputStream[] inputstreams) {
        // The array is kept as given. Advancing writes null into its slots, so the caller's array
        // changes.
        this.streams = inputstreams;
    }

    /**
     * return the current Stream.
     * 
     * @return input stream, or null at the end of the chain
     */
    private InputStream currentStream() {
        if (streams == null || index >= streams.length) {
            return null;
        }
        return streams[index];
    }

    /**
     * Closes the current stream and advances to the next one.
     */
    private void advanceStream() {
        if (streams == null || index >= streams.length) {
            return;
        }

        try {
            streams[index].close();
        } catch (IOException e) {
            // ignore.
        }
        // Once index passes the last slot, streams becomes null, which every method treats as the
        // end of the chain.
        streams[index++] = null;
        if (index >= streams.length) {
            streams = null;
        }
    }

    @Override
    public final synchronized int available() throws IOException {
        InputStream current = currentStream();
        return (current != null) ? current.available() : 0;
    }

    @Override
    public final synchronized void close() throws IOException {
        if (streams != null) {
            boolean closeError = false;
            // Closing starts at index, because earlier streams were already closed while
            // advancing. One failure does not stop the rest from being closed.
            for (; index < streams.length; index++) {
                try {
                    streams[index].close();
                } catch (IOException e) {
                    closeError = true;
                }
            }
            streams = null;
            if (closeError) {
                throw new IOException();
            }
        }
    }

    @Override
    public final synchronized int read() throws IOException {
        while (true) {
            InputStream current = currentStream();
            if (current == null) {
                return -1;
            }

            // A stream that is already empty is skipped, so -1 is returned only at the end of the
            // whole chain.
            int b = current.read();
            if (b != -1) {
                return b;
            }
            advanceStream();
        }
    }

    @Override
    public final synchronized int read(byte[] buf, int off, int len)
            throws IOException {
        if (buf == null) {
            throw new NullPointerException();
        }
        // A zero-length request returns 0 before the bounds checks, even at the end of the chain.
        if (len == 0) {
            return 0;
        }
        if (off < 0 || len < 0 || off + len > buf.length) {
            throw new ArrayIndexOutOfBoundsException();
        }

        if (streams == null || index >= streams.length) {
            return -1;
         // end of chain
        }
        if (len == 0) {
            return 0;
        }

        int totalread = 0;
        // Reading continues into the following streams until len is filled or the chain ends, so
        // one call can span several streams.
        while (len > 0) {
            InputStream current = currentStream();
            if (current == null) {
                break;
            }

            int nread = current.read(buf, off, len);
            if (nread != -1) {
                off += nread;
                len -= nread;
                totalread += nread;
            } else {
                advanceStream();
            }
        }

        // -1 is returned only when no byte at all was read.
        return (totalread == 0) ? -1 : totalread;
    }

    @Override
    public final synchronized long skip(long n) throws IOException {
        if (streams == null || index >= streams.length) {
            return 0;
         // end of chain
        }
        if (n <= 0) { // can't skip nothing
            return 0;
        }

        long totalSkipped = 0;
        long remainingBytes = n;
        while (remainingBytes > 0) {
            InputStream current = currentStream();
            if (current == null) {
                break;
            }

            long skippedBytes = current.skip(remainingBytes);
            if (skippedBytes == 0) {
                // couldn't skip any bytes, one way to force progress is using
                // read().
                int byteValue = current.read();
                if (byteValue == -1) {
                    // An exhausted stream is closed and skipped, and skipping goes on in the next
                    // one.
                    advanceStream();
                } else {
                    ++totalSkipped;
                    --remainingBytes;
                }
            } else {
                remainingBytes -= skippedBytes;
                totalSkipped += skippedBytes;
            }
        }
        return totalSkipped;
    }
}
