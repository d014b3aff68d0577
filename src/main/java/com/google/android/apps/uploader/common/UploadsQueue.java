/*
 * Keeps an in-memory list of UploadInfo entries that mirrors the rows of the uploads content
 * provider. The constructor loads every row ordered by _id. Each mutator changes the cached list
 * under the object lock and then writes the same change through the ContentResolver outside the
 * lock. getFirstPending and the count methods read only the cache, so they see a change before the
 * provider does. Adding an entry can purge resolved entries once the list grows past twenty. State
 * is stored as the UploadState ordinal, so stored rows and the SQL filters depend on the enum's
 * order.
 */
package com.google.android.apps.uploader.common;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.google.android.apps.uploader.common.UploadInfo.UploadState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manages all of the uploads. Keeps a cache of all of the upload entries, and
 * writes the changed values to a {@link android.content.ContentProvider}.
 */
public class UploadsQueue {
  /**
   * Number of entries allowed before add starts purging; only the excess over this number is
   * removed.
   */
  private final static int              AUTO_CLEAN_LIMIT  = 20;
  /**
   * SQL filter for rows whose stored state ordinal is COMPLETED or FAILED; reordering UploadState
   * would change which rows it selects.
   */
  private final static String WHERE_RESOLVED   = "state="
                                                   + UploadState.COMPLETED.ordinal() + " OR "
                                                   + "state="
                                                   + UploadState.FAILED.ordinal();
  /**
   * The parentheses make NOT apply to the whole OR expression rather than to its first term.
   */
  private final static String WHERE_PENDING          = "NOT (" + WHERE_RESOLVED + ")";
  /**
   * Pending rows whose bytes_total is above UploadInfo.WIFI_SIZE_LIMIT. Only updatePendingWifi
   * uses this.
   */
  private final static String WHERE_PENDING_WIFI     = WHERE_PENDING + " AND "
                                                       + "bytes_total" + " > "
                                                       + UploadInfo.WIFI_SIZE_LIMIT;

  private ContentResolver resolver;
  /**
   * Cache of all entries, first in _id order as loaded and then with later additions appended;
   * guarded by this object's lock.
   */
  private ArrayList<UploadInfo> queue;

  public UploadsQueue(Context context) {
    resolver = context.getContentResolver();
    initQueue();
  }

  /**
   * Rebuilds the cache from every provider row sorted by _id; the constructor calls it before the
   * object is shared.
   */
  private synchronized void initQueue() {
    queue = new ArrayList<UploadInfo>();
    Cursor cursor = resolver.query(UploadsContentProvider.CONTENT_URI, null, null, null, "_id");
    cursor.moveToFirst();
    while (!cursor.isAfterLast()) {
      queue.add(loadFromCursor(cursor));
      cursor.moveToNext();
    }
    cursor.close();
  }

  /**
   * Adds a new item to the queue.
   */
  public void add(UploadInfo item) {
    synchronized (this) {
      queue.add(item);
    }

    // The entry's guid becomes the row _id, which getRowUri later uses to address the row; the
    // settings map is stored as a JSON string that loadFromCursor parses back.
    ContentValues values = new ContentValues();
    values.put("_id", item.getGuid());
    values.put("file_uri", item.getFileUri().toString());
    values.put("mime_type", item.getMimeType());
    values.put("uploader_type", item.getUploaderType());
    values.put("destination", item.getDestination());
    values.put("name", item.getName());
    values.put("bytes_total", item.getBytesTotal());
    values.put("bytes_uploaded", item.getBytesUploaded());
    values.put("state", item.getState().ordinal());
    values.put("state_detail", item.getStateDetail());
    values.put("thumbnail", item.getThumbnail());
    JSONObject settings = new JSONObject(item.getSettings());
    values.put("settings", settings.toString());
    resolver.insert(UploadsContentProvider.CONTENT_URI, values);

    // The purge runs after the insert, so the new entry counts toward the limit.
    autoCleanIfNeeded();
  }

