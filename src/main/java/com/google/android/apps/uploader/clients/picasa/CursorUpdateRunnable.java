package com.google.android.apps.uploader.clients.picasa;

/**
 * Runs on the UI thread. changeCursor closes the adapter's previous cursor. The saved album is
 * then reselected, because row positions can shift after a refresh.
 */
final class CursorUpdateRunnable implements Runnable {
    private PicasaSettingsActivity activity;

    CursorUpdateRunnable(PicasaSettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        if (activity.albumAdapter != null && !activity.albumCursor.isClosed()) {
            activity.albumAdapter.changeCursor(activity.albumCursor);
        }
        if (activity.albumSpinner != null) {
            activity.selectAccount(activity.selectedAlbumId);
        }
    }
}
