/*
 * Gathers metadata about a file picked for upload and packages it as an UploadItem. setSource must
 * run first: it stores the URI and MIME type, then reads id, display name, size, MIME type and
 * date taken from the provider for content URIs, or opens the file for its length, last path
 * segment and modification time for file URIs. createUpload then combines these with the caller's
 * account and destination details and a PNG of the thumbnail, which getThumbnail fetches from the
 * media store on first use and caches.
 */
package com.google.android.apps.uploader;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Date;

public final class UploadFileInfo {
  private final ContentResolver resolver;
  private Uri uri;
  private String mimeType;
  private String name;
  private long size;
  private Date date;
  private long mediaId;
  private Bitmap thumbnail;

  public UploadFileInfo(Context context) {
    resolver = context.getContentResolver();
  }

  public final Uri getUri() {
    return uri;
  }

  public final UploadItem createUpload(
      String account, String destination, String url, String requestTemplate, String name) {
    // With no thumbnail the stream stays empty, so the item gets a zero-length byte array.
    Bitmap bitmap = getThumbnail();
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    if (bitmap != null) {
      bitmap.compress(CompressFormat.PNG, 0 /* ignored for PNG */, bytes);
    }
    return new UploadItem(uri, mimeType, account, destination, url, requestTemplate,
        name, this.name, size, bytes.toByteArray());
  }

  /**
   * Returns false for a null URI, a null query cursor or a file that can't be opened; other
   * schemes succeed with only uri and mimeType set. Name, size, date and mediaId are not reset, so
   * a source lacking a column keeps the earlier value.
   */
  public final boolean setSource(Uri uri, String mimeType) {
    if (uri == null) {
      return false;
    }
    this.uri = uri;
    this.mimeType = mimeType;
    // Cleared so the next getThumbnail call fetches for the new source.
    thumbnail = null;

    boolean fail = false;
    String scheme = uri.getScheme();
    if ("content".equals(scheme)) {
      String[] projection = new String[] {
        MediaStore.MediaColumns._ID,
        MediaStore.MediaColumns.DISPLAY_NAME,
        MediaStore.MediaColumns.SIZE,
        MediaStore.MediaColumns.MIME_TYPE,
        MediaStore.MediaColumns.DATE_TAKEN,
      };
      Cursor cursor = resolver.query(uri, projection, null, null, null);
      if (cursor != null) {
        int idIndex = cursor.getColumnIndex(MediaStore.MediaColumns._ID);
        int nameIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
        int sizeIndex = cursor.getColumnIndex(MediaStore.MediaColumns.SIZE);
        int mimeTypeIndex = cursor.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE);
        int dateIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DATE_TAKEN);

        // Try to move to first row. We expect only one entry.
        if (cursor.moveToFirst()) {
          if (idIndex >= 0) {
            mediaId = cursor.getLong(idIndex);
          }
          if (nameIndex >= 0) {
            this.name = cursor.getString(nameIndex);
          }
          if (sizeIndex >= 0) {
            this.size = cursor.getLong(sizeIndex);
          }
          if (mimeTypeIndex >= 0) {
            // The provider's MIME type replaces the one the caller passed.
            this.mimeType = cursor.getString(mimeTypeIndex);
          }
          if (dateIndex >= 0) {
            this.date = new Date(cursor.getLong(dateIndex));
          }
        }
        cursor.close();
      } else {
        Log.w("MediaUploader", "Failed to retrieve file metadata.");
        fail = true;
      }
    } else if ("file".equals(scheme)) {
      try {
        // A missing file surfaces as FileNotFoundException, an IOException, and is caught below.
        AssetFileDescriptor fd = resolver.openAssetFileDescriptor(uri, "r");
        this.name = uri.getLastPathSegment();
        this.size = fd.getLength();
        // A plain file has no date taken; its last change stands in for it.
        this.date = new Date(new java.io.File(uri.getPath()).lastModified());
        fd.close();
      } catch (IOException e) {
        Log.w("MediaUploader", "Failed to open/close file descriptor", e);
        fail = true;
      }
    }

    // Replace a wildcard subtype with the file name's extension.
    if (!fail && this.mimeType != null && this.mimeType.endsWith("*")) {
      String ext = "";
      int indexOfExtension = name != null ? name.lastIndexOf('.') : -1;
      if (indexOfExtension > 0) {
        ext = name.substring(indexOfExtension + 1);
      }
      int indexOfBase = this.mimeType.lastIndexOf('/');
      String base = (indexOfBase > 0) ? this.mimeType.substring(0, indexOfBase) : this.mimeType;
      this.mimeType = base + '/' + ext;
    }
    return !fail;
  }

  public final String getMimeType() {
    return mimeType;
  }

  public final String getName() {
    return name;
  }

  public final long getSize() {
    return size;
  }

  public final Date getDate() {
    return date;
  }

  public Bitmap getThumbnail() {
    if (thumbnail == null) {
      // mediaId 0 means no media-store id is known, so no thumbnail is fetched and null is
      // returned.
      if (mediaId != 0) {
        if (mimeType.startsWith("image/")) {
          thumbnail = MediaStore.Images.Thumbnails.getThumbnail(
              resolver, mediaId, MediaStore.Images.Thumbnails.MICRO_KIND, null /* options */);
        } else if (mimeType.startsWith("video/")) {
          thumbnail = MediaStore.Video.Thumbnails.getThumbnail(
              resolver, mediaId, MediaStore.Images.Thumbnails.MICRO_KIND, null /* options */);
        }
      }
    }
    return thumbnail;
  }
}
