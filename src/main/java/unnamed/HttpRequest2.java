/*
 * Serializes a request as a metadata block followed by a body taken from a DataSource, and read
 * parses the same layout back. The block holds the path, the label, a parameter table, the body
 * length and an empty content type. getLength and openStream rebuild it through serialize on every
 * call, so changes made by setMethod, setBody or put are included. The parameter table and the
 * label are filled in lazily and default to an empty table and an empty string.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

public class HttpRequest2 extends Request
{
    private String key;
    private DataSource source;
    private String label;
    private Hashtable params;
    private byte[] data;

    private HttpRequest2()
    {
    }

    /**
     * A request to the URL with no body, until setBody gives it one.
     */
    public HttpRequest2(String url)
    {
        this(url, new ByteArrayDataSource(new byte[0]));
    }

    public HttpRequest2(String path, DataSource dataSource)
    {
        key = path;
        source = dataSource;
    }

    /**
     * The body is the UTF-8 bytes of value. getBytes declares UnsupportedEncodingException, which
     * is an IOException, and in that case the source is left null.
     */
    public HttpRequest2(String path, String value)
    {
        DataSource dataSource;

        try
        {
            key = path;
            dataSource = new ByteArrayDataSource(value.getBytes("UTF-8"));
        }
        catch (IOException e)
        {
            dataSource = null;
        }

        source = dataSource;
    }

    /**
     * Reads a 2-byte type id and then a path, which falls back to Serializer.nameForType when
     * empty. Then come the label, the parameter table, a 4-byte body length and a content type,
     * after which ChunkReader loads that many body bytes. Any failure, checked or not, reaches the
     * caller unchanged through sneakyThrow.
     */
    public static HttpRequest2 read(InputStream inputStream)
    {
        try
        {
            DataInputStream dataInput = new DataInputStream(inputStream);

            short typeId = dataInput.readShort();
            String path = dataInput.readUTF();
            if (path.length() == 0)
            {
                path = Serializer.nameForType(typeId);
            }

            String label = dataInput.readUTF();
            Hashtable params = Serializer.readTable(dataInput);
            Enumeration keys = params.keys();
            // Each parameter is printed to standard output as key => value.
            while (keys.hasMoreElements())
            {
                String key = (String) keys.nextElement();
                String value = (String) params.get(key);
                System.out.println(key + " => " + value);
            }

            int dataLength = dataInput.readInt();
            String contentType = dataInput.readUTF();

            ChunkReader chunkReader = new ChunkReader(dataInput, dataLength);
            ResourceEntry resourceEntry = new ResourceEntry(contentType, -1, chunkReader);
            chunkReader.load();

            HttpRequest2 request = new HttpRequest2(path, resourceEntry);
            request.params = params;
            request.label = label;
            return request;
        }
        catch (Throwable thrown)
        {
            // sneakyThrow never returns; the throw statement only lets read end without a return
            // value.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows any exception, checked ones included, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }

    /**
     * Rebuilds data on every call, so the block always reflects the current key, label, parameters
     * and source length.
     */
    private synchronized void serialize() throws IOException
    {
        ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
        DataOutputStream dataOutput = new DataOutputStream(byteOutput);

        Serializer.writeString(dataOutput, this.key);
        dataOutput.writeUTF(getLabel());
        // getParams creates an empty table when none was set, so writeTable always receives one.
        Serializer.writeTable(dataOutput, this.getParams(), null);
        dataOutput.writeInt(source.getLength());

        // The empty content type follows the length, as read expects, even for a zero-length
        // source.
        dataOutput.writeUTF("");

        dataOutput.close();
        byteOutput.close();
        data = byteOutput.toByteArray();
    }

    private synchronized String getLabel()
    {
        return label != null ? label : "";
    }

    @Override
    public final void close()
    {
        source.close();
    }

    /**
     * The label carries a forwarded request's method; an empty one means GET.
     */
    public final synchronized void setMethod(String method)
    {
        label = method;
    }

    public final synchronized void setBody(byte[] body)
    {
        source = new ByteArrayDataSource(body);
    }

    public final synchronized void put(String key, String value)
    {
        if (params == null)
        {
            params = new Hashtable();
        }
        params.put(key, value);
    }

    @Override
    public final int getLength() throws IOException
    {
        serialize();
        // Metadata bytes plus body bytes; for an empty body this is just data.length.
        return data.length + source.getLength();
    }

    @Override
    public final InputStream openStream() throws IOException
    {
        serialize();
        return new ChainedInputStream(new ByteArrayInputStream(data), source.openStream());
    }

    public final DataSource getSource()
    {
        return source;
    }

    public final synchronized Hashtable getParams()
    {
        if (params == null)
        {
            params = new Hashtable();
        }
        return params;
    }
}
