/*
 * Buffers upload events as EventRecords in an in-memory queue and persists them in Storage under
 * UploadEventInfoLogs. The constructor reloads stored records, and the log methods append new
 * ones. flush writes the queue together with the EventLog snapshot, while sendAll hands the queued
 * records to EventLog and empties the queue. All queue access goes through synchronized methods.
 */
package unnamed;

import com.google.android.apps.uploader.UploadItem;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;

public final class UploadEventQueue
{
    private LinkedList queue = new LinkedList();

    public UploadEventQueue()
    {
        loadQueue();
    }

    private synchronized void enqueue(EventRecord event)
    {
        queue.add(event);
    }

    /**
     * Field 1 holds the event kind passed in by the log methods: 1 launch, 2 close, 3 cancel, 4
     * success, 5 error. The total byte count is cast to int, so sizes above Integer.MAX_VALUE keep
     * only their low 32 bits.
     */
    private static EventRecord createRecord(UploadItem item, int type)
    {
        EventRecord eventRecord = new EventRecord(Constants.UPLOAD_EVENT_INFO);
        eventRecord.set(1, type);
        eventRecord.set(3, item.getId());
        eventRecord.set(4, (int) item.getBytesTotal());
        return eventRecord;
    }

    /**
     * Missing data leaves the queue empty; on a read error, the records parsed before it stay
     * queued.
     */
    private synchronized void loadQueue()
    {
        try
        {
            // Storage comes from the registered BaseConfig, so one must be set before this queue
            // is built.
            byte[] data = BaseConfig.getInstance().getStorage().get("UploadEventInfoLogs");
            if (data != null)
            {
                ByteArrayInputStream byteInput = new ByteArrayInputStream(data);
                DataInputStream dataInput = new DataInputStream(byteInput);
                int count = dataInput.readInt();
                // One EventRecord parses every stored record.
                EventRecord eventRecord = new EventRecord(Constants.UPLOAD_EVENT_INFO);
                for (int i = count; i > 0; i--)
                {
                    queue.add(eventRecord.parse(dataInput));
                }
            }
        }
        catch (IOException e)
        {
        }
    }

    private synchronized void saveQueue()
    {
        try
        {
            Vector events = EventLog.snapshotEvents();
            // The count covers both the EventLog snapshot and the queue, e.g. 2 stored events
            // and 3 queued give 5. The snapshot bytes go first and the queue records after.
            // loadQueue reads all of them back into the queue.
            int count = events.size() + queue.size();

            // With nothing to write, the stored log is left as it was.
            if (count != 0)
            {
                ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
                DataOutputStream dataOutput = new DataOutputStream(byteOutput);
                dataOutput.writeInt(count);

                for (Enumeration e = events.elements(); e.hasMoreElements();)
                {
                    // Snapshot entries are copied as raw bytes, with no framing of their own.
                    dataOutput.write(((ByteMessage) e.nextElement()).data);
                }

                for (Iterator i = queue.iterator(); i.hasNext();)
                {
                    ((EventRecord) i.next()).writeTo(dataOutput);
                }

                Storage storage = BaseConfig.getInstance().getStorage();
                storage.put("UploadEventInfoLogs", byteOutput.toByteArray());
                storage.flush();
            }
        }
        catch (IOException e)
        {
            // A write failure drops every queued record.
            queue.clear();
        }
    }

    public final void flush()
    {
        saveQueue();
    }

    public final void logLaunch(UploadItem item)
    {
        enqueue(createRecord(item, 1));
    }

    public final void logError(UploadItem item, int errorCode)
    {
        EventRecord event = createRecord(item, 5);
        // Field 5 carries the error code, and only error events set it.
        event.set(5, errorCode);
        enqueue(event);
    }

    /**
     * Hands every queued record to EventLog, empties the queue, then flushes the connection. The
     * stored log is not touched here.
     */
    public final synchronized void sendAll()
    {
        for (Iterator i = queue.iterator(); i.hasNext();)
        {
            EventLog.logEvent((EventRecord) i.next());
        }
        queue.clear();
        Connection.getInstance().flush();
    }

    public final void logClose(UploadItem item)
    {
        enqueue(createRecord(item, 2));
    }

    public final void logSuccess(UploadItem item)
    {
        enqueue(createRecord(item, 4));
    }

    public final void logCancel(UploadItem item)
    {
        enqueue(createRecord(item, 3));
    }
}
