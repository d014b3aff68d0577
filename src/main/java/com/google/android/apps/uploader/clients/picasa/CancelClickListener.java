package com.google.android.apps.uploader.clients.picasa;

import android.view.View;

/**
 * On hitting cancel, just quit without calling the callback.
 */
final class CancelClickListener implements View.OnClickListener {
    private NewAlbumActivity activity;

    CancelClickListener(NewAlbumActivity activity) {
        this.activity = activity;
    }
    @Override
    public final void onClick(View view) {
        // Finishing without setResult gives the caller RESULT_CANCELED, which onActivityResult
        // ignores.
        activity.finish();
    }
}
