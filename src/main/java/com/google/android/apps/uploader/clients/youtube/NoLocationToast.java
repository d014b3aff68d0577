/*
 * Shows a short toast saying no location was found; as a Runnable it can be posted to the UI
 * thread.
 */
package com.google.android.apps.uploader.clients.youtube;

import android.widget.Toast;

import com.google.android.apps.uploader.R;

final class NoLocationToast implements Runnable {

    private YouTubeSettingsActivity activity;

    NoLocationToast(YouTubeSettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        Toast.makeText(activity, R.string.yt_no_location, Toast.LENGTH_SHORT).show();
    }
}
