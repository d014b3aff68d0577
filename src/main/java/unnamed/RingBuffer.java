/*
 * Bounded byte pipe between a writing thread and a reading thread, using a fixed circular array
 * and one lock for waiting. readIndex is -1 when empty, and readIndex equal to writeIndex with
 * readIndex at 0 or above means full. When a read drains the buffer, readIndex goes back to -1 and
 * writeIndex to 0. Readers block until data arrives or close is called; writers block while the
 * buffer is full.
 */
package unnamed;

final class RingBuffer {
	private final byte[] buffer;
	// -1 while the buffer holds no data
	private int readIndex = -1;
	private int writeIndex;
	private boolean closed;
	
    private final Object lock;
	
	public RingBuffer(int bufferSize) {
        this.lock = new Object();
		if (bufferSize <= 0)
			throw new IllegalArgumentException("bufferSize " + bufferSize);
		this.buffer = new byte[bufferSize];
	}
	
	public final int read() {
		synchronized(this.lock) {
			// Blocks while empty; after close an empty buffer gives -1, but bytes written before
			// close are still returned. Interrupts are swallowed and waiting resumes.
			while (readIndex < 0) {
				if (this.closed)
					return -1;
				try {
					this.lock.wait();
				} catch (InterruptedException e) {
					// ignore
				}
            }
			// Masking maps the byte to 0..255, leaving -1 free for end of stream.
			int v = buffer[readIndex++] & 0xff;
            if (readIndex == buffer.length)
                readIndex = 0;
            // Caught up with the writer: mark empty and restart writing at slot 0.
            if (readIndex == writeIndex) {
                readIndex = -1;
                writeIndex = 0;
            }
            lock.notifyAll();
			return v;
		}
	}

    /**
     * Copies at most length bytes in one or two pieces and returns the count, which may be fewer
     * than asked.
     */
    public final int read(byte[] array, int offset, int length) {
        if (length == 0)
            return 0;
        synchronized(this.lock) {
            while (readIndex < 0) {
                if (this.closed)
                    return -1;
                try {
                    this.lock.wait();
                } catch (InterruptedException e) {
                    // ignore
                }
            }
            
            // chunk: bytes to copy now, copied: bytes already copied from the tail of the buffer
            int chunk, copied;
            if (readIndex < writeIndex) {
                chunk = writeIndex - readIndex;
                copied = 0;
            } else {
                // Data wraps past the array end: the tail piece is copied first, then copying
                // continues from slot 0 up to writeIndex.
                chunk = buffer.length - readIndex;
                if (chunk < length) {
                    System.arraycopy(buffer, readIndex, array, offset, chunk);
                    length -= chunk;
                    readIndex = 0;
                    offset += chunk;
                    copied = chunk;
                    chunk = writeIndex;
                } else
                    copied = 0;
            }
            if (chunk > length)
                chunk = length;
            System.arraycopy(buffer, readIndex, array, offset, chunk);
            // Example: size 8, readIndex 6, writeIndex 3, length 5; the tail gives 2 bytes, then 3
            // from slot 0, total 5, and readIndex 3 equals writeIndex so the buffer is marked
            // empty.
            int total = copied + chunk;
            readIndex += chunk;
            if (readIndex == buffer.length)
                readIndex = 0;
            if (readIndex == writeIndex) {
                readIndex = -1;
                writeIndex = 0;
            }
            lock.notifyAll();
            return total;
        }
    }
	
	/**
	 * Copies length bytes from the start of page, blocking whenever the buffer is full, and
	 * returns only when all of them are stored.
	 */
	public final void write(byte[] page, int length) {
        int write = 0;
        synchronized(this.lock) {
            while (length > 0) {
                // buffer is full, wait for a reader
                while (readIndex == writeIndex) {
                    try {
                        // Waking a waiting reader before sleeping lets it drain the buffer;
                        // without it both threads could wait forever.
                        lock.notifyAll();
                        lock.wait();
                    } catch (InterruptedException e) {
                        // ignore
                    }
                }
                // First byte into an empty buffer: readIndex moves from -1 to 0, where writeIndex
                // already is after the reset.
                if (readIndex < 0)
                    readIndex = 0;

                int chunk;
                // Free space runs up to readIndex when that is ahead, otherwise to the array end;
                // the wrap is taken on the next pass. Writing 10 bytes into an empty buffer of 8
                // fills it, wraps writeIndex to 0 and then waits.
                if (writeIndex < readIndex)
                    chunk = readIndex - writeIndex;
                else
                    chunk = buffer.length - writeIndex;
                if (chunk > length)
                    chunk = length;
                System.arraycopy(page, write, buffer, writeIndex, chunk);
                write += chunk;
                length -= chunk;
                writeIndex += chunk;
                if (writeIndex == buffer.length)
                    writeIndex = 0;
            }

            lock.notifyAll();
        }
    }

    /**
     * Wakes blocked readers, which return -1 once the buffer is empty.
     */
    public final void close() {
        synchronized(this.lock) {
          this.closed = true;
          this.lock.notifyAll();
        }
      }
}
