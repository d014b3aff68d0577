/*
 * Shows a short toast for a string resource; showToast posts it through runOnUiThread so it runs
 * on the UI thread.
 */
package com.google.android.apps.uploader.clients;

import android.widget.Toast;

final class ErrorToastRunnable implements Runnable {

  private SettingsActivity activity;
  private int messageId;

  ErrorToastRunnable(SettingsActivity activity, int messageId) {
    this.activity = activity;
    this.messageId = messageId;
  }

  public final void run() {
    Toast.makeText(activity, messageId, Toast.LENGTH_SHORT).show();
  }
}
