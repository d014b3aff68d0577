/*
 * Adapts an upload's InputStream to DataSource, reporting the item's total size as the length and
 * returning the same stream on each open.
 */
package com.google.android.apps.uploader;

import java.io.IOException;
import java.io.InputStream;

import unnamed.DataSource;

final class UploadStreamWrapper implements DataSource {
  private InputStream stream;
  private UploadItem item;

  UploadStreamWrapper(Uploader2 uploader, UploadItem item, InputStream stream) {
    this.item = item;
    this.stream = stream;
  }

  @Override
  public int getLength() {
    // The long total is cast to int; a total of zero or less falls back to stream.available(), and
    // an IOException there leaves the non-positive value.
    int length = (int) item.getBytesTotal();
    if (length <= 0) {
      try {
        length = stream.available();
      } catch (IOException e) {}
    }
    return length;
  }

  @Override
  public InputStream openStream() {
    return stream;
  }

  @Override
  public void close() {
    try {
      stream.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }
}
