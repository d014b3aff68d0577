package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

/**
 * An HTTP request that the proxy makes on the client's behalf. Its ticket id is its name, and its
 * ResponseCallback hears of progress and of the reply.
 */
public abstract class Request extends AbstractDataSource {
    private String url;
    private String method = "GET";
    private Hashtable headers = new Hashtable();

    protected Request(String url) {
        this.url = url;
    }

    public final synchronized void setMethod(String method) {
        this.method = method;
    }

    public final synchronized void put(String name, String value) {
        headers.put(name, value);
    }

    public final synchronized String getUrl() {
        return url;
    }

    /**
     * The request line and headers as sent: the UTF method and URL, then the header table.
     */
    protected final synchronized byte[] headBytes() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(bytes);
        output.writeUTF(method);
        output.writeUTF(url);
        Serializer.writeTable(output, headers, null);
        output.close();
        return bytes.toByteArray();
    }

    @Override
    public void close() {
    }
}
