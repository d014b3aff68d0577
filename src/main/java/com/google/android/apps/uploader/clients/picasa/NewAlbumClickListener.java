package com.google.android.apps.uploader.clients.picasa;

import android.content.Intent;
import android.view.View;

/**
 * Starts NewAlbumActivity for the current account. NewAlbumActivity finishes at once if the
 * account or the token extra is empty.
 */
final class NewAlbumClickListener implements View.OnClickListener {
    private PicasaSettingsActivity activity;

    NewAlbumClickListener(PicasaSettingsActivity activity) {
        this.activity = activity;
    }
    @Override
    public final void onClick(View view) {
        String acctName = this.activity.getAccountName();
        String authToken = this.activity.getAuthToken();
        Intent intent = new Intent(this.activity, NewAlbumActivity.class);
        intent.putExtra("account", acctName);
        intent.putExtra("auth_token", authToken);
        // onActivityResult in PicasaSettingsActivity acts only on request code 99 together with
        // RESULT_OK.
        this.activity.startActivityForResult(intent, 99);
    }
}
