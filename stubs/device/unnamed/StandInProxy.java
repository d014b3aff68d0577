/*
 * Stand-in for the request multiplexer's proxy, on loopback. It reads a POST as the client writes
 * it (the ConfigRequest body, then message frames) and answers with the version word and a block
 * per message. Its services: the install id "g:c", the event log "g:log:ev" and resumable uploads
 * "g:resume", which carry forwarded HTTP requests to MediaServices. Offline, it drops each
 * exchange unanswered, as the device's lost network would. It
 * sits in the client's package to read names and header tables with the client's own Serializer.
 */
package unnamed;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import server.MediaServices;

public final class StandInProxy {
  /** A resumable upload in progress: the whole stream as far as it has come. */
  private static final class Session {
    final byte[] data;
    final BitSet received = new BitSet();

    Session(int length) {
      data = new byte[length];
    }
  }

  public final MediaServices services = new MediaServices();
  /** The event records received. */
  public final List<EventRecord> events = Collections.synchronizedList(new ArrayList<EventRecord>());
  private final Map<String, Session> sessions = Collections.synchronizedMap(new HashMap<String, Session>());
  /** Where each event record is printed as it arrives, or null. */
  public volatile PrintStream eventLog;
  private volatile boolean online = true;
  private HttpServer http;
  private long nextId = 1000;

  public StandInProxy start() throws IOException {
    http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    http.createContext("/", this::exchange);
    http.setExecutor(Executors.newCachedThreadPool(task -> {
      Thread thread = new Thread(task, "StandInProxy");
      thread.setDaemon(true);
      return thread;
    }));
    http.start();
    return this;
  }

  public String url() {
    return "http://127.0.0.1:" + http.getAddress().getPort() + "/m/appreq/mobilevideo";
  }

  /** The device's network: offline, exchanges fail as the connection drops. */
  public void setOnline(boolean online) {
    this.online = online;
  }

  public void stop() {
    http.stop(0);
  }

  private void exchange(HttpExchange exchange) throws IOException {
    if (!online) {
      exchange.close();
      return;
    }
    byte[] reply;
    try {
      reply = answer(new DataInputStream(exchange.getRequestBody()));
    } catch (IOException | RuntimeException e) {
      e.printStackTrace();
      exchange.sendResponseHeaders(400, -1);
      exchange.close();
      return;
    }
    exchange.sendResponseHeaders(200, reply.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(reply);
    }
  }

  private byte[] answer(DataInputStream in) throws IOException {
    readHeader(in);
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeShort(2);
    while (true) {
      int size;
      try {
        size = in.readInt();
      } catch (EOFException e) {
        break;
      }
      in.readByte();
      in.readShort();
      byte[] frame = new byte[size];
      in.readFully(frame);
      DataInputStream message = new DataInputStream(new ByteArrayInputStream(frame));
      int id = message.readUnsignedShort();
      String name = message.readUTF();
      message.readShort();
      byte[] body = new byte[message.readInt()];
      message.readFully(body);
      MediaServices.Reply reply = serve(name, body);
      writeBlock(out, id, reply.status, reply.contentType, reply.body);
    }
    return bytes.toByteArray();
  }

  /** The ConfigRequest body: short 2, a zero byte, the UTF parameters, the install id, a token. */
  private static void readHeader(DataInputStream in) throws IOException {
    if (in.readShort() != 2) {
      throw new IOException("Unknown request header");
    }
    in.readByte();
    in.readUTF();
    in.readLong();
    in.readUTF();
  }

  private static void writeBlock(DataOutputStream out, int id, int status, String contentType,
      byte[] body) throws IOException {
    ByteArrayOutputStream block = new ByteArrayOutputStream();
    DataOutputStream data = new DataOutputStream(block);
    data.writeShort(id);
    data.writeShort(status);
    data.writeUTF(contentType);
    data.writeInt(body.length);
    data.write(body);
    out.writeInt(block.size());
    out.writeShort(33024);
    block.writeTo(out);
  }

  private MediaServices.Reply serve(String name, byte[] body) throws IOException {
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
    switch (name) {
      case Connection.RESUME_SERVICE:
        return resume(in);
      case "g:c":
        ByteArrayOutputStream id = new ByteArrayOutputStream();
        synchronized (this) {
          new DataOutputStream(id).writeLong(nextId++);
        }
        return reply(200, id.toByteArray());
      case "g:log:ev":
        EventRecord event = new EventRecord(Constants.UPLOAD_EVENT_INFO).parse(in);
        events.add(event);
        PrintStream log = eventLog;
        if (log != null) {
          log.println("event-log record: action " + event.get(1) + ", uploader " + event.get(2)
              + ", item " + event.get(3) + ", size " + event.get(4) + ", reason " + event.get(5));
        }
        return reply(200, new byte[0]);
      default:
        return reply(404, new byte[0]);
    }
  }

