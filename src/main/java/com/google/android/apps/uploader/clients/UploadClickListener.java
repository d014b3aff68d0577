/*
 * Starts an upload when the button is tapped. It shows a modal progress dialog naming the target
 * and account, then runs UploadTask on a new thread.
 */
package com.google.android.apps.uploader.clients;

import android.app.ProgressDialog;
import android.text.TextUtils;
import android.view.View;

import com.google.android.apps.uploader.R;

final class UploadClickListener implements View.OnClickListener {

  private SettingsActivity activity;

  UploadClickListener(SettingsActivity activity) {
    this.activity = activity;
  }

  @Override public final void onClick(View view) {
    activity.progressDialog = new ProgressDialog(activity);
    // The dialog cannot be dismissed by the user; UploadTask dismisses it when it is done.
    activity.progressDialog.setCancelable(false);
    String message = activity.getString(R.string.uploading_to,
        activity.getString(activity.getResourceId(SettingsActivity.TITLE)));
    // The account part of the message is added only once an account name is set.
    if (!TextUtils.isEmpty(activity.accountName)) {
      message += activity.getString(R.string.uploading_for, activity.accountName);
    }
    activity.progressDialog.setMessage(message);
    activity.progressDialog.show();

    new Thread(new UploadTask(activity)).start();
  }
}
