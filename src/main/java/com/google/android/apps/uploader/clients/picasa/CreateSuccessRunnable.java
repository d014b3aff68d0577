package com.google.android.apps.uploader.clients.picasa;

import android.app.Activity;
import android.content.Intent;

/**
 * Posted after a successful creation. It caches the new album in AlbumProvider, then returns its
 * _id with RESULT_OK so PicasaSettingsActivity.onActivityResult can select it.
 */
final class CreateSuccessRunnable implements Runnable {
    private NewAlbumActivity activity;

    CreateSuccessRunnable(NewAlbumActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.showProgress(false);
        // Store album data in content provider.
        activity.getContentResolver().insert(AlbumProvider.albumsUri,
                activity.createdAlbum.toContentValues());
        Intent intent = new Intent();
        intent.putExtra("_id", activity.createdAlbum.getId());
        activity.setResult(Activity.RESULT_OK, intent);
        activity.finish();
    }
}
