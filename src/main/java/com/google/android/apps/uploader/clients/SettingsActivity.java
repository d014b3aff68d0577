package com.google.android.apps.uploader.clients;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.android.apps.uploader.AuthCallback;
import com.google.android.apps.uploader.AuthProvider;
import com.google.android.apps.uploader.R;
import com.google.android.apps.uploader.UploadFileInfo;
import com.google.android.apps.uploader.UploaderApplication;

import java.util.ArrayList;

/**
 * This activity contains the bulk of account selection and upload logic.  A
 * client activity should be constructed specifying what the various customized
 * values are for that activity and then add a layout resource file to be
 * displayed.
 */
public abstract class SettingsActivity extends Activity {
  // Each upload intent carries at most 10 files.
  static final int MAX_UPLOAD_COUNT = 10;

  // Indexes passed to getResourceId().
  protected static final int TITLE = 0;
  protected static final int MAX_SIZE = 2;
  protected static final int MAX_SIZE_MSG = 3;
  protected static final int TOAST_UPLOAD_QUEUED = 4;
  protected static final int TOAST_BULK_UPLOAD_QUEUED = 5;
  protected static final int DIALOG_FIRST_LIMIT = 6;

  // UI elements
  Spinner accountSpinner;
  /**
   * Created by UploadClickListener and dismissed by UploadTask when it finishes.
   */
  ProgressDialog progressDialog;

  // Media data
  UploadFileInfo mediaSource;
  /**
   * 1 for ACTION_SEND, the list size for ACTION_SEND_MULTIPLE; above 1 selects the bulk path and
   * the multi-file border.
   */
  int uploadCount;

  // Account data
  String accountName;
  /**
   * Null until AuthTokenCallback succeeds; UploadTask refuses to upload while it is null.
   */
  String authToken;
  UploaderApplication app;
  AuthProvider accountClient;

  /**
   * Set by UploadTask when any item is over the limit; then, without wifi, the wifi message is
   * shown.
   */
  boolean waitingForWifi;

  /**
   * Implement AuthCallback in order to listen for the results of finding the
   * user's accounts.
   */
  private AuthCallback accountsCallback = new GetAccountsCallback(this);

  /**
   * Implement AuthCallback in order to listen for when a user's AuthToken is
   * found.
   */
  private AuthCallback authTokenCallback = new AuthTokenCallback(this);

  /**
   * Implement AuthCallback to listen for completion of adding an account.
   */
  AuthCallback addAccountCallback = new AddAccountCallback(this);

  /**
   * Construct an instance of SettingsActivity.
   */
  public SettingsActivity() {
    super();
  }

  /**
   * Properly loads media, loads media source, creates intent, sets buttons, etc.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Log.d("MediaUploader", "Creating SettingsActivity.");
    boolean canStart = true;
    Intent intent = getIntent();
    String action = intent.getAction();
    String type = null;
    Uri stream = null;

    // Error check the incoming ACTION_SEND[_MULTIPLE] intent.
    if (!intent.hasExtra(Intent.EXTRA_STREAM)) {
      // Even if this is an ACTION_SEND, we need the EXTRA_STREAM Uri to get
      // the media file.
      Log.w("MediaUploader", "EXTRA_STREAM Uri missing.");
      canStart = false;
    } else if (Intent.ACTION_SEND.equals(action)) {
      // Single file mode.
      uploadCount = 1;
      stream = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
      type = intent.getType();
    } else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
      // Pull out the stream info for the first file for the activity screen.
      ArrayList<Uri> streams = intent.getParcelableArrayListExtra(
          Intent.EXTRA_STREAM);
      uploadCount = streams.size();
      if (uploadCount > 0) {
        stream = streams.get(0);
        type = intent.getType();
      } else {
        Log.w("MediaUploader", "Empty multiple intent.");
        canStart = false;
      }
    } else {
      // We got something else, so just inform the user that something went
      // wrong and leave the intent.
      Log.w("MediaUploader", "Invalid intent action [" + action + "].");
      canStart = false;
    }

    // Verify that the file is valid and we can upload it.
    if (canStart) {
      // Only the first file is checked here; in bulk mode every file is checked again in
      // UploadTask.
      canStart = validateFile(stream, type);
    } else {
      // Only intent errors toast here; validateFile shows its own toast when it fails.
      Toast.makeText(this, R.string.toast_intent_error, Toast.LENGTH_SHORT)
          .show();
    }

    // Make sure you put your activity's layout file up.
    if (!canStart) {
      finish();
    } else {
      // Asynchronously load the thumbnail.
      setContentView(createContentView());
      // Started after setContentView so the loader can find the thumbnail view; it reads the
      // mediaSource that validateFile just loaded.
      new Thread(new ThumbnailLoader(this)).start();

      // Locate the list of accounts.
      accountSpinner = (Spinner) findViewById(R.id.accounts);
      // Every spinner selection goes through selectAccount, which fetches the token.
      accountSpinner.setOnItemSelectedListener(new AccountSelectedListener(
          this));

      // Look up the account client and fetch its accounts.
      app = (UploaderApplication) getApplication();
      accountClient = app.getSession(getClientId());
      // accountsCallback fills the spinner, or asks to add an account when there are none.
      accountClient.getAccounts(accountsCallback);
      Button upload = (Button) findViewById(R.id.upload);
      upload.setOnClickListener(new UploadClickListener(this));
      Button cancel = (Button) findViewById(R.id.cancel);
      cancel.setOnClickListener(new CancelClickListener(this));

      // Default result until an upload is queued.
      setResult(RESULT_CANCELED);
    }
  }

  /**
   * Creates and returns the content view for this activity.
   * @return The content view to use.
   */
  protected abstract View createContentView();

