package com.google.android.apps.uploader.clients.picasa;

import android.database.Cursor;
import android.view.View;
import android.widget.AdapterView;

/**
 * Records the album chosen in the settings spinner as PicasaSettingsActivity.selectedAlbumId.
 * onUploadComplete saves that id, and selectAlbum reuses it.
 */
final class AlbumSelectedListener implements AdapterView.OnItemSelectedListener {
    private PicasaSettingsActivity activity;

    AlbumSelectedListener(PicasaSettingsActivity activity) {
        this.activity = activity;
    }
    @Override
    public final void onItemSelected(AdapterView parent, View view, int position, long id) {
        Cursor item = (Cursor) activity.albumSpinner.getItemAtPosition(position);
        // The id is read from the spinner's own cursor row, so it always belongs to the rows on
        // screen. onNothingSelected keeps the previous id.
        activity.selectedAlbumId = item.getString(item.getColumnIndex("_id"));
    }
    @Override
    public final void onNothingSelected(AdapterView adapterView) {
    }
}
