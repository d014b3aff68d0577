/*
 * Lists the states an upload moves through and maps each one to a display label. Ordinals are
 * stored in the database and set getNextUpload's priority, so the declaration order matters.
 */
package com.google.android.apps.uploader;

public enum UploadState {
  NEW,
  UPLOADING,
  WAITING_TO_RETRY,
  QUEUED,
  WAITING_FOR_WIFI,
  COMPLETED,
  FAILED;

  /**
   * Returns the string resource id of the label for this state.
   */
  public final int getStateLabel() {
    switch (this) {
      case UPLOADING:
        return R.string.state_uploading;
      case WAITING_FOR_WIFI:
        return R.string.state_waiting_wifi;
      case WAITING_TO_RETRY:
        return R.string.state_waiting_retry;
      case FAILED:
        return R.string.state_failed;
      case COMPLETED:
        return R.string.state_completed;
    }
    // NEW and QUEUED both fall through to the queued label.
    return R.string.state_queued;
  }
}
