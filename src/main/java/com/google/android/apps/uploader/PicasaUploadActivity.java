/*
 * Lets the user send one or more shared media items to a chosen account's album, or to a new album
 * created on the spot. onCreate reads the content URIs from the sending intent and finishes at
 * once if there are none. Each resume asks PicasaUploadAsyncTask for accounts, and the task
 * answers through the Listener callbacks. Picking an account loads its cached albums, then the
 * server's list. A new album goes through the dialog fragment and addNewAlbum. The upload button
 * submits everything to the task. mAccount is shared by these callbacks and decides which album
 * results are still current.
 */
package com.google.android.apps.uploader;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.gallery3d.common.Utils;
import com.google.android.apps.uploader.PicasaUploadAsyncTask.UploadRequestsSummary;
import com.google.android.apps.uploader.PicasaUploadDatabaseHelper.AlbumInfo;
import com.google.android.picasasync.PicasaFacade;

import java.util.ArrayList;

/**
 * An activity shows a list of albums belonging to a Picasa account and allow
 * users to create new albums.
 */
public class PicasaUploadActivity extends FragmentActivity
        implements View.OnClickListener, AdapterView.OnItemSelectedListener,
                PicasaUploadAsyncTask.Listener {
    private static final String TAG = "PicasaUploadActivity";

    private Spinner mAccountsSpinner;
    private Spinner mAlbumsSpinner;

    /**
     * Cursor-backed adapter for the album spinner, so each spinner item is a Cursor positioned on
     * one album row. It starts empty and gets its rows only through changeCursor, which closes the
     * cursor it replaces.
     */
    private SimpleCursorAdapter mAlbumAdapter;

    /**
     * Created on first use and reused for every album creation.
     */
    private ProgressDialog mProgressSpinner;
    private PicasaUploadAsyncTask mAsyncTask;
    private Button mUploadButton;
    private Button mCancelButton;
    private View mUploadButtonView;

    private ImageButton mNewAlbumButton;

    /**
     * Account whose albums are shown. It is null until the first account is picked, and
     * onAlbumListReady checks it to drop results that arrive for an account the user has already
     * left.
     */
    private String mAccount;
    /**
     * Set once in onCreate and non-empty whenever the rest of the activity is initialized.
     */
    private ArrayList<Uri> mContentUris;

    private Button mReloadAlbumsButton;
    private View mNoConnectionView;
    private View mReloadingAlbumsView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With no stream extra or an unsupported action this is null. The early return keeps
        // onCreate from touching any view after finish().
        mContentUris = getUrisFromIntent();
        if (mContentUris == null || mContentUris.isEmpty()) {
            Log.w(TAG, "no file to upload");
            Toast.makeText(
                    this, R.string.picasa_upload_toast_no_file_to_upload, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        setContentView(R.layout.picasa_upload_activity);

        mAccountsSpinner = (Spinner) findViewById(R.id.accounts);
        mAccountsSpinner.setOnItemSelectedListener(this);

        mAlbumsSpinner = (Spinner) findViewById(R.id.albums);
        // The adapter has no cursor yet and maps each row's "title" column onto the standard
        // spinner text view.
        mAlbumAdapter = new SimpleCursorAdapter(this,
                android.R.layout.simple_spinner_item, null,
                new String[] { "title" },
                new int[] { android.R.id.text1 });
        mAlbumAdapter.setDropDownViewResource(
                android.R.layout.simple_spinner_dropdown_item);
        mAlbumsSpinner.setAdapter(mAlbumAdapter);

        mUploadButtonView = findViewById(R.id.footer_buttons);
        mUploadButton = (Button) mUploadButtonView.findViewById(R.id.confirm);
        mUploadButton.setOnClickListener(this);
        mCancelButton = (Button) mUploadButtonView.findViewById(R.id.cancel);
        mCancelButton.setOnClickListener(this);

        mNewAlbumButton = (ImageButton) findViewById(R.id.new_album);
        mNewAlbumButton.setOnClickListener(this);

        // The activity is both the context and the listener, so every answer from the task comes
        // back through the callback methods below.
        mAsyncTask = new PicasaUploadAsyncTask(this, this,
                PreferenceManager.getDefaultSharedPreferences(this));

        TextView title = (TextView) findViewById(R.id.header_line_1);
        int numContent = mContentUris.size();
        // For three shared items this shows the multiple-item title formatted with 3; for one item
        // it shows the fixed single-item title.
        if (numContent > 1) {
            title.setText(getString(R.string.picasa_title_for_multiple, numContent));
        } else {
            title.setText(R.string.picasa_title_for_single);
        }

        mNoConnectionView = findViewById(R.id.network_error);
        mReloadAlbumsButton = (Button) mNoConnectionView.findViewById(R.id.retry_button);
        mReloadAlbumsButton.setOnClickListener(this);

        mReloadingAlbumsView = findViewById(R.id.reload_albums);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Fetching on every resume refreshes the account list after returning from other screens;
        // the answer arrives in onAccountListReady.
        mAsyncTask.getAccountList();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with onResume: pending task work is cancelled while the activity is paused.
        mAsyncTask.cancel();
    }

    ///////////////////////////////////////////////////
    // Interface PicasaUploadAsyncTask.Listener
    ///////////////////////////////////////////////////

    @Override
    public void onAccountListReady(String[] accountList, String defaultAccount) {
        Log.d(TAG, "accounts ready: " + Utils.maskDebugInfo(TextUtils.join(",", accountList)));
        // With no accounts the task is asked to add one, and the outcome arrives in
        // onAddAccountResult instead of filling the spinner.
        if (accountList.length == 0) {
            mAsyncTask.addAccount(this, getString(R.string.picasa_upload_add_account));
        } else {
            ArrayAdapter<String> accountsAdapter =
                    new ArrayAdapter<String>(this,
                            android.R.layout.simple_spinner_item, accountList);
            accountsAdapter.setDropDownViewResource(
                    android.R.layout.simple_spinner_dropdown_item);
            mAccountsSpinner.setAdapter(accountsAdapter);

            // Picks the default account when it is in the list. For example, with accounts ["a",
            // "b"] and default "b", index 1 is selected. The spinner's selection callback then
            // calls onAccountSelected, which starts the album load.
            if (defaultAccount != null) {
                int n = accountList.length;
                for (int i = 0; i < n; i++) {
                    if (defaultAccount.equals(accountList[i])) {
                        mAccountsSpinner.setSelection(i);
                        return;
                    }
                }
            }

            // Falls back to the first account when there is no default or it is not in the list.
            if (mAccountsSpinner.getCount() > 0) {
                mAccountsSpinner.setSelection(0);
            }
        }
    }

    @Override
    public void onAddAccountResult(boolean skipped) {
        // Leaving the add-account step without an account closes the activity, since there is
        // nothing to upload to.
        if (skipped) {
            finish();
        }
    }

    @Override
    public void onAlbumListReady(
            String account, Cursor cursor, boolean fromCache, long defaultAlbumId) {
        // Results for an account other than mAccount are ignored so they cannot replace the list
        // of the account now shown.
        if (!account.equals(mAccount)) {
            // User has switched to another account.
            return;
        }

        // The load runs in two steps: the cached result always starts a server fetch, which calls
        // back here with fromCache false. An empty cache closes its cursor, clears the list and
        // keeps upload disabled until the server answers.
        if (fromCache) {
            mAsyncTask.getAlbumListFromServer(account);
            if (cursor == null || cursor.getCount() == 0) {
                if (cursor != null) {
                    cursor.close();
                }
                mUploadButton.setEnabled(false);
                mAlbumAdapter.changeCursor(null);
                return;
            } else {
                Log.d(TAG, "cached album list for " + Utils.maskDebugInfo(account)
                        + ": " + cursor.getCount());
            }
        } else {
            // Only the server answer updates the connectivity views. A null cursor from the server
            // leaves the current list as it is.
            checkConnectivity();
            if (cursor == null) {
                return;
            } else {
                Log.d(TAG, "got album list for " + Utils.maskDebugInfo(account)
                        + ": " + cursor.getCount());
            }
        }

        // The selected album's id must be read before changeCursor, because the selected item is a
        // row of the old cursor, which the swap closes.
        int column = AlbumInfo.SCHEMA.getColumnIndex("_id");
        Cursor selectedObject = (Cursor) mAlbumsSpinner.getSelectedItem();
        long selectedAlbumId;
        if (selectedObject != null) {
            selectedAlbumId = selectedObject.getLong(column);
        } else {
            selectedAlbumId = 0;
        }
        // Upload stays enabled only while there is at least one album to upload to.
        mUploadButton.setEnabled(cursor.getCount() > 0);
        mAlbumAdapter.changeCursor(cursor);

        // Selection order is the album already selected, then defaultAlbumId, then the row flagged
        // is_default, then the first row; an id of 0 means none. Example: if album 42 was selected
        // and the refreshed list still contains 42, it stays selected.
        if (selectedAlbumId != 0 && selectAlbum(selectedAlbumId)) {
            // Select the album that is currently being selected.
        } else if (defaultAlbumId != 0 && selectAlbum(defaultAlbumId)) {
            // Otherwise, select the album that was selected last time.
        } else {
            selectDefaultAlbum();
        }
    }

    /**
     * Scans the spinner rows for the id. It returns false and leaves the selection alone when the
     * id is absent.
     */
    private boolean selectAlbum(long albumId) {
        int column = AlbumInfo.SCHEMA.getColumnIndex("_id");
        int n = mAlbumsSpinner.getCount();
        for (int i = 0; i < n; i++) {
            Cursor cursor = (Cursor) mAlbumsSpinner.getItemAtPosition(i);
            long id = cursor.getLong(column);
            if (id == albumId) {
                mAlbumsSpinner.setSelection(i);
                return true;
            }
        }
        return false;
    }

    /**
     * Selects the first row whose is_default value is non-zero, or position 0 when no row has the
     * flag.
     */
    private void selectDefaultAlbum() {
        int column = AlbumInfo.SCHEMA.getColumnIndex("is_default");
        int n = mAlbumsSpinner.getCount();
        for (int i = 0; i < n; i++) {
            Cursor cursor = (Cursor) mAlbumsSpinner.getItemAtPosition(i);
            boolean isDefault = cursor.getInt(column) != 0;
            if (isDefault) {
                mAlbumsSpinner.setSelection(i);
                return;
            }
        }
        mAlbumsSpinner.setSelection(0);
    }

    /**
     * Ends the album creation that addNewAlbum started: it hides its dialog, shows the refreshed
     * cursor and selects the new album by id. It throws when the id is not in the new cursor.
     */
    @Override
    public void onAlbumCreated(String account, Cursor newCursor, String title, long id) {
        hideProgressDialog();
        mAlbumAdapter.changeCursor(newCursor);
        // The new album may be the account's first, so there is something to upload to now.
        mUploadButton.setEnabled(true);

        int column = AlbumInfo.SCHEMA.getColumnIndex("_id");
        int n = mAlbumsSpinner.getCount();
        for (int i = 0; i < n; i++) {
            Cursor cursor = (Cursor) mAlbumsSpinner.getItemAtPosition(i);
            long cursorId = cursor.getLong(column);
            if (cursorId == id) {
                mAlbumsSpinner.setSelection(i);
                Toast.makeText(this, getString(R.string.creating_album_done, title),
                        Toast.LENGTH_SHORT).show();
                return;
            }
        }

        throw new RuntimeException("couldn't find newly created album");
    }

    private void showProgressDialog() {
        if (mProgressSpinner == null) {
            mProgressSpinner = new ProgressDialog(this);
            // Not cancelable, so it stays up until onAlbumCreated or onError hides it.
            mProgressSpinner.setCancelable(false);
            mProgressSpinner.setMessage(getString(R.string.creating_album));
        }
        mProgressSpinner.show();
    }

    private void hideProgressDialog() {
        if (mProgressSpinner != null) {
            mProgressSpinner.dismiss();
        }
    }

    /**
     * Called by NewAlbumDialogFragment; the album is created under the account currently in
     * mAccount.
     */
    private void addNewAlbum(String title, int access) {
        showProgressDialog();
        mAsyncTask.addAlbum(mAccount, title, access);
    }

    @Override
    public void onUploadRequestsSubmitted(UploadRequestsSummary summary) {
        Toast.makeText(this, R.string.picasa_upload_upload_start, Toast.LENGTH_SHORT).show();
        Log.d(TAG, String.format("upload started on %s album=%s/%s photos=%d videos=%d requests=%d",
                Utils.maskDebugInfo(summary.account),
                Utils.maskDebugInfo(summary.album.title),
                Utils.maskDebugInfo(Long.toString(summary.album.id)),
                summary.photoCount, summary.videoCount, summary.requestCount));
        finish();
    }

    /**
     * Offline, this hides the buttons and the reloading view, shows the no-connection view and
     * disables album creation. Online, it changes the views only when a retry left the reloading
     * view visible, and then restores the buttons.
     */
    private void checkConnectivity() {
        if (hasNetworkConnectivity()) {
            if (mReloadingAlbumsView.getVisibility() == View.VISIBLE) {
                mNewAlbumButton.setEnabled(true);
                Toast.makeText(this, R.string.connectivity_is_back, Toast.LENGTH_SHORT).show();
                mReloadingAlbumsView.setVisibility(View.GONE);
                mUploadButtonView.setVisibility(View.VISIBLE);
            }
        } else {
            mNewAlbumButton.setEnabled(false);
            mReloadingAlbumsView.setVisibility(View.GONE);
            mUploadButtonView.setVisibility(View.GONE);
            mNoConnectionView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onError(int errorCode, String account) {
        hideProgressDialog();

        Log.d(TAG, "PicasaUploadAsyncTask error: " + errorCode
                + " account=" + Utils.maskDebugInfo(account));
        // A messageId of 0 means no toast.
        int messageId = 0;
        boolean finish = false;
        switch (errorCode) {
            case 1:
                messageId = R.string.picasa_upload_account_error;
                finish = true;
                break;
            case 2:
            case 3:
                // Codes 2 and 3 show a toast only when no albums are listed, so a failed refresh
                // over an existing list stays quiet.
                if (mAlbumsSpinner.getCount() == 0) {
                    if (hasNetworkConnectivity()) {
                        messageId = R.string.picasa_upload_get_album_list_error;
                    } else {
                        messageId = R.string.picasa_upload_get_album_list_error_no_network;
                    }
                }
                checkConnectivity();
                break;
            case 4:
                if (hasNetworkConnectivity()) {
                    messageId = R.string.creating_album_failed;
                } else {
                    messageId = R.string.creating_album_failed_no_network;
                    checkConnectivity();
                }
                break;
            case 5:
                // Code 5 starts a fresh server fetch of that account's albums.
                mAsyncTask.getAlbumListFromServer(account);
                break;
        }

        if (messageId != 0) {
            Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
        }
        if (finish) {
            finish();
        }
    }

    private boolean hasNetworkConnectivity() {
        return PicasaFacade.hasNetworkConnectivity(this);
    }

    ///////////////////////////////////////////////////
    // Interface AdapterView.OnItemSelectedListener
    ///////////////////////////////////////////////////
    @Override
    public void onItemSelected(
            AdapterView<?> adapter, View selectedView, int pos, long id) {
        // Account spinner
        onAccountSelected((String) mAccountsSpinner.getItemAtPosition(pos));
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        Log.v(TAG, "onNothingSelected() when is this called?");
    }

    ///////////////////////////////////////////////////
    // Interface View.OnClickListener
    ///////////////////////////////////////////////////

    private void onAccountSelected(String newAccount) {
        // Null or the account already shown is ignored. Otherwise the list is cleared and upload
        // disabled, and mAccount is set before the request so onAlbumListReady accepts its result.
        Log.d(TAG, "account selected: " + Utils.maskDebugInfo(newAccount));
        if (newAccount != null && !newAccount.equals(mAccount)) {
            mUploadButton.setEnabled(false);
            mAlbumAdapter.changeCursor(null);
            mAccount = newAccount;
            mAsyncTask.getCachedAlbumList(newAccount);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == mUploadButton) {
            // Disabling first means a second tap cannot call upload() again until a new album list
            // or album creation enables the button.
            mUploadButton.setEnabled(false);
            upload();
        } else if (v == mCancelButton) {
            finish();
        } else if (v == mNewAlbumButton) {
            showNewAlbumDialog();
        } else if (v == mReloadAlbumsButton) {
            // Retry does nothing until an account is chosen. It swaps the no-connection view for
            // the reloading view, which checkConnectivity later hides once the server list arrives
            // online.
            if (mAccount != null) {
                mNoConnectionView.setVisibility(View.GONE);
                mReloadingAlbumsView.setVisibility(View.VISIBLE);
                mAsyncTask.getAlbumListFromServer(mAccount);
            }
        } else {
            Log.d(TAG, "whats clicked? " + v);
        }
    }

    private void showNewAlbumDialog() {
        // A new fragment is shown each time under the "new-album-dialog" tag.
        NewAlbumDialogFragment newAlbumDialog = new NewAlbumDialogFragment();
        newAlbumDialog.show(getSupportFragmentManager(), "new-album-dialog");
    }

    /**
     * Collects a title and an access choice for a new album and hands them to the hosting activity
     * through getActivity(), so it works only inside PicasaUploadActivity.
     */
    public static class NewAlbumDialogFragment extends DialogFragment implements
            TextWatcher, View.OnClickListener {

        private RadioGroup mAccessRadioGroup;
        private EditText mAlbumTitleEditText;
        private Button mCreateButton;
        private Button mCancelButton;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            // The create and cancel buttons and the title field all report to this fragment.
            final View v = inflater.inflate(R.layout.picasa_upload_new_album_view, container, false);
            mAlbumTitleEditText =
                    (EditText) v.findViewById(R.id.picasa_album_title);
            mAccessRadioGroup =
                    (RadioGroup) v.findViewById(R.id.picasa_access);
            mCreateButton = (Button) v.findViewById(R.id.picasa_create);
            mCancelButton = (Button) v.findViewById(R.id.picasa_cancel);

            mCreateButton.setOnClickListener(this);
            mCancelButton.setOnClickListener(this);
            mAlbumTitleEditText.addTextChangedListener(this);
            mAlbumTitleEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        // Show the soft keyboard while the title field has focus.
                        getDialog().getWindow().setSoftInputMode(
                                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    }
                }

            });

            return v;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The dialog from DialogFragment is kept and only given a title.
            Dialog dialog = super.onCreateDialog(savedInstanceState);
            dialog.setTitle(R.string.new_album_dialog_title);
            return dialog;
        }

        @Override
        public void onClick(View v) {
            // Any click on this fragment's buttons closes the dialog; only the create button first
            // passes the title and access to addNewAlbum.
            if (v == mCreateButton) {
                String title = mAlbumTitleEditText.getText().toString();
                // 1 = public access, 0 = private
                int access = (mAccessRadioGroup.getCheckedRadioButtonId() ==
                        R.id.picasa_public_access) ? 1 : 0;
                ((PicasaUploadActivity) getActivity()).addNewAlbum(title, access);
            }
            dismiss();
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Create is enabled only while the title is non-empty, so addNewAlbum never gets an
            // empty title from here.
            mCreateButton.setEnabled(!TextUtils.isEmpty(
                    mAlbumTitleEditText.getText().toString()));
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                int count) {
        }
    }

    /**
     * ACTION_SEND gives a one-element list built from the single stream extra, and
     * ACTION_SEND_MULTIPLE returns the extra's list. Any other action, or no stream extra, gives
     * null, which makes onCreate finish.
     */
    private ArrayList<Uri> getUrisFromIntent() {
        Intent intent = getIntent();
        String action = intent.getAction();
        if (intent.hasExtra(Intent.EXTRA_STREAM)) {
            if (Intent.ACTION_SEND.equals(action)) {
                ArrayList<Uri> uris = new ArrayList<Uri>();
                Uri stream = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                uris.add(stream);
                return uris;
            } else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
                return intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            } else {
                Log.w(TAG, "Invalid intent action [" + action + "].");
            }
        }
        return null;
    }

    private void upload() {
        // The caption text is sent with every item as the upload comment.
        String comment =
            ((EditText) findViewById(R.id.caption)).getText().toString();
        // Submits all shared URIs to the selected album of mAccount, along with a ComponentName
        // for PicasaUploadProgressReceiver. The answer arrives in onUploadRequestsSubmitted or
        // onError.
        mAsyncTask.submitUploads(mAccount, getSelectedAlbum(), comment, mContentUris,
                new ComponentName(this, PicasaUploadProgressReceiver.class));
    }

    private AlbumInfo getSelectedAlbum() {
        // Turns the spinner's current cursor row into a new AlbumInfo through the album schema.
        Cursor cursor = (Cursor) mAlbumsSpinner.getSelectedItem();
        return AlbumInfo.SCHEMA.cursorToObject(cursor, new AlbumInfo());
    }
}
