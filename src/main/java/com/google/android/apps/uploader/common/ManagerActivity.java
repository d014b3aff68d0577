/*
 * Shows every upload from UploadsContentProvider, newest first, and lets the user cancel, retry,
 * pause, resume and clear finished entries. While started, it binds to UploadService and registers
 * as its progress listener. Progress arrives through progressUpdated and is drawn on the views of
 * the row that bindView last drew in the uploading state. An ACTION_UPLOAD intent, seen in onStart
 * or onNewIntent, becomes an UploadInfo (taken from the extras or built from the shared stream),
 * goes to the service through startService, and is then cleared so it is not sent twice.
 */
package com.google.android.apps.uploader.common;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.BaseColumns;
import android.text.format.Formatter;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.apps.uploader.R;
import com.google.android.apps.uploader.UploaderApplication;

import java.util.HashMap;

/**
 * The activity that presents upload details to the user.
 */
public class ManagerActivity extends ListActivity implements ServiceConnection,
    UploadService.ProgressListener {
  /**
   * Extras read by parseUploadInfo: the uploader type is required, the destination may be absent
   * and then stays null.
   */
  public static final String EXTRA_UPLOADER_TYPE =
      "com.google.android.apps.uploader.extra.uploaderType";
  public static final String EXTRA_DESTINATION =
      "com.google.android.apps.uploader.extra.destination";

  /**
   * Each key is set to true once its explanation dialog has been shown, so that dialog appears
   * only once for the app's stored preferences.
   */
  private static final String KEY_EXPLAINED_CLEANUP = "explainedCleanup";
  private static final String KEY_EXPLAINED_WIFI = "explainedWifi";

  private ManagerListAdapter listAdapter;
  private UploadsQueue queue;
  private UploadService service;
  /**
   * These point at the views of the row last bound in the UPLOADING state; they stay null until
   * such a row is drawn, and progressUpdater skips them while null.
   */
  private TextView percentTextView;
  private ProgressBar progressBar;
  private UploaderApplication application;
  private boolean explainedCleanup;
  private boolean explainedWifi;

  private static final int MENU_CLEANUP = Menu.FIRST;
  private static final int MENU_PAUSE = Menu.FIRST + 1;
  private static final int MENU_RESUME = Menu.FIRST + 2;
  private static final int CONTEXT_MENU_CANCEL = Menu.FIRST;
  private static final int CONTEXT_MENU_RETRY = Menu.FIRST + 1;

  /**
   * Holds the latest percent from the service; progressUpdated writes it and progressUpdater reads
   * it on the UI thread.
   */
  private int progressPercent;
  private Runnable progressUpdater = new Runnable() {
    @Override public void run() {
      if (progressBar != null) {
        progressBar.setProgress(progressPercent);
      }
      if (percentTextView != null) {
        percentTextView.setText(progressPercent + "%");
      }
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.manager_activity);
    application = UploaderApplication.getInstance();
    queue = application.getUploadsQueue();
    // Sorting by _ID descending puts the newest upload on top; startManagingCursor ties the cursor
    // to this activity's lifecycle.
    Cursor cursor = getContentResolver().query(UploadsContentProvider.CONTENT_URI, null, null,
        null, BaseColumns._ID + " DESC");
    startManagingCursor(cursor);
    listAdapter = new ManagerListAdapter(cursor);
    setListAdapter(listAdapter);
    setTitle(getString(R.string.application_name));
    getListView().setEmptyView(findViewById(R.id.empty));
    registerForContextMenu(getListView());

    SharedPreferences pref = getSharedPreferences("MediaUploader", MODE_PRIVATE);
    explainedCleanup = pref.getBoolean(KEY_EXPLAINED_CLEANUP, false);
    explainedWifi = pref.getBoolean(KEY_EXPLAINED_WIFI, false);
  }

  @Override
  public void progressUpdated(int percent) {
    progressPercent = percent;
    // runOnUiThread puts the view update on the UI thread whatever thread reports; because the
    // field is overwritten, only the newest percent is shown.
    runOnUiThread(progressUpdater);
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);
    AdapterView.AdapterContextMenuInfo adaptMenuInfo = (AdapterView.AdapterContextMenuInfo)
        menuInfo;
    // The row id is looked up in the map that bindView fills; only actions valid for the upload's
    // current state are added, so the menu may show just its header.
    UploadInfo uploadInfo = listAdapter.getUploadInfo(adaptMenuInfo.id);
    menu.setHeaderTitle(uploadInfo.getName());
    if (uploadInfo.shouldRetry()) {
      menu.add(Menu.NONE, CONTEXT_MENU_RETRY, 0, R.string.manager_retry);
    }
    if (uploadInfo.isPending()) {
      menu.add(Menu.NONE, CONTEXT_MENU_CANCEL, 0, R.string.manager_cancel);
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    super.onContextItemSelected(item);
    AdapterView.AdapterContextMenuInfo menuInfo =
        (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
    UploadInfo uploadInfo = listAdapter.getUploadInfo(menuInfo.id);
    boolean result = true;
    switch (item.getItemId()) {
      case CONTEXT_MENU_CANCEL:
        int toast = R.string.manager_toast_canceled;
        // The state is checked again because it can change between opening the menu and choosing
        // an item.
        if (uploadInfo.isPending()) {
          if (service != null) {
            service.cancelUpload(uploadInfo);
          }
        } else {
          toast = R.string.manager_toast_not_canceled;
        }
        Toast.makeText(this, toast, Toast.LENGTH_SHORT).show();
        break;
      case CONTEXT_MENU_RETRY:
        // A retry reuses the stored UploadInfo and goes through the same ACTION_UPLOAD path that
        // new uploads take.
        if (uploadInfo.shouldRetry()) {
          Intent intentToRetry = new Intent(this, UploadService.class);
          intentToRetry.setAction(UploadService.ACTION_UPLOAD);
          intentToRetry.putExtra(UploadService.EXTRA_UPLOAD_INFO, uploadInfo);
          startService(intentToRetry);
        }
        break;
      default:
        result = false;
        break;
    }
    return result;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);
    menu.add(Menu.NONE, MENU_CLEANUP, 0, R.string.manager_cleanup).setIcon(
        R.drawable.ic_menu_cleanup);
    menu.add(Menu.NONE, MENU_PAUSE, 0, R.string.manager_pause).setIcon(
        R.drawable.ic_menu_pause_all);
    menu.add(Menu.NONE, MENU_RESUME, 0, R.string.manager_resume).setIcon(
        R.drawable.ic_menu_resume_all);
    return true;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    super.onPrepareOptionsMenu(menu);
    // Cleanup appears only when finished entries exist; pause and resume stay hidden unless the
    // service is bound with pending work, and then only the one matching the service's state is
    // shown.
    menu.findItem(MENU_CLEANUP).setVisible(queue.getResolvedCount() > 0);
    menu.findItem(MENU_PAUSE).setVisible(false);
    menu.findItem(MENU_RESUME).setVisible(false);
    if (service != null && queue.getPendingCount() > 0) {
      if (service.isPaused()) {
        menu.findItem(MENU_RESUME).setVisible(true);
      } else {
        menu.findItem(MENU_PAUSE).setVisible(true);
      }
    }
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    super.onOptionsItemSelected(item);
    boolean result = true;
    switch (item.getItemId()) {
      case MENU_CLEANUP:
        // The first cleanup asks for confirmation and deletes only on OK, but the flag is stored
        // whatever the user picks, so every later cleanup deletes at once.
        if (!explainedCleanup) {
          AlertDialog.Builder builder = new AlertDialog.Builder(this);
          builder.setTitle(R.string.dialog_first_cleanup_title).setMessage(
              R.string.dialog_first_cleanup).setPositiveButton(android.R.string.ok,
              new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                  queue.deleteAllResolved(); // Carry out the deletion.
                }
              }).setNegativeButton(android.R.string.cancel, null).show();
          SharedPreferences pref = getSharedPreferences("MediaUploader", MODE_PRIVATE);
          SharedPreferences.Editor editor = pref.edit();
          editor.putBoolean(KEY_EXPLAINED_CLEANUP, true);
          editor.commit();
          explainedCleanup = true;
        } else {
          queue.deleteAllResolved();
        }
        break;
      case MENU_PAUSE:
        if (service != null && queue.getPendingCount() > 0) {
          // Rows are redrawn so that pending uploads take or lose the paused label that bindView
          // derives from the service state.
          service.pause();
          ((ManagerListAdapter) getListAdapter()).notifyDataSetChanged();
        }
        break;
      case MENU_RESUME:
        if (service != null) {
          service.resume();
          ((ManagerListAdapter) getListAdapter()).notifyDataSetChanged();
        }
        break;
      default:
        result = false;
        break;
    }
    return result;
  }

  /**
   * Called when activity is already running (onStart does not get called), and a new intent is
   * received.
   */
  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    Log.d("MediaUploader", "ManagerActivity.onNewIntent " + intent);
    // Replacing the stored intent lets handleIntent read the new one instead of the intent that
    // first started the activity.
    setIntent(intent);
    handleIntent();
  }

  @Override
  protected void onStart() {
    super.onStart();
    Log.d("MediaUploader", "ManagerActivity.onStart " + getIntent());
    // The intent is handled before binding, since forwarding it needs only startService and not
    // the bound service.
    handleIntent();
    Intent i = new Intent(this, UploadService.class);
    bindService(i, this, BIND_AUTO_CREATE);
    // Paired with setOnTop(false) in onStop, so the flag is true only while this screen is
    // started.
    application.getNotificationManager().setOnTop(true);
  }

  private void handleIntent() {
    Intent intent = getIntent();
    if (UploadService.ACTION_UPLOAD.equals(intent.getAction())) {
      Log.d("MediaUploader", "ManagerActivity.handleIntent " + intent);
      Intent i = new Intent();
      i.setAction(UploadService.ACTION_UPLOAD);
      i.setClass(this, UploadService.class);
      UploadInfo uploadInfo =
          (UploadInfo) intent.getParcelableExtra(UploadService.EXTRA_UPLOAD_INFO);
      // An intent that already carries an UploadInfo, such as a retry, is used as is; a share
      // intent is parsed from its stream and extras.
      if (uploadInfo == null) {
        uploadInfo = parseUploadInfo(intent);
      }
      i.putExtra(UploadService.EXTRA_UPLOAD_INFO, uploadInfo);
      // When parsing fails (no metadata or no uploader type) nothing is started, but the intent is
      // still cleared below.
      if (uploadInfo != null) {
        // The Wi-Fi explanation is shown at most once, on the first upload that needs Wi-Fi; the
        // upload starts without waiting for the dialog to close.
        if (!explainedWifi && uploadInfo.needsWifi()) {
          AlertDialog.Builder builder = new AlertDialog.Builder(this);
          builder.setTitle(R.string.dialog_first_wifi_title).setMessage(R.string.dialog_first_wifi)
              .setPositiveButton(android.R.string.ok, null).show();
          SharedPreferences pref = getSharedPreferences("MediaUploader", MODE_PRIVATE);
          SharedPreferences.Editor editor = pref.edit();
          editor.putBoolean(KEY_EXPLAINED_WIFI, true);
          editor.commit();
          explainedWifi = true;
        }
        startService(i);
      }
      // Only handle intent once.
      intent.setAction(null);
      // onStart calls handleIntent each time the activity becomes visible again, so leaving the
      // action or extras in place would submit the same upload again.
      intent.replaceExtras((Bundle) null);
    }
  }

  private UploadInfo parseUploadInfo(Intent intent) {
    UploadInfo uploadInfo = null;
    FileMetadata metadata = new FileMetadata(this);
    // Returns null when metadata cannot be read or no uploader type is given; the caller then
    // starts nothing.
    if (!metadata.retrieveFileProperties(intent)) {
      Log.w("MediaUploader", "received UPLOAD intent but could not "
          + "retrieve file metadata");
    } else {
      String uploaderType = null;
      String destination = null;
      HashMap<String, String> settings = new HashMap<String, String>();
      Bundle extras = intent.getExtras();
      if (extras == null) {
        Log.w("MediaUploader", "received UPLOAD intent with null extras");
      } else {
        for (String key : extras.keySet()) {
          if (Intent.EXTRA_STREAM.equals(key)) {
            continue; // Processed earlier
          }

          // getString yields null for non-string extras, so those are skipped. Example: string
          // extras for uploader type, destination and a title give uploaderType, destination and a
          // settings map holding only the title.
          String value = extras.getString(key);
          if (value != null) {
            if (EXTRA_UPLOADER_TYPE.equals(key)) {
              uploaderType = value;
            } else if (EXTRA_DESTINATION.equals(key)) {
              destination = value;
            } else {
              settings.put(key, value);
            }
          }
        }
        if (uploaderType != null) {
          uploadInfo = metadata.toUploadInfo(uploaderType, destination, settings);
        } else {
          Log.w("MediaUploader", "received UPLOAD intent without "
              + "uploader type");
        }
      }
    }
    return uploadInfo;
  }

  @Override
  protected void onStop() {
    application.getNotificationManager().setOnTop(false);
    // The binding made in onStart is released even when the service has not connected yet or has
    // disconnected, and the service no longer reports to this stopped screen.
    if (service != null) {
      service.setProgressListener(null);
    }
    unbindService(this);
    // Cleared so that menus and bindView treat the service as unbound until the next
    // onServiceConnected.
    service = null;
    super.onStop();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
  }

  @Override
  public void onServiceConnected(ComponentName name, IBinder serviceBinder) {
    Log.d("MediaUploader", "Connected to upload service.");
    // The binder is cast to UploadService's own binder type, which gives direct access to the
    // service object.
    service = ((UploadService.UploadServiceBinder) serviceBinder).getService();
    service.setProgressListener(this);
    // Rows drawn before the connection could not know the service was paused, so they are redrawn
    // to show the paused label.
    if (service.isPaused()) {
      ((ManagerListAdapter) getListAdapter()).notifyDataSetChanged();
    }
  }

  @Override
  public void onServiceDisconnected(ComponentName name) {
    Log.d("MediaUploader", "Disconnected from upload service.");
    service.setProgressListener(null);
    service = null;
  }

  /**
   * Adapts UploadsQueue's content for presentation in this screen's ListActivity.
   */
  private class ManagerListAdapter extends ResourceCursorAdapter {
    /**
     * Maps each upload's guid to its UploadInfo. Entries are added as rows are bound, so context
     * menu lookups find only rows drawn at least once, and each later bind replaces the entry with
     * fresh data.
     */
    private HashMap<Long, UploadInfo> infoMap;

    public ManagerListAdapter(Cursor cursor) {
      super(ManagerActivity.this, R.layout.upload_list_item, cursor);
      infoMap = new HashMap<Long, UploadInfo>();
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
      UploadInfo uploadInfo = UploadsQueue.loadFromCursor(cursor);
      infoMap.put(uploadInfo.getGuid(), uploadInfo);
      ImageView thumbnailView = (ImageView) view.findViewById(R.id.thumbnail);
      TextView nameLabel = (TextView) view.findViewById(R.id.name);
      TextView destinationLabel = (TextView) view.findViewById(R.id.destination);
      TextView sizeLabel = (TextView) view.findViewById(R.id.size);
      TextView stateLabel = (TextView) view.findViewById(R.id.state);
      TextView detailLabel = (TextView) view.findViewById(R.id.detail);
      ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
      TextView percentTextView = (TextView) view.findViewById(R.id.percent);
      // The application-wide cache keyed by guid spares decoding the stored PNG bytes on every
      // bind.
      Bitmap thumbnailBitmap = application.getThumbnail(uploadInfo.getGuid());
      if (thumbnailBitmap == null) {
        byte[] thumbnail = uploadInfo.getThumbnail();
        thumbnailBitmap = BitmapFactory.decodeByteArray(thumbnail, 0, thumbnail.length);
        application.putThumbnail(uploadInfo.getGuid(), thumbnailBitmap);
      }
      thumbnailView.setImageBitmap(thumbnailBitmap);
      nameLabel.setText(uploadInfo.getName());
      destinationLabel.setText(uploadInfo.getDestination());
      String formattedSize = Formatter.formatFileSize(ManagerActivity.this,
          uploadInfo.getBytesTotal());
      sizeLabel.setText(formattedSize);

      // Hide progress bar and percentage by default, reveal inside
      // UPLOADING case.
      progressBar.setVisibility(View.GONE);
      percentTextView.setVisibility(View.GONE);
      detailLabel.setVisibility(View.VISIBLE);
      int stateLabelId = uploadInfo.getState().toStringId();
      // The paused label takes precedence over the stored state for every pending upload while the
      // bound service is paused.
      if (service != null && service.isPaused() && uploadInfo.isPending()) {
        stateLabelId = R.string.state_paused;
        detailLabel.setVisibility(View.GONE);
      } else if (uploadInfo.getState() == UploadInfo.UploadState.UPLOADING) {
        int progress = uploadInfo.getPercentageUploaded();
        progressBar.setProgress(progress);
        percentTextView.setText(progress + "%");
        progressBar.setVisibility(View.VISIBLE);
        percentTextView.setVisibility(View.VISIBLE);
        detailLabel.setVisibility(View.GONE);
        // This row becomes the target of live progress updates; if several rows are uploading, the
        // last one bound is the one that updates.
        ManagerActivity.this.progressBar = progressBar;
        ManagerActivity.this.percentTextView = percentTextView;
      }
      stateLabel.setText(stateLabelId);
      detailLabel.setText(uploadInfo.getStateDetail());
    }

    public UploadInfo getUploadInfo(long id) {
      return infoMap.get(id);
    }
  }
}
