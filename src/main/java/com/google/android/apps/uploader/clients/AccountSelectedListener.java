/*
 * Passes the account the user picks in the spinner to selectAccount, which then requests its
 * token.
 */
package com.google.android.apps.uploader.clients;

import android.view.View;
import android.widget.AdapterView;

final class AccountSelectedListener implements AdapterView.OnItemSelectedListener {

  private SettingsActivity activity;

  AccountSelectedListener(SettingsActivity activity) {
    this.activity = activity;
  }

  public final void onItemSelected(AdapterView<?> parent, View view, int position,
      long id) {
    // The chosen item is cast to String, so the spinner's adapter must hold account name strings.
    activity.selectAccount((String) activity.accountSpinner.getItemAtPosition(position));
  }

  public final void onNothingSelected(AdapterView<?> parent) {
  }
}