  private static MediaServices.Reply reply(int status, byte[] body) {
    return new MediaServices.Reply(status, "application/binary", body);
  }

  /**
   * A forwarded request as HttpRequest2 writes it: the URL, the method (empty for GET), the header
   * table and the body. A MultipartRequest's body is a count of parts, each written the same way.
   * The reply's body starts with a table of its headers, which the client's RecordReader reads.
   */
  private MediaServices.Reply forward(DataInputStream in) throws IOException {
    String url = Serializer.readString(in);
    String method = in.readUTF();
    Map<String, String> headers = new HashMap<>();
    Hashtable table = Serializer.readTable(in);
    for (Object key : table.keySet()) {
      headers.put(((String) key).trim(), ((String) table.get(key)).trim());
    }
    byte[] body = readBody(in);
    List<MediaServices.Part> parts = parts(body);
    if (parts == null) {
      parts = new ArrayList<>();
      parts.add(new MediaServices.Part(headers.get("Content-Type"), body));
    }
    MediaServices.Reply reply =
        services.handle(method.isEmpty() ? "GET" : method, url, headers, parts);
    ByteArrayOutputStream withHeaders = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(withHeaders);
    out.writeByte(reply.etag == null ? 1 : 2);
    out.writeUTF("Content-Type");
    out.writeUTF(reply.contentType);
    if (reply.etag != null) {
      out.writeUTF("ETag");
      out.writeUTF(reply.etag);
    }
    out.write(reply.body);
    return new MediaServices.Reply(reply.status, reply.contentType, withHeaders.toByteArray());
  }

  /** The body's int length, the empty content type and its bytes. */
  private static byte[] readBody(DataInputStream in) throws IOException {
    byte[] body = new byte[in.readInt()];
    in.readUTF();
    in.readFully(body);
    return body;
  }

  /** The parts of a multipart body, or null if the body is not one. */
  private static List<MediaServices.Part> parts(byte[] body) {
    try {
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
      List<MediaServices.Part> parts = new ArrayList<>();
      for (int count = in.readUnsignedShort(); count > 0; count--) {
        String contentType = Serializer.readString(in);
        in.readUTF();
        Serializer.readTable(in);
        parts.add(new MediaServices.Part(contentType.trim(), readBody(in)));
      }
      return in.available() == 0 && !parts.isEmpty() ? parts : null;
    } catch (IOException e) {
      return null;
    }
  }

  /** A chunk: the UTF ticket (empty at first), the stream length, the offset and the bytes. */
  private MediaServices.Reply resume(DataInputStream in) throws IOException {
    String ticket = in.readUTF();
    int length = in.readInt();
    int offset = in.readInt();
    byte[] chunk = new byte[in.available()];
    in.readFully(chunk);
    Session session;
    synchronized (sessions) {
      if (ticket.isEmpty()) {
        ticket = "ticket" + sessions.size() + "-" + System.nanoTime();
        sessions.put(ticket, new Session(length));
      }
      session = sessions.get(ticket);
    }
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeUTF(ticket);
    if (session == null) {
      out.writeByte(-4);
      out.writeByte(0);
      out.writeByte(0);
      out.writeInt(0);
      return reply(200, bytes.toByteArray());
    }
    if (offset < 0 || offset + chunk.length > session.data.length) {
      return reply(400, new byte[0]);
    }
    System.arraycopy(chunk, 0, session.data, offset, chunk.length);
    session.received.set(offset, offset + chunk.length);
    out.writeByte(0);
    out.writeByte(0);
    List<int[]> missing = new ArrayList<>();
    for (int low = session.received.nextClearBit(0); low < session.data.length; ) {
      int next = session.received.nextSetBit(low);
      int end = next < 0 ? session.data.length : next;
      missing.add(new int[] { low, end - 1 });
      low = session.received.nextClearBit(end);
    }
    out.writeByte(missing.size());
    for (int[] range : missing) {
      out.writeInt(range[0]);
      out.writeInt(range[1]);
    }
    if (!missing.isEmpty()) {
      out.writeInt(0);
      return reply(200, bytes.toByteArray());
    }
    sessions.remove(ticket);
    DataInputStream whole = new DataInputStream(new ByteArrayInputStream(session.data));
    readHeader(whole);
    MediaServices.Reply result = forward(whole);
    ByteArrayOutputStream wrapped = new ByteArrayOutputStream();
    DataOutputStream response = new DataOutputStream(wrapped);
    response.writeShort(2);
    writeBlock(response, 0, result.status, result.contentType, result.body);
    out.writeInt(wrapped.size());
    wrapped.writeTo(out);
    return reply(200, bytes.toByteArray());
  }
}
