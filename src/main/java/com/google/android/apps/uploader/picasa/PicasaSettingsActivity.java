/*
 * Builds the upload settings screen for photos: a caption field, a thumbnail of the shared image
 * and a spinner of albums backed by a content provider query on PicasaConfig.CONTENT_URI. The last
 * chosen album id moves between SharedPreferences (read in onCreate, written in onStop), the saved
 * instance state and lastSelectedAlbumId, and setSpinnerSelection maps such an id to a spinner
 * position. Once the superclass accepts credentials, getAlbums asks the connector for the album
 * list, bulk-inserts it into the provider and reselects an album on the UI thread. getSettings
 * turns the caption and the chosen album into the extras map sent with the upload.
 */
package com.google.android.apps.uploader.picasa;

import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.android.apps.uploader.Album;
import com.google.android.apps.uploader.R;
import com.google.android.apps.uploader.UploaderApplication;
import com.google.android.apps.uploader.common.AuthorizationProvider;
import com.google.android.apps.uploader.common.FileMetadata;
import com.google.android.apps.uploader.common.SettingsActivity;
import com.google.android.apps.uploader.common.network.ApplicationException;
import com.google.android.apps.uploader.picasa.network.PicasaConnector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PicasaSettingsActivity extends SettingsActivity {

  private EditText caption;
  private ImageView preview;
  private Spinner albumSelector;
  private Cursor selectorCursor;
  /**
   * Holds "0" when no album has been chosen; getSettings maps that value to "default".
   */
  private String lastSelectedAlbumId = "0";
  /**
   * Id of the row picked in this session; null until onItemSelected runs, and preferred over
   * lastSelectedAlbumId when the album list is refreshed.
   */
  private String sessionAlbumId;

  private static final int PREVIEW_SIZE = 128;
  /**
   * Request code for NewAlbumActivity, matched in onActivityResult.
   */
  private static final int ACTION_CREATE_NEW_ALBUM = 99;
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Mode 0 opens the preferences privately; "0" is used when nothing was stored.
    lastSelectedAlbumId = getSharedPreferences(
        "PicasaPrefs", 0).getString("last_album", 
            "0");
  }
  
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode == ACTION_CREATE_NEW_ALBUM && resultCode == RESULT_OK) {
      // The new album's id comes back in the "_id" extra; if the spinner holds no row with that
      // id, setSpinnerSelection falls back to the first row.
      setSpinnerSelection(data.getStringExtra("_id"));
    }
  }

  @Override
  public boolean onCredentialsResult(int resultCode, Intent data) {
    // The album list is fetched only after the superclass accepts the credentials, so the request
    // can carry an auth token.
    if (super.onCredentialsResult(resultCode, data)) {
      Log.d("MediaUploader", "Getting album list.");
      getAlbums();
      return true;
    }
    return false;
  }

  @Override
  protected View getSettingsView() {
    View view = getLayoutInflater().inflate(
        R.layout.picasa_settings_fields, null);
    caption = (EditText) view.findViewById(R.id.caption);
    caption.requestFocus();
    preview = (ImageView) view.findViewById(R.id.preview);
    albumSelector = (Spinner) view.findViewById(R.id.albums);
    ImageButton newAlbumButton = (ImageButton) view.findViewById(R.id.newAlbumButton);
    newAlbumButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        createNewAlbum();        
      }
    });
    // The cursor stays open while the adapter uses it and is closed in onDestroy.
    selectorCursor = getContentResolver().query(
        PicasaConfig.CONTENT_URI, null, null, null, null);
    // Shows each row's "title" column; the "_id" column is read by the selection listener and
    // setSpinnerSelection.
    SimpleCursorAdapter adapter = new SimpleCursorAdapter(
        this,
        android.R.layout.simple_spinner_item,
        selectorCursor,
        new String[] {"title"},
        new int[] {android.R.id.text1});
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    albumSelector.setAdapter(adapter);
    albumSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, 
          View selection, int pos, long id) {
        // Each spinner item is the cursor moved to that row, so its "_id" column gives the album
        // id.
        Cursor cursor = (Cursor) albumSelector.getItemAtPosition(pos);
        sessionAlbumId = cursor.getString(cursor.getColumnIndex(
            "_id"));
      }
      @Override
      public void onNothingSelected(AdapterView<?> parent) {
        Log.d("MediaUploader", "Nothing selected.");
      }      
    });
    // Restores the earlier album; an id not in the cursor selects row 0 and resets
    // lastSelectedAlbumId to "0".
    setSpinnerSelection(lastSelectedAlbumId);
    return view;
  }

  @Override
  protected void onStart() {
    super.onStart();
    // A screen that the intent closed has no file to describe.
    if (isFinishing()) {
      return;
    }
    // A caption typed before another screen opened stays when this one comes back.
    if (caption.getText().length() == 0) {
      caption.setText(getDefaultTitle());
    }
    Intent intent = getIntent();
    Uri photo = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
    if (photo != null) {
      // The thumbnail is decoded at PREVIEW_SIZE, 128.
      preview.setImageBitmap(FileMetadata.decodeImageThumbnail(photo, PREVIEW_SIZE, this));
    }
  }

  @Override
  protected Map<String, String> getSettings() {
    String albumId = "0";
    getString(R.string.drop_box_name);
    String pictureCaption = caption.getText().toString();

    // A disabled spinner leaves albumId at "0"; lastSelectedAlbumId is updated only from a
    // non-null selected id.
    if (albumSelector.isEnabled()) {
      Cursor cursor = (Cursor) albumSelector.getSelectedItem();
      if (cursor != null) {
        albumId = cursor.getString(cursor.getColumnIndex("_id"));
        cursor.getString(cursor.getColumnIndex("title"));
        if (albumId != null) {
          lastSelectedAlbumId = albumId;
        }
      }
    }
    // "0" stands for no album chosen; upload to the default album then
    if ("0".equals(albumId)) {
      albumId = "default";
    }
    // MasfPicasaConnector.createUploadRequest reads these two keys. Example: caption "Beach" with
    // no album chosen gives PHOTO_CAPTION "Beach" and ALBUM_ID "default".
    HashMap<String, String> extras = new HashMap<String, String>();
    extras.put("com.google.photos.android.uploader.PHOTO_CAPTION", pictureCaption);
    extras.put("com.google.photos.android.uploader.ALBUM_ID", albumId);
    return extras;
  }

  @Override
  protected String getDestination() {
    return getString(R.string.picasa_app_name);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
    // Takes the id saved in onSaveInstanceState in place of the preference read in onCreate.
    lastSelectedAlbumId = savedInstanceState.getString("last_album");
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putString("last_album", lastSelectedAlbumId);
  }

  @Override
  protected void onStop() {
    super.onStop();
    // Persists the choice each time the screen stops, so a later onCreate can read it.
    SharedPreferences settings = getSharedPreferences(
        "PicasaPrefs", 0);
    SharedPreferences.Editor editor = settings.edit();
    editor.putString("last_album", lastSelectedAlbumId);
    editor.commit();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Closes the cursor opened in getSettingsView.
    selectorCursor.close();
  }
  
  private void getAlbums() {
    UploaderApplication app = UploaderApplication.getInstance();
    // The connector registered for this uploader type is cast to PicasaConnector.
    PicasaConnector connector = (PicasaConnector)
      app.getUploadConnector(getUploaderType());
    connector.getAlbums(new PicasaConnector.OnAlbumChangeListener() {
      @Override
      public void albumsChanged(List<Album> albums) {
        // A null list is ignored; an empty list still runs the reselection.
        if (albums != null) {
          ArrayList<ContentValues> values = new ArrayList<ContentValues>();
          for (Album album : albums) {
            values.add(album.toContentValues());
          }
          // Rows go into the provider behind the spinner's cursor; the returned count is only
          // logged.
          int rows = getContentResolver().bulkInsert(PicasaConfig.CONTENT_URI, 
              values.toArray(new ContentValues[values.size()]));
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              // Prefers the album picked this session; setSpinnerSelection resets to row 0 when
              // that id is absent.
              setSpinnerSelection(sessionAlbumId != null 
                  ? sessionAlbumId : lastSelectedAlbumId);
            }
          });
          Log.d("MediaUploader", "Albums returned. Updated " + rows 
              + " in album database.");
        }
      }
      @Override
      public void failed(ApplicationException error) {
        Log.d("MediaUploader", "Album fetch failed.", error);
        // Only authentication failures close the screen; other failures are only logged.
        if (error.isAuthenticationException()) {
          // The callback thread may have no looper, so the toast is shown from the UI thread.
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              Toast.makeText(PicasaSettingsActivity.this, 
                  R.string.toast_failed_auth, Toast.LENGTH_SHORT).show();
              finish();
            }
          });
        }
      } 
    });
  }
  
  private void createNewAlbum() {
    Intent createNewAlbum = new Intent(this, NewAlbumActivity.class);
    startActivityForResult(createNewAlbum, ACTION_CREATE_NEW_ALBUM);  
  }
  
  private void setSpinnerSelection(String id) {
    // Searches the spinner rows one by one, comparing the "_id" column with id as strings.
    // Example: with rows "1", "2", "3" and id "2", position 1 is selected; with id "9" nothing
    // matches, so row 0 is selected and lastSelectedAlbumId becomes "0".
    int cursorSize = albumSelector.getCount();
    for (int i = 0; i < cursorSize; i++) {
      Cursor cursor = (Cursor) albumSelector.getItemAtPosition(i);
      String rowId = cursor.getString(cursor.getColumnIndex(
          "_id"));
      if (id.equals(rowId)) {
        albumSelector.setSelection(i);
        return;
      }
    }
    lastSelectedAlbumId = "0";
    albumSelector.setSelection(0);    
  }

  @Override
  protected String getUploaderType() {
    return "com.google.android.apps.uploader.picasa";  
  }
  @Override
  public int getResourceId(int resId) {
    // Maps the superclass's generic resource keys to the Picasa resources; any other key gives -1.
    switch(resId) {
    case RES_MAIN_TITLE:
      return R.string.picasa_app_name;
    case RES_MAIN_ICON:
      return R.drawable.picasa_main;
    case RES_MAX_FILE_SIZE:
      return R.integer.picasa_max_file_size;
    case RES_FILE_TOO_LARGE_MESSAGE:
      return R.string.picasa_toast_file_too_large;
    }
    return -1;
  }
  
  @Override
  protected AuthorizationProvider getAuthorizationProvider() {
    UploaderApplication app = UploaderApplication.getInstance();
    return app.getAuthorizationProvider(getUploaderType());
  }
}
