package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * A request whose body is a list of parts: its head, a short part count, then each part as
 * HttpRequest2 writes it.
 */
public final class MultipartRequest extends Request {
    private Vector parts = new Vector();

    public MultipartRequest(String url) {
        super(url);
    }

    public final synchronized void addPart(HttpRequest2 part) {
        parts.addElement(part);
    }

    private byte[] head() throws IOException {
        byte[] head = headBytes();
        byte[] withCount = new byte[head.length + 2];
        System.arraycopy(head, 0, withCount, 0, head.length);
        withCount[head.length] = (byte) (parts.size() >> 8);
        withCount[head.length + 1] = (byte) parts.size();
        return withCount;
    }

    @Override
    public final synchronized int getLength() throws IOException {
        int length = head().length;
        for (int i = 0; i < parts.size(); i++) {
            length += ((HttpRequest2) parts.elementAt(i)).getLength();
        }
        return length;
    }

    @Override
    public final synchronized InputStream openStream() throws IOException {
        InputStream[] streams = new InputStream[parts.size() + 1];
        streams[0] = new ByteArrayInputStream(head());
        for (int i = 0; i < parts.size(); i++) {
            streams[i + 1] = ((HttpRequest2) parts.elementAt(i)).openStream();
        }
        return new ChainedInputStream(streams);
    }

    @Override
    public final synchronized void close() {
        for (int i = 0; i < parts.size(); i++) {
            ((HttpRequest2) parts.elementAt(i)).close();
        }
    }
}
