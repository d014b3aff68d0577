/*
 * Keeps an in-memory list of UploadItem records mirrored in the uploads content provider, loaded
 * once at construction in _id order. Each mutating method changes the list under the object's lock
 * first, then writes the same change to the provider outside the lock, so other synchronized
 * methods are not held up by provider I/O. Column positions in readUpload and column names in add
 * must match the provider's schema. add trims the history toward 20 entries by dropping the oldest
 * finished uploads, and setNetworkReady moves active uploads above minBytes between queued and
 * waiting-for-WiFi.
 */
package com.google.android.apps.uploader;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

public final class UploadDatabase {
  /**
   * States are stored as UploadState ordinals, so reordering the enum would change which rows this
   * matches.
   */
  private static final String finishedSelection =
      "state=" + UploadState.COMPLETED.ordinal() + " OR state=" + UploadState.FAILED.ordinal();

  private static final String notFinishedSelection = "NOT (" + finishedSelection + ")";

  private ContentResolver resolver;
  private ArrayList uploads;
  private final int minBytes;
  private final String filterSelection;

  public UploadDatabase(ContentResolver resolver, int minBytes) {
    this.resolver = resolver;
    this.minBytes = minBytes;
    // Selects unfinished rows strictly larger than minBytes, matching the in-memory size test in
    // setNetworkReady; e.g. minBytes 1000 appends "AND bytes_total > 1000".
    filterSelection = notFinishedSelection + " AND bytes_total > " + minBytes;
    reload();
  }

  /**
   * Reads by fixed column position (0 id, 1 file URI, 9 state ordinal, 12 account, 13 destination
   * and so on), so the provider's column order must not change; a stored state outside the enum's
   * ordinals throws ArrayIndexOutOfBoundsException.
   */
  public static UploadItem readUpload(Cursor cursor) {
    Uri fileUri= Uri.parse(cursor.getString(1));
    String mimeType = cursor.getString(2);
    String account = cursor.getString(12);
    String destination = cursor.getString(13);
    String url = cursor.getString(3);
    String requestTemplate = cursor.getString(4);
    String name = cursor.getString(5);
    String fileName = cursor.getString(6);
    long id = cursor.getLong(0);
    long bytesTotal = cursor.getLong(7);
    long bytesUploaded = cursor.getLong(8);
    int state = cursor.getInt(9);
    String stateDetail = cursor.getString(10);
    byte[] thumbnail = cursor.getBlob(11);

    UploadItem item = new UploadItem(
        id, fileUri, mimeType, account, destination, url, requestTemplate, name, fileName, bytesTotal,
        thumbnail);
    item.setBytesUploaded(bytesUploaded);
    item.setState(UploadState.values()[state], stateDetail);
    return item;
  }

  private static Uri uriFor(UploadItem upload) {
    return ContentUris.withAppendedId(
        UploadsContentProvider.contentUri, upload.getId());
  }

