package com.google.android.apps.uploader;

import android.content.DialogInterface;

/**
 * Any button on the dialog retries the queue, because the button index is ignored.
 */
final class RetryDialogListener implements DialogInterface.OnClickListener {
  private ManagerActivity activity;

  RetryDialogListener(ManagerActivity managerActivity) {
    this.activity = managerActivity;
  }

  @Override
  public final void onClick(DialogInterface dialog, int i) {
    this.activity.queue.retry();
  }
}
