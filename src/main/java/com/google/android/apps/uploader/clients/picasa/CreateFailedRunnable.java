package com.google.android.apps.uploader.clients.picasa;

import android.widget.Toast;

import com.google.android.apps.uploader.R;

/**
 * Posted when album creation fails with a non-retryable error or returns no entry. It hides
 * progress and shows a toast but keeps the dialog open for another attempt.
 */
final class CreateFailedRunnable implements Runnable {
    private NewAlbumActivity activity;

    CreateFailedRunnable(NewAlbumActivity activity) {
        this.activity = activity;
    }
    @Override
    public final void run() {
        activity.showProgress(false);
        Toast.makeText(activity, R.string.creating_failed, Toast.LENGTH_SHORT).show();
    }
}
