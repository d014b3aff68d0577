package com.google.android.apps.uploader;

import android.content.DialogInterface;

/**
 * The dialog's OK button runs the cleanup that the dialog explained.
 */
final class RetryDialogListener implements DialogInterface.OnClickListener {
  private ManagerActivity activity;

  RetryDialogListener(ManagerActivity managerActivity) {
    this.activity = managerActivity;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which) {
    this.activity.queue.removeFinished();
  }
}
