package com.google.android.apps.uploader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.android.apps.uploader.auth.AuthorizationProvider;
import com.google.android.apps.uploader.auth.DeviceAuthorizationProvider;
import com.google.android.apps.uploader.auth.GoogleAuthContext;
import com.google.android.apps.uploader.clients.picasa.CreateAlbumCallback;
import com.google.android.apps.uploader.network.PicasaConnector;
import com.google.android.apps.uploader.network.PicasaRequest;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.auth.AuthenticationException;

import unnamed.UploadIntentHelper;

/**
 * A presenter which allows a user to give options for how to upload their
 * shared photo.
 * <p>
 * The uploader button in the gallery immediately executes
 * {@link #onCreate(Bundle)}, which is here responsible for getting an
 * authentication token for the user using {@link AuthorizationProvider}.
 *
 */
public class UploadActivity extends Activity {
  /**
   * The service is started only after this many milliseconds, which gives the user a window to
   * press Cancel on the progress dialog before anything is sent.
   */
  private static final long AESTHETIC_PAUSE_FOR_EFFECT = 800;
  /**
   * Must differ from 0, since onActivityResult treats request code 0 as the credentials result.
   */
  private static final int ACTION_CREATE_NEW_ALBUM = 99;
  private static final int DIALOG_FINISHING_PAGE = 1;

  private EditText caption;
  private Spinner albumSelector;
  private GoogleAuthContext auth;
  private ProgressDialog uploadingSpinner;
  private PicasaConnector picasa;
  private boolean lastMinuteCancelRaised = false;
  /**
   * "0" marks the default drop box album locally; upload() sends it to the server as "default".
   */
  private String lastSelectedAlbumId = "0";
  /**
   * Stays null until the spinner fires a selection. Once set, it takes precedence over
   * lastSelectedAlbumId when the list is reselected after a server refresh.
   */
  private String sessionAlbumId = null;
  /**
   * Runnables posted here run on the thread that created the activity, so they may touch views.
   */
  private Handler postToUIThread = new Handler();

  private AuthorizationProvider authProvider;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    Log.d("picasa", "Created UploadActivity.");
        
    SharedPreferences settings = getSharedPreferences("PicasaPrefs", MODE_PRIVATE);
    this.lastSelectedAlbumId = settings.getString("last_album", "0");

    // This class does the authentication.  Callback is in onActivityResult().
    authProvider = new DeviceAuthorizationProvider(this);
    authProvider.requestCredentials();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    
    // A null auth context means no usable account, so the activity closes instead of showing the
    // form.
    if (requestCode == AuthorizationProvider.AUTH_REQUEST) {
      auth = authProvider.getAuthContext(resultCode, data);
      if (auth == null) {
        Toast.makeText(this, R.string.toast_no_account, Toast.LENGTH_SHORT).show();
        finish();
      } else {
        // Got auth.  Proceed to upload UI.
        finishingPage();
      }
    }

