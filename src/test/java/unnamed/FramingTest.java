/*
 * Writes frames with DataMessage and HttpRequest2 and reads them back field by field, and
 * hand-builds reply streams for Connection.readBlocks, which pins the byte layout on both sides.
 * The readBlocks test checks the routing rules. A block is matched by id to a request in the batch
 * and delivered to that request's Listener. The answered request leaves the batch, while unmatched
 * requests stay.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import org.junit.Test;

/** The multiplexer's message frames and response blocks, as the client writes and reads them. */
public class FramingTest {
  @Test
  public void messageFrameCarriesItsIdNameAndPayload() throws IOException {
    DataMessage message = new DataMessage("g:log:ev", 1, new byte[] { 7, 8, 9 });
    message.setMessageId(42);
    DataInputStream frame = new DataInputStream(message.openStream());
    // The leading int counts the bytes after the first seven, which are the int itself, the zero
    // byte and the short 256.
    assertEquals(message.getLength() - 7, frame.readInt());
    assertEquals(0, frame.readByte());
    assertEquals(256, frame.readShort());
    // The id set above is read as unsigned, so ids up to 65535 compare as positive numbers.
    assertEquals(42, frame.readUnsignedShort());
    assertEquals("g:log:ev", frame.readUTF());
    assertEquals(1, frame.readShort());
    // The payload length, 3, comes before the payload bytes 7, 8 and 9.
    assertEquals(3, frame.readInt());
    assertEquals(7, frame.read());
  }

  @Test
  public void blocksReachTheirRequestsAndUnknownBlocksAreSkipped() throws IOException {
    DataMessage first = new DataMessage("g:c", 0);
    first.setMessageId(1);
    DataMessage second = new DataMessage("g:c", 0);
    second.setMessageId(2);
    AbstractBlockSource[] answered = new AbstractBlockSource[1];
    String[] body = new String[1];
    second.setListener(new Listener() {
      @Override
      public void onRequestComplete(BackoffRequest request, AbstractBlockSource response) {
        answered[0] = response;
        try {
          body[0] = new String(IoUtils.readAllBytes(response.openStream(), response.getLength()));
        } catch (IOException e) {
          throw new AssertionError(e);
        }
      }

      @Override
      public void onRequestFailed(BackoffRequest request, Exception error) {
        fail();
      }
    });
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    // The reply starts with protocol version 2, then holds two blocks, each an int length, a
    // short, and that many bytes. The first block has the short 1 and three zero bytes, and it
    // must not answer request 1.
    out.writeShort(2);
    out.writeInt(3);
    out.writeShort(1);
    out.write(new byte[3]);
    // The length 12 counts the bytes after the short 33024: id 2, version 201, an empty UTF string
    // (2 bytes), the int 2 and the two body bytes.
    out.writeInt(2 + 2 + 2 + 4 + 2);
    out.writeShort(33024);
    out.writeShort(2);
    out.writeShort(201);
    out.writeUTF("");
    out.writeInt(2);
    out.write("ok".getBytes());
    Vector batch = new Vector();
    batch.add(first);
    batch.add(second);

    // readBlocks answers request 2 and removes it from the batch; request 1, never matched, stays
    // in place.
    Connection.readBlocks(new ByteArrayInputStream(bytes.toByteArray()), batch);
    assertEquals(201, answered[0].getVersion());
    assertEquals("ok", body[0]);
    assertEquals(1, batch.size());
    assertSame(first, batch.get(0));
  }

  @Test
  public void replyOfAnotherProtocolVersionIsRefused() {
    try {
      // Only the version short, 3, is present, and readBlocks must refuse it with an IOException
      // that names the version.
      Connection.readBlocks(new ByteArrayInputStream(new byte[] { 0, 3 }), new Vector());
      fail();
    } catch (IOException e) {
      assertTrue(e.getMessage().contains("version"));
    }
  }

  @Test
  public void forwardedRequestWithoutABodyReadsBack() throws IOException {
    HttpRequest2 get = new HttpRequest2("http://h/feed");
    get.put("If-None-Match", "e1");
    // A request with no body still round-trips through openStream and read, keeping its header and
    // giving an empty source of length 0.
    HttpRequest2 read = HttpRequest2.read(get.openStream());
    assertEquals("e1", read.getParams().get("If-None-Match"));
    assertEquals(0, read.getSource().getLength());
  }
}