  /**
   * Removes the oldest resolved entries, up to the number by which the list exceeds
   * AUTO_CLEAN_LIMIT. For example, with 23 entries count starts at 3, and the loop walks from the
   * front, removing the first three resolved items and skipping pending ones. If fewer resolved
   * items exist, fewer are removed and the list stays above the limit.
   */
  private void autoCleanIfNeeded() {
    long maxId = -1;
    synchronized (this) {
      int count = getTotalCount() - AUTO_CLEAN_LIMIT;
      if (count <= 0) return;

      Log.d("MediaUploader", "Auto cleaning");
      HashSet<UploadInfo> itemsToDelete = new HashSet<UploadInfo>();
      for (int i = 0; i < queue.size(); i++) {
        UploadInfo item = queue.get(i);
        if (item.isResolved()) {
          itemsToDelete.add(item);
          // Remembers the guid of the last item removed, so that one provider delete can cover all
          // of them.
          maxId = item.getGuid();

          count--;
          if (count == 0) break;
        }
      }
      queue.removeAll(itemsToDelete);
    }

    // maxId stays -1 when no resolved item was found, so the provider is left untouched; otherwise
    // every resolved row with _id up to maxId is deleted.
    if (maxId != -1) {
      String where = "(" + WHERE_RESOLVED + ") AND (" + "_id" +
          " <= " + maxId + ")";
      resolver.delete(UploadsContentProvider.CONTENT_URI, where, null);
    }

  }

  /**
   * Updates the state of an {@link UploadInfo}.
   */
  public void updateState(UploadInfo item) {
    // The item must already be in the cache, matched with equals; the cached object, which may
    // differ from the argument, receives the new state and detail.
    synchronized (this) {
      int index = queue.indexOf(item);
      UploadInfo cachedItem = queue.get(index);
      cachedItem.setState(item.getState(), item.getStateDetail());
    }

    ContentValues values = new ContentValues();
    values.put("state", item.getState().ordinal());
    values.put("state_detail", item.getStateDetail());
    resolver.update(getRowUri(item), values, null, null);
  }

  /**
   * Specifically updates the amount of bytes uploaded.
   */
  public void updateProgress(UploadInfo item) {
    synchronized (this) {
      // Same lookup as updateState; only the byte counter is copied and then written to the row.
      queue.get(queue.indexOf(item)).setBytesUploaded(item.getBytesUploaded());
    }

    ContentValues values = new ContentValues();
    values.put("bytes_uploaded", item.getBytesUploaded());
    resolver.update(getRowUri(item), values, null, null);
  }

  /**
   * Deletes a specific upload item from the queue.
   */
  public void delete(UploadInfo item) {
    synchronized (this) {
      // Removal from the cache matches with equals; the row is deleted by guid whether or not the
      // item was cached.
      queue.remove(item);
    }
    resolver.delete(getRowUri(item), null, null);
  }

  /**
   * Returns the item with the lowest state, if that item is pending.
   */
  public synchronized UploadInfo getFirstPending() {
    // Keeps the entry with the smallest state ordinal; on ties the earliest entry wins, because
    // only a strictly smaller ordinal replaces it. Returns null for an empty list or when that
    // entry is not pending.
    UploadInfo firstInQueue = null;
    for (UploadInfo item : queue) {
      if (firstInQueue == null) {
        firstInQueue = item;
      } else {
        if (item.getState().ordinal() < firstInQueue.getState().ordinal()) {
          firstInQueue = item;
        }
      }
    }

    if (firstInQueue != null && firstInQueue.isPending()) {
      return firstInQueue;
    }
    return null;
  }

  /**
   * @return the total amount of pending uploads.
   */
  public synchronized int getPendingCount() {
    int count = 0;
    for (UploadInfo item : queue) {
      if (item.isPending()) {
        count++;
      }
    }
    return count;
  }

  /**
   * @return the total amount of resolved uploads.
   */
  public synchronized int getResolvedCount() {
    int count = 0;
    for (UploadInfo item : queue) {
      if (item.isResolved()) {
        count++;
      }
    }
    return count;
  }

  /**
   * @return the total amount of uploads in the queue.
   */
  public synchronized int getTotalCount() {
    return queue.size();
  }

