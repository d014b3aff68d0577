/*
 * Lets the user name a new web album and choose public or unlisted access, and remembers the last
 * access choice in PicasaPrefs. Pressing create sends the request through the application's
 * PicasaConnector with a listener. That listener posts one of three runnables to callbackHandler,
 * so the result is handled on the thread that built the activity. On success the album is stored
 * through the content provider and its id is returned to the caller. A general failure shows a
 * toast, while an authentication error opens the account problem screen and closes this one.
 */
package com.google.android.apps.uploader;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.google.android.apps.uploader.network.PicasaConnector;

import java.util.List;

import org.apache.http.auth.AuthenticationException;

/**
 * Activity for a user to create a new Picasa Web album.
 */
public class NewAlbumActivity extends Activity {

  private ProgressDialog progressSpinner;

  private String title;
  private String access;
  private int albumAccessId;
  private static final String PUBLIC = "public";
  private static final String UNLISTED = "unlisted";

  /**
   * Bound to the thread that creates the activity, so runnables posted here run on that thread
   * whatever thread the connector calls back on.
   */
  final Handler callbackHandler = new Handler();
  /**
   * Written by the listener just before createAlbumSuccess is posted, and read by createSucceeded.
   */
  private Album newAlbum = null;

  final Runnable createAlbumSuccess = new Runnable() {
    public void run() {
      createSucceeded();
    }
  };

  final Runnable createAlbumFail = new Runnable() {
    public void run() {
      createFailed();
    }
  };

  final Runnable problemWithAccountFail = new Runnable() {
    public void run() {
      problemWithAccount();
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Log.d("picasa", "Created NewAlbumActivity");
    setContentView(R.layout.new_album_activity);

    SharedPreferences settings = getSharedPreferences("PicasaPrefs", MODE_PRIVATE);
    // The stored value is a view id; when none is saved, the public radio button is checked.
    albumAccessId = settings.getInt("last_album_access", R.id.accessPublic);    
    RadioGroup accessGroup = (RadioGroup) findViewById(R.id.access);
    accessGroup.check(albumAccessId);
    
    Button createButton = (Button) findViewById(R.id.createButton);
    createButton.setOnClickListener(createListener);    
    Button cancelButton = (Button) findViewById(R.id.cancelButton);
    cancelButton.setOnClickListener(cancelListener);
  }
  
  private View.OnClickListener createListener = new View.OnClickListener() {
    public void onClick(View view) {
      createAlbum();
    }
  };

  private View.OnClickListener cancelListener = new View.OnClickListener() {
    public void onClick(View view) {
      finish();
    }
  };

  private void createAlbum() {
    Log.d("picasa", "Called create album");
    RadioGroup accessGroup = (RadioGroup) findViewById(R.id.access);
    // Any checked id other than accessPublic, including -1 when nothing is checked, maps to
    // unlisted.
    albumAccessId = accessGroup.getCheckedRadioButtonId();
    if (albumAccessId == R.id.accessPublic) {
      access = NewAlbumActivity.PUBLIC;
    } else {
      access = NewAlbumActivity.UNLISTED;
    }
    
    SharedPreferences settings = getSharedPreferences("PicasaPrefs", MODE_PRIVATE);
    SharedPreferences.Editor editor = settings.edit();
    // The choice is saved before the title check, so it persists even when no album gets created.
    editor.putInt("last_album_access", albumAccessId);
    editor.commit();
    
    title = ((EditText) findViewById(R.id.albumTitle)).getText().toString();
    // A title of only whitespace counts as empty: a toast is shown, and neither the spinner nor
    // the request starts.
    if (title.trim().equals("")) {
      showBadAlbumTitleMessage();
      return;
    } else {
      showProgressDialog(true);
      PicasaConnector picasa = ((PicasaUploader)getApplication()).getPicasaConnector();
      picasa.createAlbum(title, access, new PicasaConnector.OnAlbumChangeListener() {

        public void albumsChanged(List<Album> albums) {
          Log.d("picasa", "Got create album response: " + albums);
          // Only the first album of the response is used, and a null or empty list is treated as a
          // failure.
          if (albums != null && albums.size() > 0) {
            newAlbum = albums.get(0);
            callbackHandler.post(createAlbumSuccess);
            return;
          } else {
            callbackHandler.post(createAlbumFail);
            return;
          }
        }

        public void failed(Exception e) {
          Log.d("picasa", "Couldn't create album.", e);
          // Only authentication errors send the user to the account screen; any other exception
          // gets the generic failure toast.
          if (e instanceof AuthenticationException) {
            callbackHandler.post(problemWithAccountFail);
          } else {
            callbackHandler.post(createAlbumFail);
          }
        }
      });
    }
  }

  private void showProgressDialog(boolean show) {
    if (show) {
      Log.d("picasa", "Starting progress dialog");
      progressSpinner = new ProgressDialog(this);
      // Not cancelable, so the user waits until one of the result runnables dismisses it.
      progressSpinner.setCancelable(false);
      progressSpinner.setMessage(getString(R.string.creating));
      progressSpinner.show();
    } else {
      // The null check covers a dismiss call when no spinner was ever shown.
      if (progressSpinner != null) {
        progressSpinner.dismiss();
      }
    }
  }

  private void showBadAlbumTitleMessage() {
    Toast.makeText(this, R.string.enter_a_title, Toast.LENGTH_SHORT).show();
  }

  private void createSucceeded() {
    showProgressDialog(false);
    // Adds the album locally before returning, so any list that observes the provider picks it up.
    getContentResolver().insert(Config.CONTENT_URI, newAlbum.toContentValues());
    Intent result = new Intent();
    // The caller reads the new album's id from the _id extra of the result.
    result.putExtra("_id", newAlbum.getId());
    setResult(RESULT_OK, result);
    finish();
  }

  private void createFailed() {
    showProgressDialog(false);
    Toast.makeText(this, R.string.creating_failed, Toast.LENGTH_SHORT).show();
  }

  private void problemWithAccount() {
    showProgressDialog(false);
    Intent showAccountProblemScreen = new Intent(this, AccountProblemActivity.class);
    startActivity(showAccountProblemScreen);
    // Finishing here means the account screen replaces this activity instead of sitting on top of
    // it.
    finish();
  }
}
