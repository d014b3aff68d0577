/*
 * Closes the settings screen when cancel is tapped; the result stays RESULT_CANCELED as set in
 * onCreate.
 */
package com.google.android.apps.uploader.clients;

import android.view.View;

final class CancelClickListener implements View.OnClickListener {

  private SettingsActivity activity;

  CancelClickListener(SettingsActivity activity) {
    this.activity = activity;
  }

  public final void onClick(View view) {
    activity.finish();
  }
}
