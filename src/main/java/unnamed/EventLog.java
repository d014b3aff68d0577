package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Sends event records and keeps those not yet confirmed.
 */
public final class EventLog implements Listener {
    /** Temporary log of event records that have not yet been flushed. */
    private static Vector events = new Vector();

    private EventLog() {
    }

    /**
     * Returns a snapshot of the current event log.
     * @return Snapshot of the event log, where the elements are ByteMessages.
     */
    public static Vector snapshotEvents() {
        // Copying under the events lock keeps the source stable during copyVector.
        synchronized (events) {
            Vector copy = new Vector(events.size());
            UploadIntentHelper.copyVector(events, 0, copy);
            return copy;
        }
    }

    /**
     * Logs an event record.
     * @param event Event to log.
     */
    public static void logEvent(EventRecord event) {
        Connection conn = Connection.getInstance();
        // Without a current connection, the event is neither sent nor kept.
        if (conn != null) {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            try {
                event.writeTo(data);
            } catch (IOException e) {
                throw new RuntimeException(e.toString());
            }
            byte[] contents = data.toByteArray();

            synchronized (events) {
                // At most 20 events are kept; later ones are still sent but not kept.
                if (events.size() < 20) {
                    events.addElement(new ByteMessage(contents));
                }
            }

            DataMessage req = new DataMessage(
                    "g:log:ev", 1, contents);
            // Each request gets its own listener; the listener holds no state.
            req.setListener(new EventLog());
            conn.send(req, false);
        }
    }

    @Override
    public final void onRequestComplete(BackoffRequest request,
            AbstractBlockSource response) {
        try {
            byte[] payload = ((DataMessage) request).getPayloadBytes();
            synchronized (events) {
                // Removes only the first kept entry equal to the request payload bytes. A failed
                // read leaves the log as it is.
                int i = events.indexOf(new ByteMessage(payload));
                if (i != -1) {
                    events.removeElementAt(i);
                }
            }
        } catch (IOException e) {
        }
    }

    /**
     * Nothing is removed on error, so the event stays in the kept log.
     */
    @Override
    public final void onRequestFailed(BackoffRequest request, Exception error) {
    }
}
