/*
 * Builds the Picasa upload settings screen, with an album spinner backed by AlbumProvider and a
 * caption field. When an account is saved, it shows cached albums at once, fetches the list from
 * the server, and refreshes again after AlbumListCallback has written the result. selectedAlbumId
 * is shared by the spinner listener, the refresh runnable, onActivityResult and onUploadComplete.
 * The upload URL, the multipart description and the folder label are all taken from the selected
 * album and the caption.
 */
package com.google.android.apps.uploader.clients.picasa;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.apps.uploader.R;
import com.google.android.apps.uploader.UploadFileInfo;
import com.google.android.apps.uploader.UploaderApplication;
import com.google.android.apps.uploader.clients.SettingsActivity;

/**
 * Upload settings screen for Picasa: album selection and caption.
 */
public class PicasaSettingsActivity extends SettingsActivity {
    SimpleCursorAdapter albumAdapter;
    /**
     * This always holds the latest query's cursor. AlbumListCallback checks it before refreshing,
     * and onDestroy closes it.
     */
    Cursor albumCursor;

    Spinner albumSpinner;
    String selectedAlbumId;

    private EditText captionField;
    private UploaderApplication application;
    /**
     * The method scans the spinner's rows in order and selects the first one whose _id equals id.
     * A null id, or an id with no matching row, selects position 0 instead.
     */
    void selectAlbum(String id) {
        if (id != null) {
            int count = albumSpinner.getCount();
            for (int entry = 0; entry < count; entry++) {
                Cursor item = (Cursor) albumSpinner.getItemAtPosition(entry);
                if (id.equals(item.getString(item.getColumnIndex("_id")))) {
                    albumSpinner.setSelection(entry);
                    return;
                }
            }
        }
        // Select drop box by default.
        albumSpinner.setSelection(0);
    }

    final void refreshAlbums() {
        // This returns the account's own albums plus the seeded row with _id "0", which has no
        // account. For a null account name, String.valueOf gives the text "null", so only the
        // seeded row would match.
        String whereClause = "account=? OR _id=\"0\"";
        Cursor cursor = getContentResolver().query(
                AlbumProvider.albumsUri, null, whereClause,
                new String[]{String.valueOf(getAccountName())}, null);
        albumCursor = cursor;
        // The adapter swap and reselection go through runOnUiThread, because refreshAlbums is also
        // called from AlbumListCallback. Each swap takes its own query's cursor, so a later
        // refresh's swap closes it.
        runOnUiThread(new CursorUpdateRunnable(this, cursor));
    }

    @Override
    public final int getResourceId(int id) {
        // Id 1 and any id not listed return -1, so the caller gets no resource for them.
        switch (id) {
            case TITLE:
                return R.string.picasa_app_name;
            case 1:
                break;
            case MAX_SIZE:
                return R.integer.picasa_max_file_size;
            case MAX_SIZE_MSG:
                return R.string.picasa_toast_file_too_large;
            case TOAST_UPLOAD_QUEUED:
                return R.string.picasa_confirmation_single;
            case TOAST_BULK_UPLOAD_QUEUED:
                return R.string.picasa_confirmation_multiple;
            case DIALOG_FIRST_LIMIT:
                return R.string.picasa_explanation_limit;
        }
        return -1;
    }

