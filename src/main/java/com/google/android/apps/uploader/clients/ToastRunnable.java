/*
 * Shows a short toast for a file problem found by validateFile, which posts it with runOnUiThread
 * because it also runs on UploadTask's thread.
 */
package com.google.android.apps.uploader.clients;

import android.widget.Toast;

final class ToastRunnable implements Runnable {

  private SettingsActivity activity;
  private int messageId;

  ToastRunnable(SettingsActivity activity, int messageId) {
    this.activity = activity;
    this.messageId = messageId;
  }

  public final void run() {
    Toast.makeText(activity,
        messageId,
        Toast.LENGTH_SHORT).show();
  }
}
