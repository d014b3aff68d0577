package com.google.android.apps.uploader.serverlog;

import com.google.android.apps.uploader.common.UploadInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.Vector;

import unnamed.BaseConfig;
import unnamed.ByteMessage;
import unnamed.Connection;
import unnamed.Constants;
import unnamed.EventLog;
import unnamed.EventRecord;
import unnamed.Storage;

/**
 * Class for server logging of media uploads. A line proto {@code UploadEventInfo}
 * is recorded and sent via the MASF {@link EventLog} for the following
 * types of event:
 * <ul>
 * <li>Upload queued
 * <li>Upload started
 * <li>Upload canceled
 * <li>Upload failed
 * <li>Upload completed
 * </ul>
 */
public class MasfServerLog {
  /**
   * Preference holding saved records: a 4-byte count, then the records back to back with no
   * per-record length.
   */
  private static final String PREFERENCES_KEY = "UploadEventInfoLogs";

  private LinkedList<EventRecord> unsentLogs = new LinkedList<EventRecord>();

  /**
   * Restores records saved by an earlier close(); the next flushLogs() sends them.
   */
  public MasfServerLog() {
    this.loadLogs();
  }

  public void close() {
    this.saveLogs();
  }

  public void logQueued(UploadInfo upload) {
    EventRecord proto = newEventRecord(upload, UploadEventInfo.ACTION_TYPE_UPLOAD_QUEUED);
    this.logProto(proto);
  }

  public void logStarted(UploadInfo upload) {
    EventRecord proto = newEventRecord(upload, UploadEventInfo.ACTION_TYPE_UPLOAD_STARTED);
    this.logProto(proto);
  }

  public void logCompleted(UploadInfo upload) {
    EventRecord proto = newEventRecord(upload, UploadEventInfo.ACTION_TYPE_UPLOAD_COMPLETED);
    this.logProto(proto);
  }

  public void logCanceled(UploadInfo upload) {
    EventRecord proto = newEventRecord(upload, UploadEventInfo.ACTION_TYPE_UPLOAD_CANCELED);
    this.logProto(proto);
  }

  /**
   * failureType becomes the REASON field and is meant to be one of the FAILURE_REASON_TYPE_*
   * values. Only failures carry a reason.
   */
  public void logFailed(UploadInfo upload, int failureType) {
    EventRecord proto = newEventRecord(upload, UploadEventInfo.ACTION_TYPE_UPLOAD_FAILED);
    proto.set(UploadEventInfo.REASON, failureType);
    this.logProto(proto);
  }

  private EventRecord newEventRecord(UploadInfo upload, int actionType) {
    EventRecord proto = new EventRecord(Constants.UPLOAD_EVENT_INFO);
    proto.set(UploadEventInfo.ACTION, actionType);
    
    // These strings must match each uploader's getUploaderType(). Any other value leaves the
    // UPLOADER field unset.
    String sourceName = upload.getUploaderType();
    if ("com.google.android.apps.uploader.panoramio".equals(sourceName)) {
        proto.set(UploadEventInfo.UPLOADER,
                UploadEventInfo.UPLOADER_TYPE_PANORAMIO_UPLOADER);
    } else if ("com.google.android.apps.uploader.picasa".equals(sourceName)) {
        proto.set(UploadEventInfo.UPLOADER,
                UploadEventInfo.UPLOADER_TYPE_PICASA_UPLOADER);
    } else if ("com.google.android.apps.uploader.youtube".equals(sourceName)) {
        proto.set(UploadEventInfo.UPLOADER,
                UploadEventInfo.UPLOADER_TYPE_YOUTUBE_UPLOADER);
    }
    
    proto.set(UploadEventInfo.GUID, upload.getGuid());
    proto.set(UploadEventInfo.SIZE, (int) upload.getBytesTotal());
    return proto;
  }

  /**
   * A missing preference leaves the list empty. Any IOException ends loading silently: records
   * parsed before it stay in the list, and the rest are lost.
   */
  private synchronized void loadLogs() {
    try {
      Storage store = BaseConfig.getInstance().getStorage();

      byte[] savelogs = store.get(PREFERENCES_KEY);
      if (savelogs != null) {
        ByteArrayInputStream bytesIn = new ByteArrayInputStream(savelogs);
        DataInputStream in = new DataInputStream(bytesIn);
        
        int saveLogCount = in.readInt();
        EventRecord protoTemplate = new EventRecord(Constants.UPLOAD_EVENT_INFO);
        while (saveLogCount > 0) {
          // Each call must consume exactly one record, since records are stored without lengths.
          EventRecord saveLog = protoTemplate.parse(in);
          this.unsentLogs.add(saveLog);
          --saveLogCount;
        }
      }
    } catch (IOException e) {
    }
  }

  /**
   * Saves both the records still held by MASF and the local unsent ones, so unsent records survive
   * a restart. Nothing is written when both lists are empty and nothing was saved before; a count
   * of zero replaces records saved before, so they are not loaded and sent again.
   */
  private synchronized void saveLogs() {
    try {
      // Check for outstanding log messages which have not been flushed to a
      // remote server.
      Vector<?> savelogs = EventLog.snapshotEvents();
      int saveLogCount = savelogs.size() + this.unsentLogs.size();
      if (saveLogCount == 0 && BaseConfig.getInstance().getStorage().get(PREFERENCES_KEY) == null) {
        return;
      }
      
      ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytesOut);
      
      out.writeInt(saveLogCount);
      for (Object savelog : savelogs) {
        // loadLogs reads these raw bytes back with the same parse as the local records.
        out.write(((ByteMessage) savelog).data);
      }
      for (EventRecord proto : this.unsentLogs) {
        proto.writeTo(out);
      }
      
      Storage store = BaseConfig.getInstance().getStorage();

      // Save the generated log strings into the persistent storage.
      store.put(PREFERENCES_KEY, bytesOut.toByteArray());
      store.flush();
    } catch (IOException e) {
      // clear out the unsent logs on failure.
      this.unsentLogs.clear();
    }
  }

  /**
   * Synchronized with logProto so nothing is added while the list is being iterated, which would
   * make the LinkedList iterator throw.
   */
  public synchronized void flushLogs() {
    // Hand the unsent log messages to MASF and clear the local list.
    for (EventRecord proto : this.unsentLogs) {
      EventLog.logEvent(proto);
    }
    this.unsentLogs.clear();
    
    // Flush MASF so the logs are sent to the remote servers.
    Connection.getInstance().flush();
  }

  private synchronized void logProto(EventRecord proto) {
    this.unsentLogs.add(proto);
  }
}
