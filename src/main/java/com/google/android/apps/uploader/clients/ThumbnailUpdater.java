package com.google.android.apps.uploader.clients;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.google.android.apps.uploader.R;

final class ThumbnailUpdater implements Runnable {

  private ImageView thumbnail;
  private Bitmap bm;
  private ThumbnailLoader loader;

  ThumbnailUpdater(ThumbnailLoader loader, ImageView thumbnail, Bitmap bm) {
    this.loader = loader;
    this.thumbnail = thumbnail;
    this.bm = bm;
  }

  /**
   * Runs on the UI thread; the image shows only the first file, and a multi-file share gets a
   * different border.
   */
  public final void run() {
    thumbnail.setImageBitmap(bm);
    thumbnail.setBackgroundResource(
        (loader.activity.uploadCount > 1) ? R.drawable.multi_border
            : R.drawable.thumbnail_border);
  }
}