  /**
   * Sorting by _id leaves the list oldest-first, which cleanOldUploads relies on when it removes
   * from the front.
   */
  private synchronized void reload() {
    uploads = new ArrayList();
    Cursor cursor =
        resolver.query(UploadsContentProvider.contentUri, null, null, null, "_id");
    // Iterate through cursor rows and populate uploads.
    for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
      uploads.add(readUpload(cursor));
    }
    cursor.close();
  }

  private void cleanOldUploads() {
    long maxFinishedId;
    synchronized (this) {
      // Only the count above 20 is removed; e.g. 23 entries gives 3. Unfinished entries are
      // skipped, so fewer are removed when too few have finished.
      int excessCount = count() - 20;
      if (excessCount <= 0) {
        return;
      }

      Log.d("MediaUploader", "Auto cleaning");
      // Remove the $excessCount oldest uploads that are finished.
      HashSet excessUploads = new HashSet();
      maxFinishedId = -1;
      for (int i = 0; i < uploads.size(); ++i) {
        UploadItem item = (UploadItem) uploads.get(i);
        if (item.isFinished()) {
          excessUploads.add(item);
          // With the list in ascending _id order, the last id recorded is the largest among those
          // removed.
          maxFinishedId = item.getId();
          --excessCount;
          if (excessCount == 0) {
            break;
          }
        }
      }
      uploads.removeAll(excessUploads);
    }

    // -1 means no finished entry was removed, so the provider is left alone.
    if (maxFinishedId != -1) {
      // Remove all uploads (in DB) that are finished and whose IDs are less than or equal
      // to the maximum finished ID that was removed locally.
      resolver.delete(
          UploadsContentProvider.contentUri,
          "(" + finishedSelection + ") AND (_id <= " + maxFinishedId + ")",
          null);
    }
  }

  private synchronized int count() {
    return uploads.size();
  }

  /**
   * Picks the entry with the lowest state ordinal, the earliest winning ties, so UPLOADING beats
   * WAITING_TO_RETRY, which beats QUEUED; returns null for an empty list or when the chosen entry
   * is not active.
   */
  public final synchronized UploadItem getNextUpload() {
    UploadItem result = null;
    for (Iterator iter = uploads.iterator(); iter.hasNext(); ) {
      UploadItem upload = (UploadItem) iter.next();
      if (result == null || upload.getState().ordinal() < result.getState().ordinal()) {
        result = upload;
      }
    }
    return result != null && result.isActive() ? result : null;
  }

  public final void add(UploadItem item) {
    synchronized (this) {
      uploads.add(item);
    }

    ContentValues values = new ContentValues();
    // The row keeps the item's own id, so its in-memory and stored copies share the same _id.
    values.put("_id", item.getId());
    values.put("file_uri", item.getFileUri().toString());
    values.put("mime_type", item.getMimeType());
    values.put("account", item.getAccount());
    values.put("auth_token_type", item.getDestination());
    values.put("url", item.getUrl());
    values.put("request_template", item.getRequestTemplate());
    values.put("destination", item.getName());
    values.put("name", item.getFileName());
    values.put("bytes_total", item.getBytesTotal());
    values.put("bytes_uploaded", item.getBytesUploaded());
    values.put("state", item.getState().ordinal());
    values.put("state_detail", item.getStateDetail());
    values.put("thumbnail", item.getThumbnail());
    resolver.insert(UploadsContentProvider.contentUri, values);

    // Runs after the item is in the list, so the new entry counts toward the 20-entry limit.
    cleanOldUploads();
  }

  /**
   * The provider rows also have state_detail cleared, and are chosen by not-finished state rather
   * than by isActive.
   */
  public final void setNetworkReady(boolean networkReady) {
    UploadState uploadState =
        networkReady ? UploadState.QUEUED : UploadState.WAITING_FOR_WIFI;
    synchronized (this) {
      for (Iterator iter = uploads.iterator(); iter.hasNext(); ) {
        UploadItem upload = (UploadItem) iter.next();
        // Only active uploads larger than the size limit change state.
        if (upload.isActive() && upload.getBytesTotal() > minBytes) {
          upload.setState(uploadState);
        }
      }
    }

    // Update only unfinished uploads whose sizes exceed the size limit.
    ContentValues values = new ContentValues();
    values.put("state", uploadState.ordinal());
    values.put("state_detail", (String) null);
    resolver.update(UploadsContentProvider.contentUri, values, filterSelection, null); }

  /**
   * Returns the number of active uploads.
   */
  public final synchronized int countPending() {
    int count = 0;
    for (Iterator iter = uploads.iterator(); iter.hasNext(); ) {
      UploadItem upload = (UploadItem) iter.next();
      if (upload.isActive()) {
        ++count;
      }
    }
    return count;
  }

  /**
   * Updates the state of the upload.
   */
  public final void updateState(UploadItem upload) {
    UploadItem memoryUpload;
    synchronized (this) {
      // indexOf matches by UploadItem equality; an item not in the list gives -1, and get then
      // throws IndexOutOfBoundsException.
      memoryUpload = (UploadItem) uploads.get(uploads.indexOf(upload));
      memoryUpload.setState(upload.getState(), upload.getStateDetail());
    }

    ContentValues values = new ContentValues();
    values.put("state", upload.getState().ordinal());
    values.put("state_detail", upload.getStateDetail());
    // Only this item's row changes, addressed by its id.
    resolver.update(uriFor(upload), values, null, null);
  }

  /**
   * Returns the number of finished uploads.
   */
  public final synchronized int countUnfinished() {
    int count = 0;
    for (Iterator iter = uploads.iterator(); iter.hasNext(); ) {
      UploadItem upload = (UploadItem) iter.next();
      if (upload.isFinished()) {
        ++count;
      }
    }
    return count;
  }

  /**
   * Updates the number of bytes uploaded for the given upload.
   */
  public final void updateBytesUploaded(UploadItem upload) {
    synchronized (this) {
      // Same lookup as updateState, so an item missing from the list throws here too.
      UploadItem memoryUpload = (UploadItem) uploads.get(uploads.indexOf(upload));
      memoryUpload.setBytesUploaded(upload.getBytesUploaded());
    }

    ContentValues values = new ContentValues();
    values.put("bytes_uploaded", upload.getBytesUploaded());
    resolver.update(uriFor(upload), values, null, null);
  }

  /**
   * Removes all finished uploads (i.e. those with state {@code FAILED} or
   * {@code COMPLETED}).
   */
  public final void removeFinished() {
    synchronized (this) {
      // Walks backwards so that removing by index never shifts an entry not yet visited.
      for (int i = uploads.size() - 1; i >= 0; --i) {
        if (((UploadItem) uploads.get(i)).isFinished()) {
          uploads.remove(i);
        }
      }
    }

    resolver.delete(UploadsContentProvider.contentUri, finishedSelection, null);
  }

  /**
   * Deletes an item (finished or unfinished) the user no longer wants to
   * upload.
   */
  public final void remove(UploadItem upload) {
    synchronized (this) {
      uploads.remove(upload);
    }
    // Deleting by id removes the row whether it is finished or not.
    resolver.delete(uriFor(upload), null, null);
  }
}
