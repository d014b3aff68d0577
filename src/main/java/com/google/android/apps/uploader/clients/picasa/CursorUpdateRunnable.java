package com.google.android.apps.uploader.clients.picasa;

import android.database.Cursor;

/**
 * Runs on the UI thread to swap a freshly queried cursor into the settings spinner. It then
 * reselects the album saved in selectedAlbumId.
 */
final class CursorUpdateRunnable implements Runnable {
    private PicasaSettingsActivity activity;
    private Cursor cursor;

    CursorUpdateRunnable(PicasaSettingsActivity activity, Cursor cursor) {
        this.activity = activity;
        this.cursor = cursor;
    }

    @Override
    public final void run() {
        // SimpleCursorAdapter.changeCursor closes the previous cursor. A cursor already closed,
        // for example by onDestroy, is never attached.
        if (activity.albumAdapter != null && !cursor.isClosed()) {
            activity.albumAdapter.changeCursor(cursor);
        }
        if (activity.albumSpinner != null) {
            activity.selectAlbum(activity.selectedAlbumId);
        }
    }
}
