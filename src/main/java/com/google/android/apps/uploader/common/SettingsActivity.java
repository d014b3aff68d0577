/*
 * Lets the user pick settings for one file shared to it and hands the resulting upload to
 * ManagerActivity. onCreate asks the subclass's AuthorizationProvider for credentials and builds
 * the screen around the subclass's settings view. onStart checks the incoming ACTION_SEND intent
 * and the file size. The credentials result reaches onCredentialsResult through onActivityResult
 * and opens credentialsBlocker. When Upload is pressed, initSend either sends at once or shows a
 * spinner while a background thread waits on that blocker. Subclasses supply resources through
 * getResourceId with the RES_* keys, plus the destination, settings and uploader type.
 */
package com.google.android.apps.uploader.common;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.ConditionVariable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.apps.uploader.R;

import java.util.Map;

public abstract class SettingsActivity extends Activity {
  protected static final int RES_MAIN_TITLE = 0;
  protected static final int RES_MAIN_ICON = 1;
  protected static final int RES_MAX_FILE_SIZE = 2;
  protected static final int RES_FILE_TOO_LARGE_MESSAGE = 3;

  private AuthorizationProvider authProvider;
  private FileMetadata fileMetadata;
  
  private ProgressDialog uploadingSpinner;
  private ConditionVariable credentialsBlocker;
  
  private UploadInfo uploadInfo;
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Log.d("MediaUploader", "Creating SettingsActivity.");

    authProvider = getAuthorizationProvider();
    authProvider.requestCredentials(this);
    
    // Stays closed until onCredentialsResult opens it, so initSend can tell whether the
    // credentials result has arrived yet.
    credentialsBlocker = new ConditionVariable();
    credentialsBlocker.close();

    LinearLayout mainView = (LinearLayout) getLayoutInflater().inflate(
        R.layout.settings_activity, null);

    ScrollView scroller = (ScrollView) mainView.findViewById(R.id.upload_settings);
    scroller.addView(getSettingsView());
    
    Button upload = (Button) mainView.findViewById(R.id.upload);
    upload.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        upload();
      }
    });

    Button cancel = (Button) mainView.findViewById(R.id.cancel);
    cancel.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
      }
    });

    ImageView icon = (ImageView) mainView.findViewById(R.id.icon);
    icon.setImageDrawable(getResources().getDrawable(getResourceId(RES_MAIN_ICON)));

    TextView header = (TextView) mainView.findViewById(R.id.title);
    header.setText(getString(R.string.settings_title, getString(getResourceId(RES_MAIN_TITLE))));

    setContentView(mainView);
  }
  
  @Override
  protected void onStart() {
    super.onStart();
    
    Intent intent = getIntent();
    // The intent is accepted only if its action is SEND and it carries a stream extra; anything
    // else shows a toast and finishes.
    boolean validIntent = Intent.ACTION_SEND.equals(intent.getAction()) &&
        intent.hasExtra(Intent.EXTRA_STREAM);
    
    if (!validIntent) {
      Toast.makeText(this, R.string.toast_no_file, Toast.LENGTH_SHORT).show();
      finish();
    } else {
      fileMetadata = new FileMetadata(this);

      if (!fileMetadata.retrieveFileProperties(intent)) {
        Toast.makeText(this, R.string.toast_no_file, Toast.LENGTH_SHORT).show();
        finish();
      } else {
        // Check for the max file size.
        int maxFileSize = getResources().getInteger(getResourceId(RES_MAX_FILE_SIZE));
        // The limit is an integer resource chosen by the subclass; a larger file finishes the
        // activity with the subclass's own message.
        if (fileMetadata.getSize() > maxFileSize) {
          int messageId = getResourceId(RES_FILE_TOO_LARGE_MESSAGE);
          Toast.makeText(this, messageId, Toast.LENGTH_SHORT).show();
          finish();
        }
      }
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    
    switch (requestCode) {
      case AuthorizationProvider.AUTH_REQUEST:
        onCredentialsResult(resultCode, data);
        break;
      default:
        // do nothing
        break;
    }
  }

  public boolean onCredentialsResult(int resultCode, Intent data) {
    boolean successful = authProvider.decodeCredentials(resultCode, data);
    // Opened whether or not decoding succeeded, so a thread waiting in initSend always wakes;
    // completeSend then checks isLoggedIn to decide.
    credentialsBlocker.open();
    
    if (!successful) {
      // We were unable to get credentials for this account.
      if (resultCode != AuthorizationProvider.RESULT_USER_CANCELED) {
        Toast.makeText(this, R.string.toast_no_account, Toast.LENGTH_SHORT).show();
      } 
      finish();
    }
    
    return successful;
  }

  private void upload() {
    String destination = getDestination();
    Map<String, String> settings = getSettings();
    // Built at click time, so the destination and settings reflect the settings view as it is
    // then.
    uploadInfo = fileMetadata.toUploadInfo(getUploaderType(), destination, settings);
    initSend();
  }
  
  private void initSend() {
    // Waits at most 1 ms; true means the credentials result already came in, so no spinner is
    // needed.
    if (credentialsBlocker.block(1)) {
      completeSend();
    } else {
      initSpinner(uploadInfo.getDestination());
      uploadingSpinner.show();
      Thread thread = new Thread(new Runnable() {
        @Override
        public void run() {
          // Waits with no timeout, then hands off to the UI thread, because completeSend starts an
          // activity and dismisses the dialog.
          credentialsBlocker.block();
          
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              completeSend();
            }
          });
        }
      });
      thread.start();
    }
  }

  private void completeSend() {
    // Without a login nothing is sent and only a log line is written; the activity finishes on
    // both paths.
    if (authProvider.isLoggedIn()) {
      Intent manager = new Intent(this, ManagerActivity.class);
      manager.setAction(UploadService.ACTION_UPLOAD);
      manager.putExtra(UploadService.EXTRA_UPLOAD_INFO, uploadInfo);
      startActivity(manager);
    } else {
      Log.d("MediaUploader", "Upload canceled.");
    }

    // The spinner exists only on the path where credentials arrived late.
    if (uploadingSpinner != null) {
      uploadingSpinner.dismiss();
    }
    finish();
  }

  private void initSpinner(String destinationTitle) {
    uploadingSpinner = new ProgressDialog(this);
    uploadingSpinner.setCancelable(false);
    String message = getString(R.string.uploading_to, destinationTitle);

    String username = authProvider.getUsername();
    // The account name is appended only when it is non-empty.
    if (!TextUtils.isEmpty(username)) {
      message += getString(R.string.uploading_for, username);
    }
    uploadingSpinner.setMessage(message);
  }

  public abstract int getResourceId(int res);
  protected abstract AuthorizationProvider getAuthorizationProvider();
  protected abstract View getSettingsView();
  protected abstract String getUploaderType();
  protected abstract String getDestination();
  protected abstract Map<String, String> getSettings();
  
  /**
   * Relies on fileMetadata, which onStart sets, so it must not be called before onStart.
   */
  protected String getDefaultTitle() {
    return fileMetadata.getDefaultTitle();
  }
}
