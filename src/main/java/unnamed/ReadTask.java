/*
 * Runs one transfer step for a connection on a worker thread. A resumable blob passes its start
 * offset with the packets, otherwise the blob itself goes with them; a second connection call on
 * the packets follows, then the byte count is added to the connection's total.
 */
package unnamed;

/**
 * ReadTask
 */

final class ReadTask implements Runnable {
    private Connection outer;

    private PersistentBlob request;

    private BackoffRequest[] packets;

    private int byteCount;

    ReadTask(Connection conn, PersistentBlob resp, BackoffRequest[] reqPackets,
             int numBytes) {
        outer = conn;
        request = resp;
        packets = reqPackets;
        byteCount = numBytes;
    }

    @Override
    public final void run() {
        try {
            if (request.isResumable()) {
                Connection.access$300(outer, packets, request.getStartOffset());
            } else {
                Connection.access$100(outer, request, packets);
            }
            Connection.access$200(outer, packets);
            outer.totalBytes += byteCount;
        } finally {
            // Runs in finally so the blob is closed even when a step throws, in which case
            // totalBytes is not increased.
            request.close();
        }
    }
}
