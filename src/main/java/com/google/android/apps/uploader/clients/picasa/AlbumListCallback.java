/*
 * Turns the result of an album fetch into rows in AlbumProvider for PicasaSettingsActivity. A
 * successful list is converted to ContentValues and bulk-inserted, and then the activity's spinner
 * is refreshed from the provider. A failure is logged, and only a retryable one is shown to the
 * user.
 */
package com.google.android.apps.uploader.clients.picasa;

import android.content.ContentValues;
import android.util.Log;
import android.widget.Toast;

import com.google.android.apps.uploader.R;
import com.google.android.apps.uploader.UploadException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Handles response to album fetch request, specifically filling in local
 * album database.
 */
final class AlbumListCallback implements AlbumCallback {
    private PicasaSettingsActivity activity;

    AlbumListCallback(PicasaSettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onFailure(UploadException error) {
        Log.d("MediaUploader", "Album fetch failed.", error);
        // A retryable error gets an auth-failure toast and closes the settings screen. Any other
        // error is only logged, and the albums already cached stay in the spinner.
        if (error.isRetryable()) {
            Toast.makeText(this.activity, R.string.toast_failed_auth, Toast.LENGTH_SHORT).show();
            this.activity.finish();
        }
    }

    @Override
    public final void onSuccess(List accountInfo) {
        // A null list skips both the write and the refresh. An empty list still reaches
        // bulkInsert, which returns 0 and leaves the table unchanged.
        if (accountInfo != null) {
            ArrayList values = new ArrayList();
            Iterator iterator = accountInfo.iterator();
            while (iterator.hasNext()) {
                AccountInfo info =
                    (AccountInfo) iterator.next();
                values.add(info.toContentValues());
            }
            // bulkInsert deletes this account's rows before it inserts the new ones, so the logged
            // number counts only the rows inserted now, not the table's total.
            Log.d("MediaUploader", "Albums returned. Updated " +
                    activity.getContentResolver().bulkInsert(AlbumProvider.albumsUri,
                            ((ContentValues[]) values.toArray(
                            new ContentValues[values.size()]))) +
                    " in album database.");
            // Might have been closed while waiting for authtoken or album fetch.
            if (!activity.albumCursor.isClosed()) {
                this.activity.refreshAlbums();
            }

        }

    }
}
