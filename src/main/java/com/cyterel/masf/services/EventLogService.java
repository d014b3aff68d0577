package com.cyterel.masf.services;

import com.cyterel.common.io.protocol.ProtoBuf;
import com.cyterel.common.io.protocol.ProtoBufType;
import com.cyterel.common.util.ArrayUtil;
import com.cyterel.masf.MobileServiceMux;
import com.cyterel.masf.protocol.PlainRequest;
import com.cyterel.masf.protocol.Request;
import com.cyterel.masf.protocol.Response;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * This is a local log service. It sends each event as a request
 * through the MobileServiceMux and keeps the event buffered until it
 * gets a response from the server.
 */
public class EventLogService implements Request.Listener {
    /**
     * The maximum number of outstanding event logs that we will keep
     * around in memory.
     */
    private static final int MAX_EVENT_LOGS_RECORDED = 20;

    /**
     * A sequence of bytes.
     */
    public static class ByteArray {
        /**
         * The sequence of bytes in this ByteArray.
         */
        public byte [] byteArray;
        /**
         * Trivial constructor.
         */
        public ByteArray(byte [] byteArray) {
            this.byteArray = byteArray;
        }

        /**
         * Element-wise comparison between two ByteArray objects.
         */
        public boolean equals(Object other) {
            // Casts without a type check, so comparing against a non-ByteArray throws. Equality is
            // by content, which lets indexOf in requestCompleted find a log by its payload bytes.
            ByteArray that = (ByteArray) other;
            if (byteArray.length == that.byteArray.length) {
                for (int i = 0; i < byteArray.length; ++i) {
                    /*
                     * If the ith bytes are not the same, the two
                     * objects are not equal
                     */
                    if (byteArray[i] != that.byteArray[i]) {
                        return false;
                    }
                }
                return true;
            }
            return false;
        }
    }
    // -----------------------------------------------------------------
    // Member variables
    // -----------------------------------------------------------------
    private static Vector outstandingEventLogs = new Vector();

    /**
     * Prevent instantiation.
     */
    private EventLogService() {
    }

    /**
     * Retrieve the logs that don't have responses yet. Return a cloned
     * list of the recorded event logs.
     */
    public static Vector getOutstandingEventLogs() {
        // Returns a copy made under the lock, so callers can iterate it while responses keep
        // removing entries.
        synchronized (outstandingEventLogs) {
            Vector vector = new Vector(outstandingEventLogs.size());
            ArrayUtil.copyIntoVector(
                outstandingEventLogs, 0, vector);
            return vector;
        }
    }

    /**
     * Get the proto buf type used by this service.
     */
    public static ProtoBufType getProtoBufType() {
        return LogserviceMessageTypes.LOG_EVENT_PROTO;
    }

    /**
     * Log an event to the log service. Takes in a ProtoBuf. The log is
     * dropped if no MobileServiceMux is available.
     */
    public static void log(ProtoBuf logProto) {
        MobileServiceMux mux = MobileServiceMux.getSingleton();
        if (mux == null) {
            // drop log.
            return;
        }
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        try {
            logProto.outputTo(bout);
        } catch (IOException ioe) {
            throw new RuntimeException(ioe.toString());
        }
        byte[] logBytes = bout.toByteArray();
        /*
         * Keep a copy of the logs that entered the service until a
         * response for them has come back.
         */
        recordEventLog(logBytes);
        Request request = new PlainRequest(
                "g:log:ev",
                1,
                logBytes);
        // A new listener is created for each request. All the state it touches is static and
        // shared.
        request.setListener(new EventLogService());
        mux.submitRequest(request, false);
        return;
    }

    /**
     * Record the log information into the log store. However there is a
     * limit on how many logs we will store for now, to prevent running out
     * of memory on the phone. Logs beyond the limit are dropped.
     *
     * @param   log The log to be saved.
     */
    public static void recordEventLog(byte [] log) {
        synchronized (outstandingEventLogs) {
            // At 20 outstanding logs, new logs are not kept in memory, but they are still sent.
            if (outstandingEventLogs.size() < MAX_EVENT_LOGS_RECORDED) {
                outstandingEventLogs.addElement(new ByteArray(log));
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////
    //// Listener interface
    /**
     * Receive notification that the request has been completed.
     * Removes the matching log from the outstanding logs.
     *
     * @param request request that was completed
     * @param response response received from remote service
     */
    public void requestCompleted(Request request, Response response) {
        try {
            byte[] payload = ((PlainRequest) request).getPayload();
            synchronized (outstandingEventLogs) {
                // The entry is matched by payload content. With identical payloads the first match
                // is removed, and a log that was never recorded removes nothing.
                int pos = outstandingEventLogs.indexOf(new ByteArray(payload));
                if (pos != -1) {
                    outstandingEventLogs.removeElementAt(pos);
                }
            }
        } catch (IOException ioe) {
            // Cruft. Shouldn't happen.
        }
    }

    /**
     * Receive notification of a request failure. Does nothing in this case,
     * since the local service is not responsible for retries.
     *
     * @param request request that has failed.
     * @param reason reason for the failure.
     */
    public void requestFailed(Request request, Exception reason) {
    }
}
