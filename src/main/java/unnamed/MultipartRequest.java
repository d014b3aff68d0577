/*
 * Keeps the parts in a Vector that is also the request's body source, so parts added after
 * construction still go into the body. The length and the stream are worked out afresh on each
 * call, from the parts present at that moment.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * A request whose body is a list of parts: a short part count, then each part as HttpRequest2
 * writes it (content type, headers and data).
 */
public final class MultipartRequest extends HttpRequest2 {
    private final Parts parts;

    public MultipartRequest(String url) {
        this(url, new Parts());
    }

    private MultipartRequest(String url, Parts parts) {
        super(url, parts);
        this.parts = parts;
    }

    public final void addPart(HttpRequest2 part) {
        parts.addElement(part);
    }

    private static final class Parts extends Vector implements DataSource {
        @Override
        public final synchronized int getLength() throws IOException {
            // The 2 covers the short part count: three parts of 10, 20 and 30 bytes give 62.
            int length = 2;
            for (int i = 0; i < size(); i++) {
                length += ((HttpRequest2) elementAt(i)).getLength();
            }
            return length;
        }

        @Override
        public final synchronized InputStream openStream() throws IOException {
            InputStream[] streams = new InputStream[size() + 1];
            // The part count as two big-endian bytes, high byte first.
            streams[0] = new ByteArrayInputStream(new byte[] { (byte) (size() >> 8), (byte) size() });
            for (int i = 0; i < size(); i++) {
                streams[i + 1] = ((HttpRequest2) elementAt(i)).openStream();
            }
            return new ChainedInputStream(streams);
        }

        @Override
        public final synchronized void close() {
            // Closes each part in turn.
            for (int i = 0; i < size(); i++) {
                ((HttpRequest2) elementAt(i)).close();
            }
        }
    }
}
