/*
 * Frames a message as a 7-byte header followed by the subclass's payload. Every getLength or
 * openStream call rebuilds the header from the current payloadSize and flags. The two calls
 * therefore agree as long as the payload does not change between them.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

public abstract class BaseMessage extends BackoffRequest
{
    private int flags;
    private String name;
    private int type;
    private byte[] cachedHeader;

    protected BaseMessage()
    {
    }

    protected BaseMessage(String name, int type)
    {
        setName(name);
        setType(type);
    }

    private synchronized void setName(String name)
    {
        this.name = name;
    }

    private synchronized void setType(int type)
    {
        this.type = type;
    }

    /**
     * Writes a 4-byte payload size, one zero byte and a 2-byte flags value: 4 + 1 + 2 = 7 bytes,
     * which matches the stream's initial capacity.
     */
    private byte[] buildHeader() throws IOException
    {
        ByteArrayOutputStream byteOutput = new ByteArrayOutputStream(7);
        DataOutputStream dataOutput = new DataOutputStream(byteOutput);

        dataOutput.writeInt(payloadSize());
        dataOutput.writeByte(0);
        dataOutput.writeShort(flags);
        dataOutput.close();
        byteOutput.close();

        cachedHeader = byteOutput.toByteArray();
        return cachedHeader;
    }

    @Override
    public synchronized void clearHeader()
    {
        cachedHeader = null;
    }

    protected abstract int payloadSize() throws IOException;

    public final synchronized void setFlags(int flags)
    {
        this.flags = flags;
    }

    @Override
    public final synchronized int getLength() throws IOException
    {
        buildHeader();
        // Header bytes plus payload, e.g. 7 + 13 = 20 for a 13-byte payload.
        return cachedHeader.length + payloadSize();
    }

    protected abstract InputStream openPayloadStream() throws IOException;

    @Override
    public final synchronized InputStream openStream() throws IOException
    {
        buildHeader();
        // The header bytes are read first, then the payload stream.
        return new ChainedInputStream(new ByteArrayInputStream(cachedHeader), openPayloadStream());
    }

    public final synchronized String getName()
    {
        return name;
    }

    public final synchronized int getType()
    {
        return type;
    }
}
