/*
 * Keeps a first-in-first-out list of upload events plus the one event in progress. nextUploadEvent
 * takes the head and keeps returning it until uploadSuccessful or closeUploadEvent marks it
 * SUCCESS or FAILED and clears it. Batch size, position and failure counters build up across the
 * whole batch for progress reporting.
 */
package com.google.android.apps.uploader;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * Manages a list of UploadEvents that are waiting to be uploaded by
 * the {@link UploadService}.
 * 
 * Provides administrative functions to an event queue.
 */
public class UploadQueue {
    /**
     * Counts events taken from the list, so after the second nextUploadEvent it is 2, a 1-based
     * position.
     */
    private int index = 0;
    /**
     * Only grows, so it stays the total enqueued even after the list empties.
     */
    private int batchSize = 0;
    private int failCount = 0;
    private Throwable lastException = null;
    private String friendlyMessage = null;
    private UploadEvent currentEvent = null;

    /** Photos being uploaded. */
    private final List<UploadEvent> uploadQueue;

    public UploadQueue() {
        uploadQueue = new ArrayList<UploadEvent>();
    }

    public synchronized void enqueue(UploadEvent event) {
        uploadQueue.add(event);
        batchSize++;
    }

    /**
     * Repeated calls return the same event until it is closed; with no current event and an empty
     * list, ArrayList.remove(0) throws, so check isFinished first.
     */
    public synchronized UploadEvent nextUploadEvent() {
        if (currentEvent == null) {
            currentEvent = uploadQueue.remove(0);
            currentEvent.setState(UploadEvent.State.UPLOADING);
            index++;
        }
        return currentEvent;
    }
  
    public synchronized void closeUploadEvent(Throwable e, String friendlyMessage) {
        // Rises on every call, even when there is no current event.
        failCount++;
        lastException = e;
        this.friendlyMessage = friendlyMessage;

        if (currentEvent != null) {
            currentEvent.setState(UploadEvent.State.FAILED, e);
        }
        currentEvent = null;
    }

    public synchronized void uploadSuccessful() {
        // Mark the current event as completed.
        if (currentEvent != null) {
            currentEvent.setState(UploadEvent.State.SUCCESS);
        }
        currentEvent = null; 
    }

    public synchronized int getSize() {
        return batchSize;
    }

    public synchronized int getFailCount() {
        return failCount;
    }

    public synchronized int getUploadPosition() {
        return index;
    }

    public synchronized boolean isFinished() {
        return uploadQueue.isEmpty() && currentEvent == null;
    }

    public synchronized String getLastExceptionMessage() {
        // The friendly message from the latest failure wins; each closeUploadEvent replaces it,
        // possibly with null.
        if (friendlyMessage != null)  {
            return friendlyMessage;
        }
        
        if (lastException == null) {
            return "";
        }

        // Report the underlying cause when there is one.
        Throwable cause = lastException.getCause() != null
                ? lastException.getCause() : lastException;

        return cause.getMessage() != null ? 
                cause.getMessage() : cause.toString();
    }

    public String getLastException() {
        if (lastException == null) {
            return null;
        }

        // Renders the full stack trace, causes included, as text.
        StringWriter out = new StringWriter();
        PrintWriter w = new PrintWriter(out, true);
        lastException.printStackTrace(w);

        return out.toString();
    }
}
