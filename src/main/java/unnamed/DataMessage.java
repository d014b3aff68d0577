/*
 * Builds a BaseMessage payload as an envelope followed by an optional DataSource body. The
 * envelope holds the message id, name, type and body length. It is cached in cachedBytes and
 * dropped whenever clearHeader or setPriority runs, so the next size or stream call rebuilds it.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class DataMessage extends BaseMessage
{
    private DataSource payload;
    private byte[] cachedBytes;

    /**
     * Creates a message with type 0 and no body; flags are set to 256, as in the other
     * constructors.
     */
    public DataMessage(String name, int type)
    {
        super(name, 0);
        setFlags(256);
    }

    private DataMessage(String name, int type, DataSource payload)
    {
        super(name, type);
        setFlags(256);
        this.payload = payload;
    }

    public DataMessage(String name, int type, byte[] data)
    {
        this(name, 1, new ByteArrayDataSource(data));
    }

    /**
     * Writes a 2-byte id, the name with writeUTF's 2-byte length prefix, a 2-byte type and a
     * 4-byte body length. For the name "g:c" with no body, that is 2 + 5 + 2 + 4 = 13 bytes.
     */
    private void writeEnvelope() throws IOException
    {
        if (cachedBytes == null)
        {
            ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
            DataOutputStream dataOutput = new DataOutputStream(byteOutput);

            dataOutput.writeShort(getMessageId());
            dataOutput.writeUTF(getName());
            dataOutput.writeShort(getType());

            if (payload != null)
            {
                dataOutput.writeInt(payload.getLength());
            }
            else
            {
                dataOutput.writeInt(0);
            }

            dataOutput.close();
            byteOutput.close();
            cachedBytes = byteOutput.toByteArray();
        }
    }

    @Override
    public final synchronized void close()
    {
        if (payload != null)
        {
            payload.close();
        }
    }

    @Override
    public final synchronized void clearHeader()
    {
        super.clearHeader();
        cachedBytes = null;
    }

    @Override
    public final synchronized void setPriority(int priority)
    {
        super.setPriority(priority);
        cachedBytes = null;
    }

    @Override
    protected final synchronized int payloadSize() throws IOException
    {
        writeEnvelope();
        int result = cachedBytes.length;
        // Envelope length plus body length, or the envelope alone when there is no body.
        return payload != null ? result + payload.getLength() : result;
    }

    @Override
    protected final synchronized InputStream openPayloadStream() throws IOException
    {
        writeEnvelope();
        return payload == null
                ? new ByteArrayInputStream(cachedBytes)
                : new ChainedInputStream(new ByteArrayInputStream(cachedBytes), payload.openStream());
    }

    /**
     * Requires a body; reads all getLength() bytes of it into one array.
     */
    public final synchronized byte[] getPayloadBytes() throws IOException
    {
        return IoUtils.readAllBytes(payload.openStream(), payload.getLength());
    }
}
