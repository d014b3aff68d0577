package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * One resumable upload. Its stream is the ConfigRequest body followed by the request's stream,
 * sent in chunks to the resumable-upload service. A chunk's body is the UTF server ticket (empty
 * on the first chunk), the int stream length, the int offset and the bytes. The reply's body is
 * the UTF ticket, a status byte (0 accepted, -4 ticket unknown), a byte count of UTF header pairs,
 * a byte count of missing ranges as inclusive int pairs, and an int length. Once nothing is
 * missing, what follows is the proxy's reply to the whole request: the version word and a block.
 */
final class Job implements Listener {
    final AbstractDataSource request;
    private final ResumeRequestQueue queue;
    private String ticket;
    private final Vector parts = new Vector();
    private int streamLength = -1;
    private int headerLength;
    private DataInputStream stream;
    private int streamOffset;
    private boolean inFlight;

    Job(ResumeRequestQueue queue, AbstractDataSource request) {
        this.queue = queue;
        this.request = request;
    }

    /**
     * Sends the next chunk, unless one is still on its way.
     */
    final void execute() {
        DataMessage message;
        synchronized (this) {
            if (inFlight) {
                return;
            }
            try {
                message = nextChunk();
            } catch (IOException e) {
                fail(e);
                return;
            }
            inFlight = true;
        }
        message.setListener(this);
        queue.connection.send(message, true);
    }

    private DataMessage nextChunk() throws IOException {
        if (streamLength < 0) {
            headerLength = queue.requestFactory.getLength();
            streamLength = headerLength + request.getLength();
            // Only a request with a ticket id can resume after a restart.
            ticket = request.getName() == null ? null : queue.tickets.getValue(request.getName());
        }
        int offset = 0;
        int length = 0;
        if (ticket == null) {
            length = Math.min(streamLength, queue.chunkSize);
        } else if (!parts.isEmpty()) {
            // A range longer than a chunk is shrunk in place and stays first.
            Chunk part = (Chunk) parts.elementAt(0);
            offset = part.start;
            length = Math.min(part.end - part.start + 1, queue.chunkSize);
            if (part.end - part.start + 1 > length) {
                part.start += length;
            } else {
                parts.removeElementAt(0);
            }
        }
        // With a ticket and no ranges left, the empty chunk asks what the server still misses.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(length + 16);
        DataOutputStream output = new DataOutputStream(bytes);
        output.writeUTF(ticket == null ? "" : ticket);
        output.writeInt(streamLength);
        output.writeInt(offset);
        output.write(read(offset, length));
        output.close();
        return new DataMessage(Connection.RESUME_SERVICE, 1, bytes.toByteArray());
    }

    /**
     * The stream only moves forward; an offset behind it opens the stream again.
     */
    private byte[] read(int offset, int length) throws IOException {
        if (stream != null && offset < streamOffset) {
            stream.close();
            stream = null;
        }
        if (stream == null) {
            stream = new DataInputStream(new ChainedInputStream(queue.requestFactory.openStream(),
                    request.openStream()));
            streamOffset = 0;
        }
        while (offset > streamOffset) {
            int skipped = stream.skipBytes(offset - streamOffset);
            if (skipped <= 0) {
                throw new IOException("Stream ends before offset " + offset);
            }
            streamOffset += skipped;
        }
        byte[] data = new byte[length];
        stream.readFully(data);
        streamOffset += length;
        return data;
    }

    @Override
    public final void onRequestComplete(BackoffRequest message, AbstractBlockSource reply) {
        ResponseCallback callback = request.getMeta();
        try {
            synchronized (this) {
                inFlight = false;
                if (!isQueued()) {
                    return;
                }
                if (reply.getVersion() != 200) {
                    throw new StatusException(reply.getVersion());
                }
                DataInputStream input = new DataInputStream(reply.openStream());
                String serverTicket = input.readUTF();
                int status = input.readByte();
                for (int i = input.readByte(); i > 0; i--) {
                    input.readUTF();
                    input.readUTF();
                }
                Vector missing = new Vector();
                int missingLength = 0;
                for (int i = input.readByte(); i > 0; i--) {
                    int low = input.readInt();
                    int high = input.readInt();
                    if (low < 0 || high < low || high >= streamLength) {
                        throw new IOException("Invalid missing part: " + low + " - " + high);
                    }
                    missing.addElement(new Chunk(queue, low, high));
                    missingLength += high - low + 1;
                }
                input.readInt();
                if (status == -4) {
                    // The server forgot the ticket: start again from offset 0.
                    ticket = null;
                    parts.removeAllElements();
                    forgetTicket();
                    missingLength = streamLength;
                } else if (status != 0) {
                    throw new StatusException(status);
                } else if (ticket == null) {
                    ticket = serverTicket;
                    if (request.getName() != null) {
                        queue.tickets.put(request.getName(), ticket);
                    }
                }
                if (parts.isEmpty()) {
                    parts.addAll(missing);
                }
                if (callback != null) {
                    long sent = Math.max(0, streamLength - missingLength - headerLength);
                    // Checked again under the cancel's lock: a cancelled job reports no progress.
                    synchronized (queue.lock) {
                        if (!queue.requests.contains(this)) {
                            return;
                        }
                        callback.onProgress(sent, streamLength - headerLength);
                    }
                }
                if (status == -4 || !missing.isEmpty()) {
                    queue.dispatcher.dispatch();
                    return;
                }
                forgetTicket();
                finish();
                AbstractBlockSource response = new StreamReader(input).readNextBlock();
                if (callback != null) {
                    callback.onResult(response);
                }
            }
        } catch (IOException e) {
            fail(e);
        }
    }

    @Override
    public final void onRequestFailed(BackoffRequest message, Exception error) {
        synchronized (this) {
            inFlight = false;
            if (!isQueued()) {
                return;
            }
        }
        fail(error);
    }

    private void forgetTicket() {
        if (request.getName() != null) {
            queue.tickets.remove(request.getName());
        }
    }

    private boolean isQueued() {
        synchronized (queue.lock) {
            return queue.requests.contains(this);
        }
    }

    private void fail(Exception error) {
        finish();
        if (request.getMeta() != null) {
            request.getMeta().onError(error);
        }
    }

    /**
     * Leaves the queue and lets the next upload start.
     */
    private void finish() {
        synchronized (queue.lock) {
            queue.requests.removeElement(this);
        }
        IoUtils.closeInputQuietly(stream);
        queue.dispatcher.dispatch();
    }
}
