/*
 * Handles the result of the add-account flow. Cancel or error closes the activity, with error also
 * showing a toast. Success puts the new account alone into the account spinner.
 */
package com.google.android.apps.uploader.clients;

import android.util.Log;
import android.widget.ArrayAdapter;

import com.google.android.apps.uploader.AuthCallback;
import com.google.android.apps.uploader.R;

final class AddAccountCallback implements AuthCallback {

  private SettingsActivity activity;

  AddAccountCallback(SettingsActivity activity) {
    this.activity = activity;
  }

  @Override public final void onCancelled() {
    // No account was added, so there is nothing to upload with and the activity closes.
    activity.finish();
  }

  @Override public final void onError(Exception ex) {
    Log.w("MediaUploader", "Failed to add account", ex);
    activity.showToast(R.string.account_error);
    activity.finish();
  }

  @Override public final void onSuccess(Object result) {
    String account = (String) result;
    String[] accounts = { account };
    int position = -1;

    ArrayAdapter<String> adapter = new ArrayAdapter<String>(
        activity, android.R.layout.simple_spinner_item, accounts);
    adapter.setDropDownViewResource(
        android.R.layout.simple_spinner_dropdown_item);
    activity.accountSpinner.setAdapter(adapter);
    if (position >= 0) {
      activity.accountSpinner.setSelection(position);
    }

    // If the spinner is not shown, its selected entry goes straight to selectAccount, so a token
    // is still requested.
    if (!activity.accountSpinner.isShown()) {
      activity.selectAccount(accounts[activity.accountSpinner.getSelectedItemPosition()]);
    }
  }
}
