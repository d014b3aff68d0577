/*
 * Pushes activity.progress to the progress bar and the status label, so a value of 42 reads "42%".
 */
package com.google.android.apps.uploader;

final class ProgressUpdater implements Runnable {

  private ManagerActivity activity;

  ProgressUpdater(ManagerActivity activity) {
    this.activity = activity;
  }

  public final void run() {
    // Either view may still be null, so each one is checked on its own.
    if (activity.progressBar != null) {
      activity.progressBar.setProgress(activity.progress);
    }
    if (activity.statusView != null) {
      activity.statusView.setText(activity.progress + "%");
    }
  }
}