  /**
   * Removes all resolved entries from the upload queue.
   */
  public void deleteAllResolved() {
    synchronized (this) {
      // Walks backwards so that removing index i does not shift entries not yet visited.
      for (int i = queue.size() - 1; i >= 0; i--) {
        UploadInfo item = queue.get(i);
        if (item.isResolved()) {
          queue.remove(i);
        }
      }
    }

    // Provider rows are cleared with the same resolved filter.
    resolver.delete(UploadsContentProvider.CONTENT_URI, WHERE_RESOLVED, null);
  }

  /**
   * Updates the state of pending large uploads depending on Wi-Fi availability.
   */
  public void updatePendingWifi(boolean wifiAvailable) {
    // State to set pending large uploads.
    UploadState newState = wifiAvailable
        ? UploadState.QUEUED
        : UploadState.WAITING_FOR_WIFI;

    synchronized (this) {
      for (UploadInfo item : queue) {
        // In memory the entries are chosen by isPending and needsWifi, while the provider update
        // below selects rows with the bytes_total test in WHERE_PENDING_WIFI.
        if (item.isPending() && item.needsWifi()) {
          item.setState(newState);
        }
      }
    }

    // Updating database
    ContentValues values = new ContentValues();
    values.put("state", newState.ordinal());
    // The provider rows also get state_detail cleared.
    values.put("state_detail", (String) null);
    resolver.update(UploadsContentProvider.CONTENT_URI, values, WHERE_PENDING_WIFI, null);
  }

  /**
   * Reads columns by the provider's fixed column indexes, so the cursor must come from a full-row
   * query such as the one in initQueue.
   */
  public static UploadInfo loadFromCursor(Cursor cursor) {
    Uri fileUri = Uri.parse(cursor.getString(UploadsContentProvider.FILE_URI_COLUMN));
    String mimeType = cursor.getString(UploadsContentProvider.MIME_TYPE_COLUMN);
    String uploaderType = cursor.getString(UploadsContentProvider.UPLOADER_TYPE_COLUMN);
    String destination = cursor.getString(UploadsContentProvider.DESTINATION_COLUMN);
    String name = cursor.getString(UploadsContentProvider.NAME_COLUMN);
    long guid = cursor.getLong(UploadsContentProvider.ID_COLUMN);
    long bytesTotal = cursor.getLong(UploadsContentProvider.BYTES_TOTAL_COLUMN);
    long bytesUploaded = cursor.getLong(UploadsContentProvider.BYTES_UPLOADED_COLUMN);
    int state = cursor.getInt(UploadsContentProvider.STATE_COLUMN);
    String stateDetail = cursor.getString(UploadsContentProvider.STATE_DETAIL_COLUMN);
    byte[] thumbnail = cursor.getBlob(UploadsContentProvider.THUMBNAIL_COLUMN);
    Map<String, String> settings = new HashMap<String, String>();
    // Malformed settings JSON is logged and keeps whatever keys were copied before the error; the
    // entry is still built.
    try {
      JSONObject jsonSettings =
          new JSONObject(cursor.getString(UploadsContentProvider.SETTINGS_COLUMN));
      Iterator<String> keys = jsonSettings.keys();
      while (keys.hasNext()) {
        String key = keys.next();
        String value = jsonSettings.getString(key);
        settings.put(key, value);
      }
    } catch (JSONException e) {
      Log.w("MediaUploader", e);
    }
    UploadInfo item = new UploadInfo(fileUri, mimeType, uploaderType, destination, guid, name,
        bytesTotal, thumbnail, settings);
    item.setBytesUploaded(bytesUploaded);
    // The stored integer indexes UploadState.values(), which reverses the ordinal written by add.
    item.setState(UploadState.values()[state], stateDetail);

    return item;
  }

  private static Uri getRowUri(UploadInfo item) {
    // The row address is CONTENT_URI with the guid appended as its id.
    return ContentUris.withAppendedId(UploadsContentProvider.CONTENT_URI, item.getGuid());
  }
}