    // Handle the request of creating a new album.
    if (requestCode == ACTION_CREATE_NEW_ALBUM && resultCode == RESULT_OK) {
      // Only read on RESULT_OK, so a cancelled album creation leaves the current selection alone.
      // If the new ID isn't in the spinner's cursor, the first entry is selected instead.
      String newAlbumId = data.getStringExtra("_id");
      setSpinnerSelection(newAlbumId);
    }
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    switch (id) {
      case DIALOG_FINISHING_PAGE:
        return createFinishingDialog();
    }
    return null;
  }

  private Dialog createFinishingDialog() {
    // caption and albumSelector are assigned only here, so they stay null until showDialog has
    // built this dialog.
    View form = getLayoutInflater().inflate(R.layout.upload_activity, null);
    caption = (EditText) form.findViewById(R.id.caption);
    caption.requestFocus();
    albumSelector = (Spinner) form.findViewById(R.id.albums);
    ImageButton newAlbumButton = (ImageButton) form.findViewById(R.id.newAlbumButton);
    newAlbumButton.setOnClickListener(newAlbumClick);

    return new AlertDialog.Builder(this).setView(form)
        .setTitle(R.string.send_to_web)
        .setIcon(R.drawable.main_icon)
        .setPositiveButton(R.string.upload, uploadClick)
        .setNegativeButton(R.string.cancel, cancelClick).setOnCancelListener(
            new DialogInterface.OnCancelListener() {
              // Dismissing the form closes the whole activity, since nothing else is on screen.
              public void onCancel(DialogInterface dialog) {
                finish();
              }
            }).create();
  }
  
  private DialogInterface.OnClickListener uploadClick = new DialogInterface.OnClickListener() {
    public void onClick(DialogInterface dialog, int whichButton) {
      upload();
    }
  };

  private DialogInterface.OnClickListener cancelClick = new DialogInterface.OnClickListener() {
    public void onClick(DialogInterface dialog, int whichButton) {
      finish();
    }
  };

  /**
   * Restores the ID of the album that was last selected.
   */
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
    // This runs after onCreate, so the saved value replaces the one read from preferences.
    lastSelectedAlbumId = savedInstanceState.getString("last_album");
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putString("last_album", lastSelectedAlbumId);
  }

  /**
   * Persists the last selected album to the preferences file so it can be
   * preselected next time.
   */
  @Override
  protected void onStop() {
    super.onStop();

    // Store the selected album.
    SharedPreferences settings = getSharedPreferences("PicasaPrefs", MODE_PRIVATE);
    SharedPreferences.Editor editor = settings.edit();
    editor.putString("last_album", lastSelectedAlbumId);
    editor.commit();
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
  }

  /**
   * Gently inform the user that they can upload their photo.
   */
  private void finishingPage() {
    // Must come before the spinner setup below: the first showDialog call runs onCreateDialog,
    // which assigns albumSelector.
    showDialog(DIALOG_FINISHING_PAGE);

    // Pull up a list of local albums and populate the spinner.
    Cursor albums = managedQuery(Config.CONTENT_URI, null, null, null, null);
    // The cursor rows must carry "_id" and "title"; setSpinnerSelection and upload() read both
    // columns by name.
    SimpleCursorAdapter spinnerList = new SimpleCursorAdapter(this,
        android.R.layout.simple_spinner_item,
        albums, new String[] { "title" },
        new int[] { android.R.id.text1 });
    spinnerList
        .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    albumSelector.setAdapter(spinnerList);

    /*
     * Whenever spinner selection changes, record which album ID has been
     * selected.
     */
    albumSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      public void onItemSelected(AdapterView<?> parent, View selection, int pos,
          long id) {
        // The item is the cursor positioned at pos. Recording its ID lets the server refresh
        // restore the user's choice.
        Cursor selectedAlbum = (Cursor) albumSelector.getItemAtPosition(pos);
        sessionAlbumId = selectedAlbum.getString(selectedAlbum.getColumnIndex("_id"));
      }
      public void onNothingSelected(AdapterView<?> parent) {
        Log.d("picasa", "Nothing selected.");
      }
    });

    // Set list position according to last saved preference.
    setSpinnerSelection(lastSelectedAlbumId);
    
    // Asynchronously retrieve albums from the server.
    Log.d("picasa", "Getting album list.");
    getAlbums();
  }

  private void getAlbums() {
    // Fetch a connector and start downloading album metadata.
    picasa = ((PicasaUploader) getApplication()).getPicasaConnector();
    picasa.setAuthToken(auth.getAuthToken());
    picasa.getAlbums(new PicasaConnector.OnAlbumChangeListener() {
      public void albumsChanged(List<Album> albums) {
        // A null list is ignored, and the albums already cached locally stay in place.
        if (albums != null) {
          // Insert/update albums in the DB.
          ArrayList<ContentValues> results = new ArrayList<ContentValues>();
          for (Album album : albums) {
            results.add(album.toContentValues());
          }
          // The returned row count is used only for logging.
          int updated = getContentResolver().bulkInsert(Config.CONTENT_URI, 
              results.toArray(new ContentValues[results.size()]));
          
          // Need to select the correct item. Normally the UI handles this for us,
          // but since this method is executing in a background thread, once the
          // data's inserted into the DB, the UI resets whatever's selected. So
          // we need to re-set the selection.
          postToUIThread.post(new Runnable() {
            public void run() {
              // If we've already used this Activity in this session, retrieve the album
              // the user had selected. Otherwise, go with the last saved ID.
              // If we can't match that up either, zero out the list position.
              String idToSelect = (sessionAlbumId != null) ? sessionAlbumId : lastSelectedAlbumId;
              setSpinnerSelection(idToSelect);
            }
          });
          Log.d("picasa", "Albums returned. Updated " + updated +" in album database.");
        }          
      }
      
      public void failed(Exception e) {
        // Display an error screen if the account credentials failed.
        Log.d("picasa", "Album fetch failed.", e);
        // Only authentication failures leave this screen. Other failures are just logged, and the
        // cached album list stays usable.
        if (e instanceof AuthenticationException) {
          Intent showAccountProblemScreen = new Intent(UploadActivity.this,
              AccountProblemActivity.class);
          startActivity(showAccountProblemScreen);
          finish();
        }         
      }
    }); 
  }
  
  private void upload() {
    Intent intent = getIntent();

    // Without a SEND action carrying EXTRA_STREAM there is no photo to hand over.
    if (!isSendIntent()) {
      Toast.makeText(this, R.string.toast_no_photo, Toast.LENGTH_SHORT).show();
      finish();
      return;
    }

    // Package up everything we need to upload the photo.
    Uri uri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
    String mimeType = intent.getType();
    // Default to the drop box album when none was selected.
    String albumId = "0";
    String albumTitle = getString(R.string.drop_box_name);

    // Populate object with current form values.
    String captionValue = caption.getText().toString();

    // Only read the album selection while the spinner is enabled.
    if (albumSelector.isEnabled()) {
      // The selected item is the cursor positioned at the chosen row, or null if nothing is
      // selected.
      Cursor albums = (Cursor) albumSelector.getSelectedItem();
      if (albums != null) {
        albumId = albums.getString(albums.getColumnIndex("_id"));
        albumTitle = albums.getString(albums.getColumnIndex("title"));
        // A null ID leaves the remembered album unchanged.
        if (albumId != null) {
          lastSelectedAlbumId = albumId;
        }
      }
    }

    // The default album is stored locally as "0" but sent as "default".
    if ("0".equals(albumId)) {
      albumId = "default";
    }
    // The program's upload service takes the photo as an item for the album's URL, with the
    // caption in its request template; it signs in for the account itself.
    UploadFileInfo photo = new UploadFileInfo(this);
    if (!photo.setSource(uri, mimeType)) {
      Toast.makeText(this, R.string.toast_file_error, Toast.LENGTH_SHORT).show();
      finish();
      return;
    }
    final Intent serviceIntent = new UploadIntentHelper(this).createUploadIntent(photo.createUpload(
        auth.getUsername(), "lh2", PicasaRequest.POST_TO_ALBUM + albumId,
        CreateAlbumCallback.buildAlbumBody(photo.getName(), captionValue, photo.getMimeType()),
        albumTitle));
    
    // Show the progressbar dialog, hiding it 
    // when the progress is complete or the upload is cancelled.
    initSpinner(albumTitle);

    // Reset before every attempt, so a cancel from an earlier attempt can't suppress this one.
    lastMinuteCancelRaised = false;
    uploadingSpinner.show();
    // Cancel pressed during the delay only sets the flag; completeSend checks it when the delay
    // ends.
    postToUIThread.postDelayed(new Runnable() {
        public void run() {
          completeSend(serviceIntent);
        }
    }, AESTHETIC_PAUSE_FOR_EFFECT);    
  }

  private void completeSend(final Intent serviceIntent) {
      // Cancelled or not, the dialog is dismissed and the activity finishes; a cancel only skips
      // starting the service.
      if (!lastMinuteCancelRaised) {
          // Drop this off with our buddy the UploadService.
          startService(serviceIntent);
      } else {
          Log.d("picasa", "Upload cancelled.");
      }
      // We've handed control to the service thread.
      uploadingSpinner.dismiss();
      finish();
  }

  private View.OnClickListener newAlbumClick = new View.OnClickListener() {
    public void onClick(View v) {
      createNewAlbum();
    }
  };

  private void createNewAlbum() {
    Intent createNewAlbum = new Intent(this, NewAlbumActivity.class);
    startActivityForResult(createNewAlbum, ACTION_CREATE_NEW_ALBUM);
  }

  /** Selects the spinner entry whose album ID matches, or the first entry. */
  private void setSpinnerSelection(String albumToSelect) {
    // Have to manually set the drop-down album list position.
    final int cursorSize = albumSelector.getCount();
    // Iterate through all items in the cursor, looking for a matching ID.
    for (int i = 0; i < cursorSize; i++) {
      Cursor selectedAlbum = (Cursor) albumSelector.getItemAtPosition(i);
      String optionId = selectedAlbum.getString(selectedAlbum.getColumnIndex("_id"));
      // albumToSelect must not be null here.
      if (albumToSelect.equals(optionId)) {
        // Set position if a matching item is found, then exit.
        albumSelector.setSelection(i);
        return;
      }
    }
    // Just give up and place it in the default album if no match.
    lastSelectedAlbumId = "0";
    albumSelector.setSelection(0);
  }

  /**
   * Both the SEND action and a stream extra are required.
   */
  private boolean isSendIntent() {
    return Intent.ACTION_SEND.equals(getIntent().getAction())
        && getIntent().hasExtra(Intent.EXTRA_STREAM);
  }

  private void initSpinner(String albumTitle) {
    uploadingSpinner = new ProgressDialog(this);
    // Back cannot close this dialog. Its Cancel button only raises the flag, and completeSend
    // dismisses the dialog.
    uploadingSpinner.setCancelable(false);
    uploadingSpinner.setMessage(getString(R.string.uploading, albumTitle,
        auth.getUsername()));
    uploadingSpinner.setButton(getString(R.string.cancel),
        new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            // Raise a flag that the spinner was cancelled.
            lastMinuteCancelRaised = true;
          }
        }
    ); 
  }
}
