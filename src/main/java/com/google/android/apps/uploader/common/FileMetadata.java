/*
 * Gathers what an upload needs from a share intent. retrieveFileProperties reads the stream URI
 * and MIME type, then fills name and size either from the content provider or from a file
 * descriptor. toUploadInfo packs these, with a thumbnail made on first use, into an UploadInfo.
 * retrieveFileProperties must run first, because the thumbnail code branches on mimeType and opens
 * uri. The two static decoders shrink an image or a video frame so that its shorter side comes out
 * near the requested size.
 */
package com.google.android.apps.uploader.common;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

public class FileMetadata {
  /**
   * Target in pixels for the shorter side of the thumbnail; decodeThumbnail passes it to both
   * decoders.
   */
  private static final int THUMBNAIL_SIZE = 64;

  private String name;
  private long size;
  private Uri uri;
  private String mimeType;
  private Bitmap thumbnail;

  private final Context context;
  private final ContentResolver resolver;

  public FileMetadata(Context context) {
    this.context = context;
    this.resolver = context.getContentResolver();
  }

  public Uri getUri() {
    return uri;
  }

  public String getMimeType() {
    return mimeType;
  }

  public String getName() {
    return name;
  }

  public String getDefaultTitle() {
    if (name != null) {
      // Only a dot after the first character counts: "photo.jpg" gives "photo" and
      // "archive.tar.gz" gives "archive.tar", while ".nomedia" and "README" come back unchanged; a
      // null name returns null.
      int lastDot = name.lastIndexOf('.');
      if (lastDot > 0) {
        return name.substring(0, lastDot);
      }
    }
    return name;
  }

  public long getSize() {
    return size;
  }

  /**
   * Converts this object to an {@link UploadInfo} instance which can be injected into the queue.
   */
  public UploadInfo toUploadInfo(String uploaderType, String destination,
      Map<String, String> settings) {
    // The thumbnail is decoded once and kept in the field, so later calls reuse it.
    if (thumbnail == null) {
      thumbnail = decodeThumbnail();
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // With no thumbnail the UploadInfo gets an empty byte array rather than null; PNG is lossless,
    // so the quality argument 0 does not degrade the image.
    if (thumbnail != null) {
      thumbnail.compress(Bitmap.CompressFormat.PNG, 0, out);
    }
    return new UploadInfo(uri, mimeType, uploaderType, destination, name, size, out.toByteArray(),
        settings);
  }

  /**
   * @return {@code true} if all requisite information could be fetched, {@code false} otherwise.
   */
  public boolean retrieveFileProperties(Intent intent) {
    uri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
    mimeType = intent.getType();
    // Without both a stream URI and a type nothing else is read, and the caller gets false.
    if (uri == null || mimeType == null) {
      return false;
    }

    boolean errorWhileReading = false;
    // Only content and file schemes are read; any other scheme leaves name null and size 0 but
    // still reports success.
    if ("content".equals(uri.getScheme())) {
      Cursor cursor = resolver.query(uri,
          new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE },
          null /* selection */, null /* selectionArgs */, null /* sortOrder */);
      if (cursor != null) {
        int nameColumn = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
        int sizeColumn = cursor.getColumnIndex(OpenableColumns.SIZE);
        // An empty cursor or missing columns leave name and size unset without counting as an
        // error; only a null cursor does.
        if (cursor.moveToFirst()) {
          if (nameColumn > -1) {
            name = cursor.getString(nameColumn);
          }
          if (sizeColumn > -1) {
            size = cursor.getLong(sizeColumn);
          }
        }
        cursor.close();
      } else {
        errorWhileReading = true;
      }
    } else if ("file".equals(uri.getScheme())) {
      try {
        AssetFileDescriptor fd = resolver.openAssetFileDescriptor(uri, "r");
        name = uri.getLastPathSegment();
        size = fd.getLength();
        fd.close();
      } catch (IOException e) {
        Log.w("MediaUploader", "Failed to open/close file descriptor", e);
        errorWhileReading = true;
      }
    }

    return !errorWhileReading;
  }

  private Bitmap decodeThumbnail() {
    thumbnail = null;
    if (mimeType.startsWith("image/")) {
      thumbnail = decodeImageThumbnail(uri, THUMBNAIL_SIZE, context);
    } else if (mimeType.startsWith("video/")) {
      thumbnail = decodeVideoThumbnail(uri, THUMBNAIL_SIZE, context);
    }
    return thumbnail;
  }

  /**
   * @return a bitmap containing at least one side at {@code size} pixels or {@code null} on
   *     failure
   */
  public static Bitmap decodeImageThumbnail(Uri uri, int size, Context context) {
    InputStream imageStream = null;
    Bitmap thumbnail = null;
    try {
      imageStream = context.getContentResolver().openInputStream(uri);
      BitmapFactory.Options options = new BitmapFactory.Options();
      // The first pass reads only the dimensions and allocates no pixels.
      options.inJustDecodeBounds = true;
      BitmapFactory.decodeStream(imageStream, null, options);
      imageStream.close();
      // Example: a 3000x2000 image with size 64 gives 2000 / 64 = 31 as the sampling factor; an
      // image whose shorter side is below size gets 1, that is, full resolution.
      int scale = Math.min(options.outWidth, options.outHeight) / size;
      if (scale < 1) scale = 1;
      // The bounds pass consumed the stream, so it is opened again for the real decode.
      imageStream = context.getContentResolver().openInputStream(uri);
      options.inJustDecodeBounds = false;
      options.inSampleSize = scale;
      thumbnail = BitmapFactory.decodeStream(imageStream, null, options);
    } catch (IOException e) {
      Log.w("MediaUploader", e);
      return null;
    } finally {
      if (imageStream != null) {
        try {
          imageStream.close();
        } catch (IOException e) {
          Log.w("MediaUploader", e);
        }
      }
    }
    return thumbnail;
  }

  /**
   * @return a bitmap containing at least one side at {@code size} pixels or {@code null} on
   *     failure
   */
  public static Bitmap decodeVideoThumbnail(Uri uri, int size, Context context) {
    Bitmap thumbnail = null;
    MediaMetadataRetriever mmr = new MediaMetadataRetriever();
    try {
      mmr.setDataSource(context, uri);
      thumbnail = mmr.getFrameAtTime();
      // The frame is scaled so that its shorter side equals size, with integer division keeping
      // the aspect ratio: 720x1280 becomes 64x113 and 1920x1080 becomes 113x64, and a square frame
      // takes the else branch.
      int width = thumbnail.getWidth();
      int height = thumbnail.getHeight();
      if (width < height) {
        height = height * size / width;
        width = size;
      } else {
        width = width * size / height;
        height = size;
      }
      thumbnail = Bitmap.createScaledBitmap(thumbnail, width, height, false);
    } catch (IllegalArgumentException e) {
      Log.w("MediaUploader", e);
    } catch (RuntimeException e) {
      Log.w("MediaUploader", e);
    } finally {
      // release runs on every path so that the retriever's resources are freed.
      try {
        mmr.release();
      } catch (java.io.IOException e) {
        Log.w("MediaUploader", e);
      } catch (RuntimeException e) {
        Log.w("MediaUploader", e);
      }
    }
    return thumbnail;
  }
}
