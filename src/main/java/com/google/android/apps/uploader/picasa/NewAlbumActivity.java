/*
 * Form that creates a new album from a title and a public or unlisted choice through the upload
 * connector, stores it in the album provider, and returns its id to the caller. onCreate restores
 * the last access choice. createAlbum reads and saves that choice, rejects blank titles, shows a
 * spinner that cannot be cancelled and starts the request. The connector's callbacks post one of
 * three Runnables to callbackHandler, which is created with the activity on the main thread. As a
 * result, createSucceeded, createFailed and problemWithAccount run there. newAlbum carries the
 * result from the callback to createSucceeded.
 */
package com.google.android.apps.uploader.picasa;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.provider.BaseColumns;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.google.android.apps.uploader.Album;
import com.google.android.apps.uploader.R;
import com.google.android.apps.uploader.UploaderApplication;
import com.google.android.apps.uploader.common.network.ApplicationException;
import com.google.android.apps.uploader.picasa.network.PicasaConnector;

import java.util.List;

public class NewAlbumActivity extends Activity {
    /**
     * Access values sent to the connector: public when that radio button is checked, unlisted
     * otherwise.
     */
    private static final String PUBLIC = "public";
    private static final String UNLISTED = "unlisted";

    private ProgressDialog progressSpinner;

    final Handler callbackHandler = new Handler();

    private String title;
    private String access;
    private int albumAccessId;
    /**
     * Set by the connector callback just before createAlbumSuccess is posted, then read by
     * createSucceeded.
     */
    private Album newAlbum = null;

    final Runnable createAlbumSuccess = new Runnable() {
        @Override
        public void run() {
            createSucceeded();
        }
    };

    final Runnable createAlbumFail = new Runnable() {
        @Override
        public void run() {
            createFailed();
        }
    };

    final Runnable problemWithAccountFail = new Runnable() {
        @Override
        public void run() {
            problemWithAccount();
        }
    };

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        Log.d("MediaUploader", "Created NewAlbumActivity");

        setContentView(R.layout.new_album_activity);
        SharedPreferences settings = getSharedPreferences(PicasaConfig.PREFS_NAME, MODE_PRIVATE);
        // Restore the last chosen access rule, defaulting to public.
        albumAccessId = settings.getInt(
                PicasaConfig.STATE_LAST_ALBUM_ACCESS, R.id.accessPublic);

        // The stored value is a radio button view id, so it can be checked directly; the default
        // selects the public button.
        RadioGroup accessGroup = (RadioGroup) findViewById(R.id.access);
        accessGroup.check(albumAccessId);
        Button createButton = (Button) findViewById(R.id.createButton);
        createButton.setOnClickListener(createListener);
        Button cancelButton = (Button) findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(cancelListener);
    }

    private void createAlbum() {
        Log.d("MediaUploader", "Called create album");
        // Get state from input form.
        albumAccessId = ((RadioGroup) findViewById(R.id.access)).getCheckedRadioButtonId();

        // Any other checked id, including -1 when no button is checked, maps to unlisted.
        if (albumAccessId == R.id.accessPublic) {
            access = PUBLIC;
        } else {
            access = UNLISTED;
        }

        SharedPreferences prefs =
                getSharedPreferences(PicasaConfig.PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // The access choice is saved before the title is validated, so it persists even when the
        // title is rejected.
        editor.putInt(PicasaConfig.STATE_LAST_ALBUM_ACCESS, albumAccessId);
        editor.commit();

        title = ((EditText) findViewById(R.id.albumTitle)).getText().toString();
        // Whitespace-only titles are rejected with no network call; a valid title is sent
        // untrimmed.
        if (title.trim().equals("")) {
            showBadAlbumTitleMessage();
        } else {
            showProgressDialog(true);
            // The connector is looked up by its string key and cast, so the registered connector
            // must be a PicasaConnector.
            PicasaConnector picasa = (PicasaConnector) UploaderApplication
                    .getInstance().getUploadConnector("com.google.android.apps.uploader.picasa");
            picasa.createAlbum(title, access, new PicasaConnector.OnAlbumChangeListener() {
                @Override
                public void albumsChanged(List<Album> response) {
                    Log.d("MediaUploader", "Got create album response: " + response);
                    // A null or empty reply counts as failure; when there are several albums, only
                    // the first is used.
                    if (response == null || response.size() <= 0) {
                        callbackHandler.post(createAlbumFail);
                    } else {
                        // Assigned before posting, so createSucceeded sees the album when the
                        // Runnable runs.
                        newAlbum = response.get(0);
                        callbackHandler.post(createAlbumSuccess);
                    }
                }

                @Override
                public void failed(ApplicationException e) {
                    Log.d("MediaUploader", "Couldn't create album.", e);
                    // Authentication failures close the form through problemWithAccount; other
                    // errors keep it open so the user can retry.
                    if (e.isAuthenticationException()) {
                        callbackHandler.post(problemWithAccountFail);
                    } else {
                        callbackHandler.post(createAlbumFail);
                    }
                }
            });
        }
    }

    // Shows a modal dialog box while something is happening in the background.
    private void showProgressDialog(boolean creating) {

        // true builds and shows a new dialog each time; false dismisses the most recently shown
        // one, if any.
        if (creating) {
            Log.d("MediaUploader", "Starting progress dialog");
            progressSpinner = new ProgressDialog(this);
            progressSpinner.setCancelable(false);
            progressSpinner.setMessage(getString(R.string.creating));
            progressSpinner.show();
        } else {
            if (progressSpinner != null) {
                progressSpinner.dismiss();
            }
        }
    }

    // If the album title is empty show some error message and don't make any network calls.
    private void showBadAlbumTitleMessage() {
        Toast.makeText(NewAlbumActivity.this, R.string.enter_a_title, Toast.LENGTH_SHORT).show();
    }

    // The request returned to us the requested album data. Save it to the DB,
    // return the ID to
    // the calling activity, and quit this activity, returning to the previous
    // activity.
    private void createSucceeded() {
        showProgressDialog(false);
        // The album provider's insert throws SQLException if the row cannot be added, for example
        // when an album with this id is already stored.
        getContentResolver().insert(PicasaConfig.CONTENT_URI, newAlbum.toContentValues());
        // Pass the ID of the new album back to the calling activity.
        Intent returnIntent = new Intent();
        // The caller reads the new album's id under the _id column name.
        returnIntent.putExtra(BaseColumns._ID, newAlbum.getId());
        setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }

    // The request returned to us an error. Clean up the UI and notify the user.
    private void createFailed() {
        // The activity stays open with the form filled in, so the user can press create again.
        showProgressDialog(false);
        Toast.makeText(NewAlbumActivity.this, R.string.creating_failed, Toast.LENGTH_SHORT).show();
    }

    private void problemWithAccount() {
        showProgressDialog(false);
        Toast.makeText(NewAlbumActivity.this, R.string.toast_failed_auth, Toast.LENGTH_SHORT)
                .show();
        // No result is set here, so the caller gets the default cancelled result.
        finish();
    }

    // Creates the album when the primary button is pressed.
    private View.OnClickListener createListener = new View.OnClickListener() {
        public void onClick(View v) {
            createAlbum();
        }
    };

    // Closes the activity when the secondary button is pressed.
    private View.OnClickListener cancelListener = new View.OnClickListener() {
        public void onClick(View v) {
            finish();
        }
    };
}