    @Override
    protected final View createContentView() {
        View contentView = getLayoutInflater().inflate(R.layout.picasa_settings_activity, null);
        TextView finishLine = (TextView) contentView.findViewById(R.id.header_line_1);
        // With 3 uploads, the multiple-title format string is filled with 3. With 1 or 0 uploads,
        // the single title is shown.
        if (getUploadCount() > 1) {
            finishLine.setText(String.format(
                    getString(R.string.picasa_title_for_multiple), getUploadCount()));
        } else {
            finishLine.setText(R.string.picasa_title_for_single);
        }
        captionField = (EditText) contentView.findViewById(R.id.picasa_caption_edit);
        albumSpinner = (Spinner) contentView.findViewById(R.id.picasa_albums);

        ImageButton addAlbumButton = (ImageButton) contentView.findViewById(R.id.picasa_new_album);
        addAlbumButton.setOnClickListener(new NewAlbumClickListener(this));
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        // The saved album id is applied later, when CursorUpdateRunnable calls selectAlbum.
        selectedAlbumId = settings.getString("last_album", null);

        // albumCursor can still be null here. The adapter starts empty until CursorUpdateRunnable
        // swaps in a real cursor.
        albumAdapter = new SimpleCursorAdapter(this,
                android.R.layout.simple_spinner_item, albumCursor,
                new String[]{"title"},
                new int[]{android.R.id.text1});
        albumAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        albumSpinner.setAdapter(albumAdapter);
        albumSpinner.setOnItemSelectedListener(new AlbumSelectedListener(this));
        return contentView;
    }

    @Override
    protected final String getMediaDescription(UploadFileInfo file) {
        // Only the caption comes from this screen. The file name and MIME type come from each
        // UploadFileInfo, and buildAlbumBody strips "]]>" from both text fields.
        return CreateAlbumCallback.buildAlbumBody(file.getName(),
                captionField.getText().toString(), file.getMimeType());
    }

    @Override
    protected final String getUploadUrl() {
        // The URL falls back to the seeded drop-box id when the spinner is disabled or has no
        // selection. Id "0" is then sent as "default", so selecting album "12345" gives
        // .../albumid/12345, while the drop box gives .../albumid/default.
        String albumId = "0";
        if (albumSpinner.isEnabled()) {
            Cursor item = (Cursor) albumSpinner.getSelectedItem();
            if (item != null) {
                albumId = item.getString(item.getColumnIndex("_id"));
            }
        }
        if ("0".equals(albumId)) {
            albumId = "default";
        }
        return "https://picasaweb.google.com/data/feed/tiny/user/default/albumid/" + albumId;
    }

    @Override
    protected final String getClientId() {
        return "lh2";
    }

    @Override
    protected final String getFolder() {
        String title = getString(R.string.picasa_app_name);
        String caption = captionField.getText().toString();
        // An empty caption gives just the app name. Otherwise the app name and the caption are
        // combined through the destination_format string.
        if (!TextUtils.isEmpty(caption)) {
            title = String.format(getString(R.string.destination_format), title, caption);
        }
        return title;
    }

    @Override
    protected final void onUploadComplete() {
        // The saved value is read back in createContentView under the same "last_album" key, so
        // the next visit preselects this album. A null id is stored as null and later falls back
        // to position 0.
        getPreferences(MODE_PRIVATE).edit().putString("last_album", selectedAlbumId).commit();
    }

    @Override
    protected final void saveLastAccount() {
        super.saveLastAccount();
        // The cached albums are shown before the network fetch, so the spinner is filled even if
        // the fetch fails. AlbumListCallback then rewrites this account's rows and calls
        // refreshAlbums again.
        refreshAlbums();
        Log.d("MediaUploader", "Getting album list.");
        PicasaClient picasaClient = new PicasaClient(this);
        // The application field is set in onCreate, so this depends on onCreate having run before
        // any account is saved.
        picasaClient.fetchAlbums(getAccountName(),
                application.getSession("lh2"), new AlbumListCallback(this));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if (requestCode == 99 && resultCode == RESULT_OK) {
            // The returned _id is already in AlbumProvider because CreateSuccessRunnable inserted
            // it. If the spinner's cursor has not been refreshed yet, selectAlbum falls back to
            // position 0.
            selectAlbum(intent.getStringExtra("_id"));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        application = (UploaderApplication) getApplication();
        // The application is stored before anything else, because saveLastAccount later uses it to
        // get the "lh2" session.
        application.initMasf();
    }

    @Override
    protected void onDestroy() {
        if (albumCursor != null) {
            // Only the latest cursor is closed here. Earlier ones were closed when changeCursor
            // swapped them out, and AlbumListCallback skips refreshing once this one is closed.
            albumCursor.close();
        }
        super.onDestroy();
    }
}
