/*
 * Queues resumable uploads and sends each one to a resume server in chunks, from a single
 * background worker thread. submitRequest and cancelRequest change the shared task queue under
 * mutex. The worker takes the head task, builds a chunk request, submits it through the mux with
 * this object as listener, and waits on mutex until requestCompleted or requestFailed fills the
 * response fields and clears inProgress. The worker then reads those fields to learn the server
 * ticket and the missing byte ranges, turns the ranges into parts to send next, and reports
 * progress. A task leaves the queue once nothing is missing, on failure, or on cancellation; only
 * the head task is ever worked on, so uploads finish in submission order.
 */
package com.cyterel.masf.services.resume;

import com.cyterel.common.io.IoUtil;
import com.cyterel.common.io.SequenceInputStream;
import com.cyterel.masf.ConnectionException;
import com.cyterel.masf.MobileServiceMux;
import com.cyterel.masf.protocol.HeaderRequest;
import com.cyterel.masf.protocol.ProtocolReader;
import com.cyterel.masf.protocol.Request;
import com.cyterel.masf.protocol.Response;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Registers itself as the listener of every chunk request it builds, so the mux's replies arrive
 * in requestCompleted or requestFailed.
 */
public class SimpleResumeService extends ResumeService
    implements Request.Listener {
    /**
     * Discards every message, but the string concatenations at each call site are still evaluated.
     */
    private static void debug(String message) {
    }

    /**
     * A byte range of the combined header-plus-body stream still to be sent;
     * createResumeServiceRequest trims it from the front as chunks go out.
     */
    class UploadPart {
        int offset;
        int length;
        UploadPart(int offset, int length) {
            this.offset = offset;
            this.length = length;
        }
    }
    private MobileServiceMux mux;
    private HeaderRequest headerRequest;
    /**
     * Holds UploadTask objects, guarded by mutex; the head is the task being uploaded, and only
     * the worker thread removes elements.
     */
    private Vector taskQueue = new Vector();
    /**
     * Guards taskQueue, inProgress and shouldStop, and is the monitor the worker waits on for new
     * tasks and for replies.
     */
    private Object mutex = new Object();
    /**
     * True while a chunk request is in flight; the worker sets it and the reply callbacks clear
     * it.
     */
    private boolean inProgress = false;
    private boolean shouldStop = false;
    /**
     * Largest payload, in bytes, carried by one request.
     */
    private final static int CHUNK_SIZE = 16 * 1024;
    /**
     * Until a task has sent 6 requests, progress reports -1 seconds remaining instead of an
     * estimate.
     */
    private final static int REQUEST_QUIET_COUNT = 6;
    /**
     * The replies to a task's first 2 requests do not feed its bandwidth estimate.
     */
    private final static int REQUEST_IGNORE_COUNT = 2;
    private final static int REQUEST_RETRY_COUNT = 3;
    /**
     * On HTTP 200 this is the resume server's status byte, where 0 means accepted and -4 triggers
     * a restart; otherwise it holds the HTTP status itself. This field and those below are written
     * by the reply callback and read by the worker after inProgress clears.
     */
    private int responseStatusCode;
    private String responseServerID;
    private String responseHeaderKeys[];
    private String responseHeaderValues[];
    private DataInputStream responsePayloadStream;
    private int responsePayloadLength;
    /**
     * Sum of the lengths of all missing parts in the last reply.
     */
    private int responseMissingLength;
    private int responseMissingPartCount;
    /**
     * Parallel to responseMissingPartLengths; entry i describes the same range in both arrays.
     */
    private int responseMissingPartOffsets[];
    private int responseMissingPartLengths[];
    /**
     * Parse or transport failure of the last request; the worker clears it before each submission.
     */
    private Exception responseException;
    public SimpleResumeService(
        MobileServiceMux mux, HeaderRequest headerRequest) {
        debug("SimpleResumeService(" + mux + ")");
        this.mux = mux;
        this.headerRequest = headerRequest;
        // Starts the worker last, so all fields are set before mainLoop reads them.
        start();
    }

    /**
    * Creates a request suitable for resumable uploads.
    */
    private ResumeServiceRequest createResumeServiceRequest(
        UploadTask task) throws IOException {
        // Picks one of three request shapes: the first chunk together with a Length header when no
        // server ticket exists, an empty payload when a ticket exists but no parts are queued, or
        // the next chunk of the head part otherwise.
        debug("SimpleResumeService.createResumeServiceRequest()");
        ResumeServiceRequest header = new ResumeServiceRequest();
        header.setListener(this);
        header.setRetryCount(REQUEST_RETRY_COUNT);
        debug("SimpleResumeService.createResumeServiceRequest(): "
            + "client request Id = " + task.clientRequestID);
        // A ticket stored earlier by addClientTicket for this client id lets the upload continue
        // on an existing server request.
        if (task.serverRequestID == null)
            task.serverRequestID = getServerTicket(task.clientRequestID);

        byte payload[];
        if (task.serverRequestID == null) {
            debug("SimpleResumeService.createResumeServiceRequest(): 1");
            //this is the first sending; all parts are uploaded;
            //the request is not set up server side; the whole nominal
            //data stream length is reported to the server
            int chunkLength = task.streamLength > CHUNK_SIZE
                ? CHUNK_SIZE
                : task.streamLength;
            // The full length is sent, not the chunk length. For a 40000-byte stream, bytes
            // 0..16383 go out now, and the reply's missing parts drive the later chunks.
            String lengthHeader = Integer.toString(task.streamLength);
            header.setProperty("Length", lengthHeader);
            payload = task.getData(0, chunkLength);
            header.setPayload(0, payload);
        } else {
            debug("SimpleResumeService.createResumeServiceRequest(): 2");
            header.setServerTicket(task.serverRequestID);
            // Reached with a known ticket and no local parts, for instance by a new task that
            // resumes a stored ticket; the empty payload only asks the server what is still
            // missing.
            if (task.partVector.size() == 0) {
                debug("SimpleResumeService.createResumeServiceRequest(): 3");
                //all parts were uploaded; we're considering a reality 
                //check of the outcome
                header.setPayload(0, null);
            } else {
                debug("SimpleResumeService.createResumeServiceRequest(): 4");
                // Example: a head part at offset 20000 with length 30000 sends bytes 20000..36383
                // and becomes offset 36384, length 13616; a part of 16384 bytes or less is sent
                // whole and removed.
                UploadPart part = 
                    (UploadPart)task.partVector.firstElement();
                int partLength = part.length;
                int partOffset = part.offset;
                debug("SimpleResumeService.createResumeServiceRequest(): "
                    + "part.offset = " + partOffset);
                debug("SimpleResumeService.createResumeServiceRequest(): "
                    + "part.length = " + partLength);
                int chunkLength = partLength;
                if (chunkLength > CHUNK_SIZE) {
                    part.length -= CHUNK_SIZE;
                    part.offset += CHUNK_SIZE;
                    chunkLength = CHUNK_SIZE;
                } else 
                    task.partVector.removeElementAt(0);
                payload = task.getData(partOffset, chunkLength);
                // The payload offset goes with the data so the server can place the chunk in its
                // copy of the stream.
                header.setPayload(partOffset, payload);
            }
        }
        return header;
    }

    /**
    * Extracts information pieces from a resume server's response.
    * This can be considered hack as its interface knows a lot about
    * the creation of the resume server's response.
    */
    private void handleResumeServiceResponse(UploadTask task) {
        // Called by the worker right after a reply, with task at the queue head. An error fails
        // and dequeues the task; status 0 records the ticket and missing parts, reports progress
        // and completes the task when nothing is missing; status -4 restarts the upload; any other
        // status fails it.
        debug("SimpleResumeService.handleResumeServiceResponse()");
        try {
            debug("SimpleResumeService.handleResumeServiceResponse(): "
                + "responseStatusCode = " + responseStatusCode);
            // Ranges are checked only on accepted replies; a range outside the stream becomes the
            // failure reported below.
            if (responseException == null && responseStatusCode == 0)
                responseException = checkMissingParts(task);
            // The finally disposes and dequeues the task even if the notification throws.
            if (responseException != null) {
                try {
                    notifyRequestFailed(
                        task.resumableRequest, responseException);
                } finally {
                    task.dispose();
                    synchronized (mutex) {
                        taskQueue.removeElementAt(0);
                    }
                }
                return;
            }
            if (responseStatusCode == 0) {
                // The first accepted reply carries the new ticket, which is stored so that
                // getServerTicket finds it for this client id later.
                if (task.serverRequestID == null) {
                    task.serverRequestID = responseServerID;
                    addClientTicket(task.clientRequestID, task.serverRequestID);
                }
                // The server's list is loaded only when the local list is empty, so it is re-read
                // after the last queued part has been sent, not after every chunk.
                if (task.partVector.size() == 0) {
                    for (int i = 0; i < responseMissingPartCount; ++i) {
                        UploadPart part = new UploadPart(
                            responseMissingPartOffsets[i], 
                            responseMissingPartLengths[i]);
                        task.partVector.addElement(part);
                    }
                }
                // Example: a 40000-byte stream with 23616 bytes missing reports 16384 bytes
                // uploaded.
                long bytesUploaded = task.streamLength - responseMissingLength;
                if (task.requestCount < REQUEST_QUIET_COUNT)
                    notifyRequestProgress(
                        task.resumableRequest, bytesUploaded, -1L);
                else {
                    // Integer division, e.g. 81920 missing bytes at an estimate of 8192 bytes per
                    // second gives 10 seconds.
                    long secondsRemaining =
                        responseMissingLength / task.bandwidthEstimate;
                    notifyRequestProgress(
                        task.resumableRequest, bytesUploaded, secondsRemaining);
                }
                // Nothing is missing, so the upload is complete and the rest of the payload stream
                // holds the wrapped response from the target service.
                if (responseMissingPartCount == 0) {
                    ProtocolReader reader = null;
                    Response response = null;
                    try {
                        // A read failure is reported as a failure and leaves response null, so no
                        // completion is sent; the outer finally still disposes and dequeues the
                        // task.
                        try {
                            reader = 
                                new ProtocolReader(responsePayloadStream);
                            response = reader.getNextResponse();
                        } catch (IOException e1) {
                            debug("SimpleResumeService.handleResumeServiceResponse(): "
                                + "exception thrown when "
                                + "reading wrapped response");
                            task.exception = e1;
                            notifyRequestFailed(task.resumableRequest, e1);
                        }
                        if (response != null)
                            notifyRequestCompleted(
                                task.resumableRequest, response);
                    } finally {
                        if (response != null) {
                            response.bufferAndDetach();
                        }
                        if (reader != null) {
                            try {
                                reader.close();
                            } catch (IOException e) { /* ignored */ }
                        }
                        task.dispose();
                        synchronized (mutex) {
                            taskQueue.removeElementAt(0);
                        }
                    }
                }
                // Status 0 with data still missing leaves the task at the head, and the loop sends
                // the next chunk.
                return;
            }
            // Dropping the ticket and parts makes the next createResumeServiceRequest start again
            // from offset 0 with a Length header; progress is reset to 0 and the task stays
            // queued.
            if (responseStatusCode == -4) {
                task.serverRequestID = null;
                task.partVector.removeAllElements();
                removeClientTicket(task.clientRequestID);
                notifyRequestProgress(task.resumableRequest, 0L, -1L);
                return;
            }
            // The catch cleans up and rethrows when the notification itself throws; otherwise
            // cleanup runs after it.
            try {
                notifyRequestFailed(task.resumableRequest,
                        new ConnectionException(responseStatusCode));
            } catch(Throwable t) {
                task.dispose();
                synchronized(mutex) {
                    taskQueue.removeElementAt(0);
                }
                throw t;
            }
            task.dispose();
            synchronized(mutex) {
                taskQueue.removeElementAt(0);
            }
        } finally {
            // Runs on every path, including the -4 and still-missing cases where nothing else
            // reads the stream.
            IoUtil.closeInputStream(responsePayloadStream);
        }
    }

    /**
    * Verifies that the missing parts reported by the server lie within
    * the data stream of the task.
    */
    private IOException checkMissingParts(UploadTask task) {
        // Comparing offset with streamLength - length rather than offset + length avoids int
        // overflow. Example: for a 1000-byte stream, offset 900 with length 100 passes, and length
        // 101 fails.
        for (int i = 0; i < responseMissingPartCount; ++i) {
            int offset = responseMissingPartOffsets[i];
            int length = responseMissingPartLengths[i];
            if (offset < 0 || length <= 0
                || offset > task.streamLength - length) {
                return new IOException("Invalid missing part: offset = "
                    + offset + ", length = " + length);
            }
        }
        return null;
    }
    
    /**
    * The main responsibility of this routine is to maintain correct
    * sequences of requests sent to the resuming server.
    * For each item in the input vector, it creates a request that
    * uploads the part needed at the smallest offset by now.
    * If all parts have been uploaded, the last request result being
    * authorative, the request is reported as successfully completed.
    */
    private void mainLoop() {
        // Runs on the worker thread only, one chunk per iteration. Cancellation and stored
        // exceptions are checked before each chunk; a chunk request is built, submitted, and
        // waited for, and its elapsed time updates the task's bandwidth estimate before the reply
        // is handled.
        debug("SimpleResumeService.mainLoop()");
        while (true) {
            debug("SimpleResumeService.mainLoop(): loop");
            UploadTask task;
            synchronized (mutex) {
                debug("SimpleResumeService.mainLoop(): taskQueue.size() = "
                    + taskQueue.size());
                debug("SimpleResumeService.mainLoop(): shouldStop = "
                    + shouldStop);
                // Sleeps until a task arrives or stop is called; the wait releases mutex so
                // submitRequest and stop can enter.
                while (taskQueue.size() == 0) {
                    if (shouldStop)
                        break;
                    try {
                        mutex.wait();
                    } catch (InterruptedException e) {
                    /* ignored */
                    }
                }
                // Stop takes effect at the top of an iteration even when tasks remain; they are
                // left in the queue without any notification.
                if (shouldStop)
                    break;
                // The task is read but not removed; it stays at the head until it is finished.
                task = (UploadTask)taskQueue.firstElement();
            }
            final ResumeServiceRequest request;
            // Cancellation is seen only here, between chunks, so a chunk already in flight
            // completes first.
            if (task.cancelled) {
                notifyRequestCancellation(task.resumableRequest);
                task.dispose();
                synchronized (mutex) {
                    taskQueue.removeElementAt(0);
                }
                continue;
            }
            // Exceptions from the task constructor or an earlier iteration are reported here,
            // which is why the catches below store them and continue.
            if (task.exception != null) {
                notifyRequestFailed(task.resumableRequest, task.exception);
                task.dispose();
                synchronized (mutex) {
                    taskQueue.removeElementAt(0);
                }
                continue;
            }
            int requestLength;
            try {
                request = createResumeServiceRequest(task);
                requestLength = request.getStreamLength();
            } catch (IOException e) {
                debug("SimpleResumeService.mainloop(): "
                    + "IOException thrown by createResumeServiceRequest");
                task.exception = e;
                continue;
            } catch (RuntimeException e) {
                debug("SimpleResumeService.mainloop(): "
                    + "RuntimeException thrown by createResumeServiceRequest");
                task.exception = e;
                continue;
            }
            // Counts the requests submitted for this task; it drives the quiet and ignore
            // thresholds.
            task.requestCount++;
            synchronized(mutex) {
                long startMillis = System.currentTimeMillis();
                // forget the failure of an earlier request
                responseException = null;
                // inProgress is set and the request submitted while mutex is held, so a reply
                // cannot clear the flag before the worker starts waiting; mutex.wait releases the
                // monitor, which lets the callbacks acquire it.
                inProgress = true;
                mux.submitRequest(request, true);
                while (inProgress) {
                    try {
                        mutex.wait();
                    } catch (InterruptedException e) {
                        /* ignored */
                    }
                }
                // For example, 16384 bytes acknowledged in 2000 ms give 8192 bytes per second.
                // At least 1 ms, as a reply within the same millisecond would divide by zero.
                long bytesPerSecond = requestLength * 1000
                    / Math.max(1, System.currentTimeMillis() - startMillis);
                // Moves the estimate a quarter of the way toward the new sample, e.g. from 8000
                // with a sample of 12000 to 8000 + 1000 = 9000.
                if (task.requestCount > REQUEST_IGNORE_COUNT) {
                    if (task.bandwidthEstimate == 0)
                        task.bandwidthEstimate = bytesPerSecond;
                    else {
                        task.bandwidthEstimate += 
                            (bytesPerSecond - task.bandwidthEstimate) >> 2;
                    }
                }
                debug("SimpleResumeService.mainloop(): "
                    + "bytesPerSecond = " + bytesPerSecond);
                debug("SimpleResumeService.mainLoop(): "
                    + "bytesPerSecondEstimate = " + task.bandwidthEstimate);
            }
            try {
                // A RuntimeException is stored and the task is failed and dequeued on the next
                // iteration.
                handleResumeServiceResponse(task);
            } catch (RuntimeException e) {
                debug("SimpleResumeService.mainloop(): "
                    + "RuntimeException thrown by handleResumeServiceResponse");
                task.exception = e;
                continue;
            }
            debug("SimpleResumeService.mainLoop(): end of main loop");
        }
    }

    /**
     * Per-upload state used by the worker; only cancelled is written from other threads, under
     * mutex. The constructor catches its errors into exception, so submitRequest does not throw
     * from them.
     */
    private class UploadTask {
        ResumableRequest resumableRequest;
        String clientRequestID;
        String serverRequestID;
        Vector partVector = new Vector();
        Exception exception;
        boolean cancelled;
        /**
         * A sequential stream over the header request followed by the body; it is reopened when an
         * earlier offset is needed.
         */
        DataInputStream requestStream;
        int streamLength;
        /**
         * Number of bytes already consumed from requestStream.
         */
        int streamOffset;
        /**
         * Bytes per second, 0 until the reply to the third request.
         */
        long bandwidthEstimate;
        int requestCount;

        UploadTask(ResumableRequest resumableRequest) {
            debug("SimpleResumeService.UploadTask("
                + resumableRequest + ")");
            try {
                this.resumableRequest = resumableRequest;
                clientRequestID = resumableRequest.getRequestId();
                streamLength = headerRequest.getStreamLength()
                    + resumableRequest.getStreamLength();
            } catch (IOException e) {
                debug("SimpleResumeService.UploadTask(): IOException occurred "
                    + e);
                exception = e;
            } catch (RuntimeException e) {
                debug("SimpleResumeService.UploadTask(): "
                    + "RuntimeException occurred " + e);
                exception = e;
            }
        }

        /**
         * Reads forward only: a lower offset reopens the stream from 0, and a higher one skips
         * ahead. Example: with streamOffset 16384, a request for offset 40000 skips 23616 bytes
         * first. readFully throws if fewer than length bytes remain.
         */
        public byte[] getData(int offset, int length) throws IOException {
            debug("SimpleResumeService.UploadTask().getData("
                + offset + ", " + length + ")");
            // Needed when the server reports a missing range before the current position, since
            // the stream cannot be rewound.
            if (offset < streamOffset) {
                requestStream.close();
                requestStream = null;
            }
            if (requestStream == null) {
                DataInputStream requestInputStream =
                    new DataInputStream(
                        new SequenceInputStream(
                            headerRequest.getInputStream(),
                            resumableRequest.getInputStream()));
                requestStream = requestInputStream;
                streamOffset = 0;
            }
            debug("SimpleResumeService.UploadTask().getData(): "
                + "streamOffset = " + streamOffset);
            debug("SimpleResumeService.UploadTask().getData(): "
                + "streamLength = " + streamLength);
            // skipBytes may skip fewer bytes than asked, hence the loop.
            while (offset > streamOffset) {
                debug("SimpleResumeService.UploadTask().getData(): "
                    + "skipping " + (offset - streamOffset) + " bytes");
                streamOffset +=
                    requestStream.skipBytes(offset - streamOffset);
            }
            byte payload[] = new byte[length];
            requestStream.readFully(payload);
            streamOffset += length;
            return payload;
        }

        /**
         * Closes the data stream if one was opened and disposes the resumable request; called once
         * per task, just before it is dequeued.
         */
        public void dispose() {
            debug("SimpleResumeService.dispose()");
            if (requestStream != null)
                IoUtil.closeInputStream(requestStream);
            resumableRequest.dispose();
        }
    }

    /**
     * This and the three notify methods below catch RuntimeException from listener code, so a
     * failing listener cannot end the worker thread.
     */
    private void notifyRequestCancellation(ResumableRequest request) {
        debug("SimpleResumeService.notifyRequestCancellation("
            + request + ")");
        try {
            request.getListener().requestCancelled(request);
        } catch (RuntimeException e) {
            debug("SimpleResumeService.notifyRequestCancellation(): "
                + "exception thrown by Listener.requestCancelled"
                + "\n" + e);
        }
    }

    private void notifyRequestCompleted(
        ResumableRequest request, Response response) {
        debug("SimpleResumeService.notifyRequestCompleted("
            + request + ", " + response + ")");
        try {
            request.getListener().requestCompleted(request, response);
        } catch (RuntimeException e) {
            debug("SimpleResumeService.notifyRequestProgress(): "
                + "exception thrown by Listener.requestComplete"
                + "\n" + e);
        }
    }

    private void notifyRequestFailed(
        ResumableRequest request, Exception e) {
        debug("SimpleResumeService.notifyRequestFailed("
            + request + ", " + e + ")");
        try {
            request.getListener().requestFailed(request, e);
        } catch (RuntimeException e2) {
            debug("SimpleResumeService.notifyRequestException(): "
                + "exception thrown by Listener.requestException"
                + "\n" + e2);
        }
    }

    /**
     * A secondsRemaining of -1 means no estimate is available yet.
     */
    private void notifyRequestProgress(
        ResumableRequest request, long bytesSent, long secondsRemaining) {
        debug("SimpleResumeService.notifyRequestProgress("
            + request + ", " + bytesSent + ", " + secondsRemaining + ")");
        try {
            request.getListener().requestProgress(
                request, bytesSent, secondsRemaining);
        } catch (RuntimeException e) {
            debug("SimpleResumeService.notifyRequestProgress(): "
                + "exception thrown by Listener.requestProgress"
                + "\n" + e);
        }
    }

    private void start() {
        debug("SimpleResumeService.start()");
        // If mainLoop throws, the trace is printed and the worker ends, after which queued tasks
        // are no longer processed.
        Thread thread = new Thread() {
            public void run() {
                try {
                    mainLoop();
                } catch (Throwable t) {
                    debug("SimpleResumeService.start(): "
                        + "an exception occured during the call to mainLoop()");
                    t.printStackTrace();
                }
            }
        };
        thread.start();
        debug("SimpleResumeService.start(): return");
    }

    /**
     * Marks every queued task for this exact request object; the worker acts on the mark when the
     * task reaches the head.
     */
    public void cancelRequest(ResumableRequest request) {
        debug("SimpleResumeService.cancelRequest(" + request + ")");
        synchronized (mutex) {
            int taskCount = taskQueue.size();
            for (int i = 0; i < taskCount; ++i) {
                UploadTask task = (UploadTask)taskQueue.elementAt(i);
                if (task.resumableRequest != request)
                    continue;
                task.cancelled = true;
            }
        }
    }

    public void disposeRequest(ResumableRequest request) {
        // Forgets the stored ticket, so a later upload with the same id starts a new server
        // request.
        removeClientTicket(request.getRequestId());
    }

    /**
    * Receives the response of the last request and takes its input
    * stream for system resources administration purposes.
    */
    public void requestCompleted(Request request, Response response) {
        // Runs on the mux's callback thread. A 200 body is read as a UTF ticket, a status byte, a
        // header count byte with UTF key/value pairs, a missing-part count byte with pairs of
        // inclusive int bounds, and an int payload length; the rest of the stream is the wrapped
        // response.
        debug("SimpleResumeService.requestComplete("
            + request + ", " + response + ")");
        debug("SimpleResumeService.requestComplete(): status code = "
            + response.getStatusCode());
        int httpStatusCode = response.getStatusCode();
        if (httpStatusCode == 200) {
            try {
                final InputStream input = response.getInputStream();
                DataInputStream dataInput = new DataInputStream(input);
                // The stream is kept open here, even if parsing fails below. The worker reads the
                // wrapped response from it and closes it in handleResumeServiceResponse.
                responsePayloadStream = dataInput;
                responseServerID = dataInput.readUTF();
                // readByte is signed, so negative statuses such as -4 can arrive.
                responseStatusCode = dataInput.readByte();
                debug("SimpleResumeService.requestComplete(): "
                    + "status code = " + responseStatusCode);
                int headerCount = dataInput.readByte();
                // A signed count byte ranges from -128 to 127; negative values are rejected.
                if (headerCount < 0)
                    throw new IOException(
                        "Invalid header count: " + headerCount);
                responseHeaderKeys = new String[headerCount];
                responseHeaderValues = new String[headerCount];
                for (int i = 0 ; i < headerCount ; ++i) {
                    responseHeaderKeys[i] = dataInput.readUTF();
                    responseHeaderValues[i] = dataInput.readUTF();
                }
                // Reset before summing, so a previous reply's total does not carry over.
                responseMissingLength = 0;
                responseMissingPartCount = dataInput.readByte();
                if (responseMissingPartCount < 0)
                    throw new IOException("Invalid missing part count: "
                        + responseMissingPartCount);
                responseMissingPartOffsets = 
                    new int[responseMissingPartCount];
                responseMissingPartLengths = 
                    new int[responseMissingPartCount];
                debug("SimpleResumeService.requestComplete(): "
                    + "responseMissingPartCount = "
                    + responseMissingPartCount);
                for (int i = 0 ; i < responseMissingPartCount ; ++i) {
                    int lowOffset = dataInput.readInt();
                    int highOffset = dataInput.readInt();
                    // Rejecting Integer.MAX_VALUE keeps highOffset + 1 from overflowing. Example:
                    // bounds 16384 and 39999 give a length of 23616.
                    if (lowOffset < 0 || highOffset < lowOffset
                        || highOffset == Integer.MAX_VALUE)
                        throw new IOException("Invalid missing part: "
                            + lowOffset + " - " + highOffset);
                    int length = highOffset - lowOffset + 1;
                    debug("SimpleResumeService.requestComplete(): "
                        + "lowOffset = " + lowOffset);
                    debug("SimpleResumeService.requestComplete(): "
                        + "highOffset = " + highOffset);
                    debug("SimpleResumeService.requestComplete(): "
                        + "length = " + length);
                    responseMissingLength += length;
                    responseMissingPartOffsets[i] = lowOffset;
                    responseMissingPartLengths[i] = length;
                }
                responsePayloadLength = dataInput.readInt();
            } catch (IOException e) {
                // The handler sees this exception and fails the task; fields parsed before the
                // error keep their new values.
                responseException = e;
            }
        } else {
            // A non-200 status is kept as the status code, so the handler fails the task with a
            // ConnectionException.
            responseStatusCode = httpStatusCode;
            responsePayloadStream = null;
            responseServerID = null;
            responseHeaderKeys = null;
            responseHeaderValues = null;
            responseMissingPartOffsets = null;
            responseMissingPartLengths = null;
        }
        // Cleared only after all fields are written, so the woken worker reads a complete reply.
        synchronized (mutex) {
            inProgress = false;
            mutex.notifyAll();
        }
        debug("SimpleResumeService.requestComplete(): return");
    }

    public void requestFailed(Request request, Exception exception) {
        // A transport failure; the handler reports it and dequeues the task.
        responseException = exception;
        responsePayloadStream = null;
        responseServerID = null;
        responseHeaderKeys = null;
        responseHeaderValues = null;
        responseMissingPartOffsets = null;
        responseMissingPartLengths = null;
        // wake up the main loop waiting for this request
        synchronized (mutex) {
            inProgress = false;
            mutex.notifyAll();
        }
    }

    public void stop() {
        debug("SimpleResumeService.stop()");
        synchronized (mutex) {
            // notifyAll wakes the worker if it is waiting for tasks; one waiting for a reply still
            // sees shouldStop on its next iteration.
            shouldStop = true;
            mutex.notifyAll();
        }
        debug("SimpleResumeService.stop(): return");
    }

    public void submitRequest(ResumableRequest resumableRequest) {
        debug("SimpleResumeService.submitRequest("
            + resumableRequest + ")");
        synchronized (mutex) {
            // Built under mutex and appended to the tail; any error in the constructor is reported
            // later by mainLoop.
            UploadTask task = new UploadTask(resumableRequest);
            taskQueue.addElement(task);
            mutex.notifyAll();
        }
    }
}
