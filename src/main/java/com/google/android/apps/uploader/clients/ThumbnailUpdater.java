/*
 * Applies a loaded thumbnail on the UI thread and picks its border from the number of shared
 * files.
 */
package com.google.android.apps.uploader.clients;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.google.android.apps.uploader.R;

final class ThumbnailUpdater implements Runnable {

  private ImageView thumbnail;
  private Bitmap bitmap;
  private ThumbnailLoader loader;

  ThumbnailUpdater(ThumbnailLoader loader, ImageView thumbnail, Bitmap bitmap) {
    this.loader = loader;
    this.thumbnail = thumbnail;
    this.bitmap = bitmap;
  }

  public final void run() {
    thumbnail.setImageBitmap(bitmap);
    // A share of more than one file (uploadCount above 1) gets the multi border; a single file
    // gets the plain thumbnail border.
    thumbnail.setBackgroundResource(
        (loader.activity.uploadCount > 1) ? R.drawable.multi_border
            : R.drawable.thumbnail_border);
  }
}
