package com.cyterel.masf;

/////////////////////////////////////////////////////////////////////////
//
// class BlockingByteQueue
//
class BlockingByteQueue {

    // Fields
    private final Object mutex = new Object();
    /**
     * Circular buffer with one slot always left empty. head == tail means empty, and (tail + 1) %
     * length == head means full. Example: bufferSize 4 gives length 5 and holds at most 4 bytes.
     */
    private final byte[] buffer;
    /**
     * Index of the next byte to read.
     */
    private int head;           
    /**
     * Index of the next slot to write.
     */
    private int tail;           
    private boolean closed;

    // Constructors
    // 
    public BlockingByteQueue(int bufferSize) {
        if (bufferSize <= 0) {
            throw new IllegalArgumentException("bufferSize " + bufferSize);
        }
        // Allocate an extra slot to differentiate between empty and full
        buffer = new byte[bufferSize+1];
    }
    

    public void close() {
        synchronized (mutex) {
            closed = true;
            mutex.notifyAll();
        }
    }
    

    // Methods
    // Read a byte from the buffer, blocking until a byte is available or the
    // buffer is closed.  Returns -1 when no more bytes are available.

    public int read() {
        synchronized (mutex) {
            while (tail == head) {
                // Bytes still buffered are drained after close. -1 is returned only once the
                // buffer is empty.
                if (closed) {
                    return -1;
                }
                try {
                    mutex.wait();
                } catch (InterruptedException e) {
                }
            }
            // Masking yields 0..255, so -1 can only mean end of data.
            int n = buffer[head] & 0xff;
            head = (head + 1) % buffer.length;
            mutex.notifyAll();
            return n;
        }
    }


    // Write a byte to the buffer, blocking until space is available; ignores
    // closed queues.

    public void write(byte b) {
        synchronized (mutex) {
            int next = (tail + 1) % buffer.length;
            while (next == head) {
                try {
                    mutex.wait();
                } catch (InterruptedException e) {
                }   
            }
            buffer[tail] = b;
            tail = next;
            mutex.notifyAll();
        }
    }


    // Write all the bytes to the buffer, blocking until space is available; 
    // ignores closed queues.

    public void write(byte[] bytes, int numBytes) {
        synchronized (mutex) {
            for (int i = 0; i < numBytes; i++) {
                int next = (tail + 1) % buffer.length;
                while (next == head) {
                    try {
                        // Wakes readers before blocking. Without this, a write longer than the
                        // free space would wait forever on readers that were never notified.
                        mutex.notifyAll();
                        mutex.wait();
                    } catch (InterruptedException e) {
                    }   
                }
                buffer[tail] = bytes[i];
                tail = next;
            }
            mutex.notifyAll();
        }
    }
} // end class BlockingByteQueue