  /**
   * Returns the URL this upload goes to.
   */
  protected abstract String getUploadUrl();

  /**
   * Returns media specific description for this upload.
   */
  protected abstract String getMediaDescription(UploadFileInfo mediaInfo);

  /**
   * Returns the client's corresponding Uploader account ID.
   */
  protected abstract String getClientId();

  /**
   * Returns the name of the folder to upload to if applicable.
   */
  protected abstract String getFolder();

  /**
   * Get the resource id of the client-specific values.
   * <ul>
   * <li>TITLE</li>
   * <li>MAX_SIZE</li>
   * <li>MAX_SIZE_MSG</li>
   * <li>TOAST_UPLOAD_QUEUED</li>
   * <li>TOAST_BULK_UPLOAD_QUEUED</li>
   * <li>DIALOG_FIRST_LIMIT</li>
   * </ul>
   * @param index The index of the resource.
   * @return The resource id.
   */
  public abstract int getResourceId(int index);

  /**
   * This is a hook method for adding additional upload functionality.
   */
  protected void onUploadComplete() {}

  /**
   * Loads the file contained in the data Uri into the media source and checks
   * that it can be uploaded, showing a toast if it can't.
   * 
   * @param data The data Uri holding the image.
   * @param type The mimetype of the file stored in data.
   * @return Success of this operation.
   */
  final boolean validateFile(Uri data, String type) {
    // One mediaSource is reused; each call replaces its source, so it holds the file most recently
    // checked.
    if (mediaSource == null) {
      mediaSource = new UploadFileInfo(this);
    }

    // Verify file is valid
    if (maxFileSize == 0) {
      // Read once and cached; 0 means not loaded yet.
      maxFileSize = getResources().getInteger(getResourceId(MAX_SIZE));
    }
    // -1 means the file passed.
    int messageId = -1;
    if (!mediaSource.setSource(data, type)) {
      messageId = R.string.toast_file_error;
    } else if (mediaSource.getSize() > maxFileSize) {
      messageId = getResourceId(MAX_SIZE_MSG);
    }
    if (messageId != -1) {
      // Posted to the UI thread because UploadTask calls this from its worker thread.
      runOnUiThread(new ToastRunnable(this, messageId));
      return false;
    } else {
      return true;
    }
  }

  private long maxFileSize;

  /**
   * Selects an account by fetching its authToken; the account is saved once
   * the token arrives. Selecting the same account again does nothing.
   */
  void selectAccount(String newAccount) {
    // authToken is not cleared here, so until AuthTokenCallback succeeds it still holds the
    // previous token.
    if (accountName != newAccount) {
      accountName = newAccount;
      accountClient.requestAuthToken(accountName, this, authTokenCallback);
    }
  }

  /**
   * Shows a toast with the given message on the UI thread.
   */
  final void showToast(int resourceId) {
    // Safe to call from worker threads, since the toast is posted to the UI thread.
    runOnUiThread(new ErrorToastRunnable(this, resourceId));
  }

  /**
   * Returns the number of files shared with this activity.
   */
  protected final int getUploadCount() {
      return uploadCount;
  }

  /**
   * Gets the name of the account that was selected.
   */
  public final String getAccountName() {
      return accountName;
  }

  /**
   * Allows access to the authToken of the account currently selected.
   * @return The authToken of the current user or null.
   */
  public final String getAuthToken() {
      return authToken;
  }

  /**
   * Saves the last used account to the preferences, so that it's re-selected
   * when the activity starts up again.
   */
  protected void saveLastAccount() {
    // getPreferences is per activity class, so each subclass remembers its own last account.
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    SharedPreferences.Editor editor = prefs.edit();
    editor.putString("last_account", accountName);
    editor.commit();
  }
}
