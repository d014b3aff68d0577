/*
 * Handles the account list returned by getAccounts. With no accounts it starts the add-account
 * flow. Otherwise it fills the account spinner and preselects a preferred or last used account
 * when one matches. It then requests a token for the selection if the spinner is hidden. Cancel or
 * error closes the activity.
 */
package com.google.android.apps.uploader.clients;

import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ArrayAdapter;

import com.google.android.apps.uploader.AuthCallback;
import com.google.android.apps.uploader.R;

final class GetAccountsCallback implements AuthCallback {

  private SettingsActivity activity;

  GetAccountsCallback(SettingsActivity activity) {
    this.activity = activity;
  }

  @Override
  public final void onCancelled() {
    activity.finish();
  }

  @Override
  public final void onError(Exception ex) {
    Log.w("MediaUploader", "Failed to get accounts", ex);
    activity.showToast(R.string.account_error);
    activity.finish();
  }

  @Override
  public final void onSuccess(Object result) {
    String[] accounts = (String[]) result;
    if (accounts == null || accounts.length == 0) {
      // A null or empty list hands off to addAccountCallback, which later fills the spinner with
      // the added account.
      activity.accountClient.addAccount(activity, activity.addAccountCallback);
    } else {
      int position = -1;
      Intent intent = activity.getIntent();
      if (intent != null) {
        // An account named by the starting intent wins; the saved last_account preference is used
        // only when that extra is null or empty.
        String account = intent.getStringExtra("com.google.android.apps.uploader.extra.preferredAccount");
        if (TextUtils.isEmpty(account)) {
          SharedPreferences prefs = activity.getPreferences(SettingsActivity.MODE_PRIVATE);
          account = prefs.getString("last_account", null);
        }

        // Do our best to restore the previously selected account.
        for (int idx = 0; idx < accounts.length; idx++) {
          String thisAccount = accounts[idx];
          // Calling equals on the list entry keeps a null account from throwing; with no match
          // position stays -1 and the spinner keeps its default selection.
          if (thisAccount.equals(account)) {
            position = idx;
            break;
          }
        }
      }

      // Update spinner with found set of accounts.
      ArrayAdapter<String> adapter = new ArrayAdapter<String>(
          activity, android.R.layout.simple_spinner_item, accounts);
      adapter.setDropDownViewResource(
          android.R.layout.simple_spinner_dropdown_item);
      activity.accountSpinner.setAdapter(adapter);
      if (position >= 0) {
        activity.accountSpinner.setSelection(position);
      }

      // If the spinner is not shown, its current selection is passed straight to selectAccount so
      // a token is still requested.
      if (!activity.accountSpinner.isShown()) {
        activity.selectAccount(accounts[activity.accountSpinner.getSelectedItemPosition()]);
      }
    }
  }
}
