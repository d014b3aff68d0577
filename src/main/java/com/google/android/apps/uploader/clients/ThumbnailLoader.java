/*
 * Runs on the background thread started in onCreate. It builds the thumbnail off the UI thread,
 * then hands the bitmap to ThumbnailUpdater on the UI thread.
 */
package com.google.android.apps.uploader.clients;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.google.android.apps.uploader.R;

final class ThumbnailLoader implements Runnable {

  final SettingsActivity activity;

  ThumbnailLoader(SettingsActivity activity) {
    this.activity = activity;
  }

  public final void run() {
    Bitmap bitmap = activity.mediaSource.getThumbnail();
    ImageView thumbnail = (ImageView) activity.findViewById(R.id.thumbnail);
    activity.runOnUiThread(new ThumbnailUpdater(this, thumbnail, bitmap));
  }
}
