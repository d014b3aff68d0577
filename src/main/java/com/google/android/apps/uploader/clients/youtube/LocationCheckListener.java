/*
 * Saves the location checkbox state to preferences under "last_location" on every change, so the
 * settings screen can restore it next time.
 */
package com.google.android.apps.uploader.clients.youtube;

import android.content.SharedPreferences;
import android.widget.CompoundButton;

final class LocationCheckListener implements CompoundButton.OnCheckedChangeListener {

    private YouTubeSettingsActivity activity;
    private SharedPreferences preferences;

    LocationCheckListener(YouTubeSettingsActivity activity, SharedPreferences preferences) {
        this.activity = activity;
        this.preferences = preferences;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean checked) {
        SharedPreferences.Editor editor = preferences.edit();
        // Reads the box itself rather than the callback argument; both hold the new state here.
        editor.putBoolean("last_location", activity.locationCheckBox.isChecked());
        editor.commit();
    }
}
