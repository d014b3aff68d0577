package unnamed;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Vector;

/**
 * The client of the request multiplexer. Messages wait in a queue and go to the proxy together in
 * one POST: the ConfigRequest body, then each message's frame. The reply is the version word 2,
 * then a block per answered message that carries the message id and the HTTP status. A message
 * left unanswered is sent again after its backoff while it may retry. Resumable uploads go through
 * a ResumeRequestQueue, which sends them in chunks to the resumable-upload service.
 */
public final class Connection implements Runnable {
    /**
     * The resumable-upload service: its body is a ticket, the total length, an offset and a chunk
     * of the ConfigRequest body and a forwarded HTTP request, as HttpRequest2 writes it.
     */
    static final String RESUME_SERVICE = "g:resume";
    /** The system property that points the proxy at another host, such as this machine's. */
    public static final String PROXY_PROPERTY = "uploader.proxy";

    private static Connection instance;

    private final String url;
    private final ConfigRequest header;
    private final Vector outgoing = new Vector();
    private final ResumeRequestQueue uploads;
    private final TaskScheduler scheduler;
    private int nextMessageId = 1;
    private boolean flushRequested;
    private boolean running = true;

    private Connection(String url, ConfigRequest header) {
        this.url = url;
        this.header = header;
        scheduler = new TaskScheduler(new ThreadCounter(), "ResumeService", 1);
        scheduler.start();
        uploads = new ResumeRequestQueue(this, scheduler, header);
        Thread sender = new Thread(this, "Connection");
        sender.setDaemon(true);
        sender.start();
    }

    /**
     * Connects once per process; later calls keep the first connection.
     */
    public static synchronized void connect(String url, String application, String version,
            String platform, String channel) {
        if (instance == null) {
            instance = new Connection(System.getProperty(PROXY_PROPERTY, url),
                    new ConfigRequest(application, version, channel, platform, ""));
        }
    }

    public static synchronized Connection getInstance() {
        return instance;
    }

    public static void disconnect() {
        Connection connection;
        synchronized (Connection.class) {
            connection = instance;
            instance = null;
        }
        if (connection != null) {
            synchronized (connection) {
                connection.running = false;
                connection.notifyAll();
            }
            connection.scheduler.stop();
        }
    }

    /**
     * Queues a message. It goes with the next flush, or at once when immediate is set.
     */
    public final synchronized void send(BackoffRequest request, boolean immediate) {
        // Ids are unsigned shorts and 0 is never used.
        request.setMessageId(nextMessageId);
        nextMessageId = nextMessageId % 0xFFFF + 1;
        outgoing.addElement(request);
        if (immediate) {
            flush();
        }
    }

    public final synchronized void flush() {
        flushRequested = true;
        notifyAll();
    }

    /** Starts a resumable upload; its ResponseCallback hears of progress and of the reply. */
    public final void add(Request request) {
        uploads.submitRequest(request);
    }

    public final void remove(Request request) {
        uploads.cancelRequest(request);
    }

    @Override
    public final void run() {
        while (true) {
            synchronized (this) {
                while (running && !(flushRequested && !outgoing.isEmpty())) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                if (!running) {
                    return;
                }
                flushRequested = false;
            }
            exchange();
        }
    }

    /**
     * Sends everything queued in one POST and hands each block to its message's listener.
     */
    private void exchange() {
        Vector batch = new Vector();
        IOException failure = null;
        try {
            // The header is built first: asking for the install id may queue "g:c" into this batch.
            int length = header.getLength();
            synchronized (this) {
                batch.addAll(outgoing);
                outgoing.removeAllElements();
            }
            for (int i = 0; i < batch.size(); i++) {
                length += ((BackoffRequest) batch.elementAt(i)).getLength();
            }
            HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
            http.setDoOutput(true);
            http.setRequestMethod("POST");
            http.setRequestProperty("Content-Type", "application/binary");
            http.setFixedLengthStreamingMode(length);
            OutputStream output = http.getOutputStream();
            IoUtils.copyStream(header.openStream(), output);
            for (int i = 0; i < batch.size(); i++) {
                IoUtils.copyStream(((BackoffRequest) batch.elementAt(i)).openStream(), output);
            }
            output.close();
            if (http.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("Proxy answered " + http.getResponseCode());
            }
            readBlocks(http.getInputStream(), batch);
        } catch (IOException e) {
            failure = e;
        }
        for (int i = 0; i < batch.size(); i++) {
            retryOrFail((BackoffRequest) batch.elementAt(i),
                    failure != null ? failure : new IOException("No response"));
        }
    }

    /**
     * Reads blocks until the stream ends; each answered message leaves the batch.
     */
    static void readBlocks(InputStream input, Vector batch) throws IOException {
        StreamReader reader = new StreamReader(new DataInputStream(input));
        try {
            while (true) {
                AbstractBlockSource block;
                try {
                    block = reader.readNextBlock();
                } catch (EOFException e) {
                    return;
                }
                if (block == null) {
                    continue;
                }
                for (int i = 0; i < batch.size(); i++) {
                    BackoffRequest request = (BackoffRequest) batch.elementAt(i);
                    if (request.getMessageId() == block.getMessageId()) {
                        batch.removeElementAt(i);
                        if (request.getListener() != null) {
                            request.getListener().onRequestComplete(request, block);
                        }
                        break;
                    }
                }
            }
        } finally {
            reader.close();
        }
    }

    private void retryOrFail(final BackoffRequest request, Exception failure) {
        boolean connected;
        synchronized (this) {
            connected = running;
        }
        if (connected && request.shouldRetry()) {
            scheduler.scheduleTask(new ScheduledTask(
                    BaseConfig.getInstance().getClock().getTime() + request.nextBackoff(),
                    new DeferredTask(this, request, true)));
        } else if (request.getListener() != null) {
            request.getListener().onRequestFailed(request, failure);
        }
    }
}
