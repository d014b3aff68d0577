package com.google.android.apps.uploader.clients.picasa;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;

import com.google.android.apps.uploader.R;

/**
 * Dialog to create a new album. Takes a simple album name and privacy option
 * and returns.
 */
public class NewAlbumActivity extends Activity {
    private View.OnClickListener cancelClickListener;

    private View.OnClickListener createClickListener;

    private ProgressDialog progressDialog;

    /**
     * Authorization token for creating album.
     */
    private String authToken;
    /**
     * Account name for associating new album.
     */
    String account;

    /**
     * Content of album to create.
     */
    String accessName;
    /**
     * Holds the checked RadioButton id from R.id.picasa_access, not a level number. It is
     * persisted as "last_album_access" and defaults to the public button.
     */
    int accessLevel;
    String albumTitle;
    /**
     * Set by CreateAlbumCallback.onSuccess before successRunnable is posted, and read by
     * CreateSuccessRunnable.
     */
    AccountInfo createdAlbum;

    /**
     * Handler for creating album. Generates calls to display toasts and to
     * throw up various dialogs.
     */
    final Handler handler = new Handler();
    /**
     * These runnables are posted to handler, which is created with the activity, so their UI work
     * runs on that thread.
     */
    final Runnable successRunnable = new CreateSuccessRunnable(this);
    final Runnable creatingFailedRunnable = new CreateFailedRunnable(this);
    final Runnable authFailedRunnable = new AuthFailedRunnable(this);

    /**
     * Called by UI to activate a progress indicator while we're sending things.
     * @param onOff - True to activate, false to stop progress.
     */
    final void showProgress(boolean onOff) {
        // Each true call creates a new dialog; false dismisses only the most recent one.
        if (onOff) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getString(R.string.creating));
            progressDialog.show();
        } else if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("MediaUploader", "Created NewAlbumActivity");

        setContentView(R.layout.picasa_new_album_activity);
        createClickListener = new CreateAlbumClickListener(this);
        cancelClickListener = new CancelClickListener(this);

        // Get previously used access level.
        SharedPreferences settings =
            getSharedPreferences("PicasaPrefs", MODE_PRIVATE);
        accessLevel = settings.getInt("last_album_access", R.id.picasa_public_access);
        RadioGroup rg = (RadioGroup) findViewById(R.id.picasa_access);
        rg.check(accessLevel);

        Button create = (Button) findViewById(R.id.picasa_create);
        create.setOnClickListener(createClickListener);
        Button cancel = (Button) findViewById(R.id.picasa_cancel);
        cancel.setOnClickListener(cancelClickListener);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A missing account or token finishes the activity without setting a result, so the caller
        // gets RESULT_CANCELED.
        account = getIntent().getStringExtra("account");
        authToken = getIntent().getStringExtra("auth_token");
        if (TextUtils.isEmpty(account) || TextUtils.isEmpty(authToken)) {
            Log.w("MediaUploader", "NewAlbumActivity no account.");
            finish();
        }
    }
}
