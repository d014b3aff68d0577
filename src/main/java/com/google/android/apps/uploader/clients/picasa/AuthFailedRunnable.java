package com.google.android.apps.uploader.clients.picasa;

import android.widget.Toast;

import com.google.android.apps.uploader.R;

/**
 * Posted by CreateAlbumCallback on a retryable failure. It hides the progress dialog, shows an
 * auth-failure toast and closes NewAlbumActivity without setting a result.
 */
final class AuthFailedRunnable implements Runnable {
    private NewAlbumActivity activity;

    AuthFailedRunnable(NewAlbumActivity activity) {
        this.activity = activity;
    }
    @Override
    public final void run() {
        activity.showProgress(false);
        Toast.makeText(activity, R.string.toast_failed_auth, Toast.LENGTH_SHORT).show();
        activity.finish();
    }
}
