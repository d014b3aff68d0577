/*
 * Handles the Create button in NewAlbumActivity. It reads the chosen privacy and the title, saves
 * the privacy choice in preferences, and starts an asynchronous create request through
 * PicasaClient. The result comes back to the same activity through CreateAlbumCallback.
 */
package com.google.android.apps.uploader.clients.picasa;

import android.app.Activity;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.google.android.apps.uploader.R;
import com.google.android.apps.uploader.UploaderApplication;

/**
 * Clicking the create button for a new album will kick off an asynchronous
 * request to create the album.
 */
final class CreateAlbumClickListener implements View.OnClickListener {
    private NewAlbumActivity activity;

    CreateAlbumClickListener(NewAlbumActivity activity) {
        this.activity = activity;
    }
    @Override
    public final void onClick(View view) {
        Log.d("MediaUploader", "Called create album");
        // Check privacy
        RadioGroup rg = (RadioGroup) activity.findViewById(R.id.picasa_access);
        activity.accessLevel = rg.getCheckedRadioButtonId();
        activity.accessName = "private";
        // Only the public radio button maps to "public". Any other checked id, including -1 when
        // nothing is checked, gives "private".
        if (activity.accessLevel == R.id.picasa_public_access) {
            activity.accessName = "public";
        }
        SharedPreferences.Editor editor = activity.getSharedPreferences(
                "PicasaPrefs", Activity.MODE_PRIVATE).edit();
        // The access choice is saved before the title check, so it is remembered even when an
        // empty title rejects the click. NewAlbumActivity.onCreate reads it back on its next
        // start.
        editor.putInt("last_album_access", activity.accessLevel);
        editor.commit();
        activity.albumTitle = ((EditText) activity.findViewById(R.id.picasa_album_title)).
                getText().toString();

        // A title made only of whitespace counts as empty. The check trims only here, so the
        // untrimmed text is what gets sent.
        if (activity.albumTitle.trim().equals("")) {
            Toast.makeText(activity, R.string.enter_a_title, Toast.LENGTH_SHORT).show();
            return;
        }

        // The progress dialog cannot be cancelled. The runnables posted by CreateAlbumCallback are
        // what hide it again.
        activity.showProgress(true);
        UploaderApplication application = (UploaderApplication) activity.getApplication();
        PicasaClient picasaClient = new PicasaClient(activity);
        picasaClient.createAlbum(activity.account,
                application.getSession("lh2"),
                activity.albumTitle, activity.accessName, new CreateAlbumCallback(activity));
    }
}
