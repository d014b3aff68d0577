/*
 * Receives the auth token requested by selectAccount. Failures close the activity, while success
 * stores the token and remembers the account.
 */
package com.google.android.apps.uploader.clients;

import android.util.Log;

import com.google.android.apps.uploader.AuthCallback;
import com.google.android.apps.uploader.R;

final class AuthTokenCallback implements AuthCallback {

  private SettingsActivity activity;

  AuthTokenCallback(SettingsActivity activity) {
    this.activity = activity;
  }

  @Override public final void onCancelled() {
    activity.finish();
  }

  @Override public final void onError(Exception ex) {
    Log.w("MediaUploader", "Failed to get authToken", ex);
    activity.showToast(R.string.account_error);
    activity.finish();
  }

  @Override public final void onSuccess(Object result) {
    String token = (String) result;
    // UploadTask refuses to upload until authToken is non-null, so this is what makes uploading
    // possible.
    activity.authToken = token;

    Log.d("MediaUploader", "Account changed to " + activity.accountName);
    // selectAccount set accountName before it asked for the token, so that is the name saved as
    // last_account.
    activity.saveLastAccount();
  }
}
