/*
 * Saves the public/private choice under "last_public" whenever the public button changes, then
 * refreshes the status line.
 */
package com.google.android.apps.uploader.clients.youtube;

import android.content.SharedPreferences;
import android.widget.CompoundButton;

final class PublicCheckListener implements CompoundButton.OnCheckedChangeListener {

    private YouTubeSettingsActivity activity;
    private SharedPreferences preferences;

    PublicCheckListener(YouTubeSettingsActivity activity, SharedPreferences preferences) {
        this.activity = activity;
        this.preferences = preferences;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean checked) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("last_public", checked);
        editor.commit();
        // Refreshing after the commit keeps the header text in step with the new access choice.
        activity.updateStatus();
    }
}
