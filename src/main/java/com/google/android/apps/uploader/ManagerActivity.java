/*
 * Shows the upload list from the uploads provider, newest first, and lets the user cancel, retry,
 * pause, resume or clear uploads. Upload intents that reach the activity are turned into service
 * intents by handleIntent, called from onResume at most once per intent. Between onStart and
 * onStop the activity is bound to UploadService, acts as its progress listener and keeps the
 * notifier silent. The service field is null outside that window and until the connection arrives,
 * so each use of it is guarded.
 */
package com.google.android.apps.uploader;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import unnamed.UploadIntentHelper;

/**
 * The main activity, which displays upload progress.
 */
public class ManagerActivity extends ListActivity
    implements ServiceConnection, ProgressListener {

  /**
   * Context menu item ids. They may share values with the option menu ids below because each menu
   * is handled by its own callback.
   */
  private static final int MENU_CANCEL = 1;

  private static final int MENU_RETRY = 2;

  /**
   * Option menu item ids, looked up again in onPrepareOptionsMenu and onOptionsItemSelected.
   */
  private static final int MENU_CLEANUP = 1;

  private static final int MENU_PAUSE = 2;

  private static final int MENU_RESUME = 3;

  private UploadIntentHelper intentHelper;

  private UploadListAdapter adapter;

  UploaderApplication app;

  UploadService service;

  UploadDatabase queue;

  /**
   * Latest percentage reported by the service, stored before updateTask is posted.
   */
  int progress;

  /**
   * Mirrors the stored preference, so the first cleanup shows an explanation instead of removing
   * anything.
   */
  private boolean cleanupExplained;

  /**
   * The last intent passed to handleIntent. onResume compares by identity, so the same object is
   * never handled twice.
   */
  private Intent pendingIntent;

  TextView statusView;

  ProgressBar progressBar;

  private Runnable updateTask = new ProgressUpdater(this);

  /**
   * Starts an upload.
   *
   * @param intent the intent to handle.
   */
  private void handleIntent(Intent intent) {
    Log.d(UploaderApplication.LOG_TAG, "ManagerActivity.handleIntent " + intent);

    // All three stay null unless the intent carries upload information. The token request and the
    // service start below each run only when their values were set.
    Intent uploadIntent = null;
    String destination = null;
    String account = null;

    if (intent != null) {
      if (UploadIntentHelper.isUploadAction(intent)) {
        // Extract upload information from the intent.
        UploadItem upload = intentHelper.getUploadInfo(intent);
        if (upload != null) {
          // Create an upload intent.
          uploadIntent = intentHelper.createUploadIntent(upload);
          destination = upload.getDestination();
          account = upload.getAccount();
        }
      } else if (UploadIntentHelper.isUploadMultipleAction(intent)) {
        // For several items, the first item's destination and account stand for the whole batch
        // when the token is requested.
        ArrayList<UploadItem> uploads = intentHelper.getUploadInfoList(intent);
        if (uploads != null) {
          for (UploadItem upload : uploads) {
            if (app.isOverLimit(upload)) {
              break;
            }
          }

          // Create an upload intent for all items in the upload list.
          uploadIntent = intentHelper.createMultipleUploadIntent(uploads);
          destination = uploads.get(0).getDestination();
          account = uploads.get(0).getAccount();
        }
      }
    }

    // Requests a token whose type is the destination, for the Google account with that name.
    // Passing this activity lets the account framework show any prompt it needs. No callback is
    // given, so the result is not read here.
    if (destination != null && account != null) {
      AccountManager accountManager = AccountManager.get(this);
      Account accountObj = new Account(account, UploaderApplication.GOOGLE_ACCOUNT_TYPE);
      accountManager.getAuthToken(accountObj, destination, null, this, null, null);
    }

    // The intent reaches UploadService.onStart, which queues new items or re-queues others and
    // starts its worker.
    if (uploadIntent != null) {
      startService(uploadIntent);
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.manager_activity);

    this.app = (UploaderApplication) getApplication();
    this.intentHelper = new UploadIntentHelper(this);
    this.queue = app.getQueue();

    // Populate the list view.
    String sortOrder = "_id DESC";
    // Rows come newest first. The managed cursor follows the activity lifecycle, and the
    // provider's notification URI lets the list follow database changes.
    Cursor cursor = getContentResolver().query(UploadsContentProvider.contentUri, null, null, null, sortOrder);
    startManagingCursor(cursor);
    adapter = new UploadListAdapter(this, cursor);
    setListAdapter(adapter);

    final ListView list = getListView();
    list.setOnItemClickListener(new ContextMenuItemClickListener(this));
    list.setEmptyView(findViewById(R.id.empty));
    // A long press on a row builds the menu in onCreateContextMenu.
    registerForContextMenu(list);

    // Read whether the cleanup has already been explained to the user.
    final SharedPreferences prefs = getSharedPreferences(UploaderApplication.PREF_KEY, MODE_PRIVATE);
    // Defaults to false, so on a fresh install the first cleanup only explains.
    cleanupExplained = prefs.getBoolean(UploaderApplication.PREF_KEY_EXPLAINED_CLEANUP, false);
  }

  @Override
  protected void onStart() {
    super.onStart();

    Log.d(UploaderApplication.LOG_TAG, "ManagerActivity.onStart");

    // BIND_AUTO_CREATE creates the service if needed. onServiceConnected arrives later, so service
    // stays null until then.
    bindService(new Intent(this, UploadService.class), this, Context.BIND_AUTO_CREATE);
    // The notifier is silent while this screen is visible, and onStop turns sound back on.
    app.getNotifier().setSilent(true);
  }

  @Override
  protected void onResume() {
    super.onResume();

    // Example: launch intent A is handled and pendingIntent becomes A. setIntent(null) makes the
    // next resume see null, which differs from A, so handleIntent(null) runs and does nothing;
    // after that, null matches and nothing runs. onNewIntent setting intent B makes the following
    // resume handle B.
    Intent intent = getIntent();
    Log.d(UploaderApplication.LOG_TAG, "ManagerActivity.onResume " + intent);

    // Handle each intent only once.
    if (intent != pendingIntent) {
      pendingIntent = intent;
      handleIntent(intent);
    }

    // Clear the intent so that it is not handled again.
    setIntent(null);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
  }

  @Override
  protected void onStop() {
    // Sound is turned back on before unbinding. The binding made in onStart is released even when
    // the service has not connected yet or has disconnected.
    app.getNotifier().setSilent(false);
    if (service != null) {
      // Detaching the listener stops progress callbacks into an activity that is no longer shown.
      service.setListener(null);
    }
    unbindService(this);
    service = null;
    super.onStop();
  }

  @Override
  public final void onProgressChanged(int progress) {
    // The service may call this off the UI thread, so the value is stored and updateTask is posted
    // with runOnUiThread, because views may only be changed on the UI thread.
    this.progress = progress;
    runOnUiThread(updateTask);
  }

  @Override
  public void onServiceConnected(ComponentName name, IBinder binder) {
    Log.d(UploaderApplication.LOG_TAG, "Connected to upload service.");
    // onBind returns an UploadBinder that holds the service instance, so the cast gives direct
    // access to the service object.
    service = ((UploadBinder) binder).service;
    service.setListener(this);
    // When the service is already paused, the list is redrawn, as pause and resume also do.
    if (service.isPaused()) {
      ((UploadListAdapter) getListAdapter()).notifyDataSetChanged();
    }
  }

  @Override
  public void onServiceDisconnected(ComponentName name) {
    Log.d(UploaderApplication.LOG_TAG, "Disconnected from upload service.");
    service.setListener(null);
    service = null;
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);

    Log.d(UploaderApplication.LOG_TAG, "ManagerActivity.onNewIntent");

    // The activity will be resumed after this call, but the new intent
    // has not been consumed yet.
    setIntent(intent);
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    super.onContextItemSelected(item);

    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
        .getMenuInfo();
    // info.id is the row _id from the cursor adapter, used to look up the matching UploadItem.
    UploadItem upload = adapter.getUpload(info.id);

    switch (item.getItemId()) {
      case MENU_CANCEL:
        // Default message. Only an active upload counts as canceled, and the toast says so even
        // when the service is not bound and nothing reaches it.
        int resId = R.string.manager_toast_not_canceled;
        if (upload.isActive()) {
          if (service != null) {
            service.cancel(upload);
          }
          resId = R.string.manager_toast_canceled;
        }
        Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
        return true;

      case MENU_RETRY:
        // A retry sends the existing item to the service. Its state is not NEW, so
        // UploadService.onStart re-queues it and ends any retry delay instead of adding a row.
        if (upload.isRetryable()) {
          Intent retryIntent = intentHelper.createUploadIntent(upload);
          startService(retryIntent);
        }
        return true;
    }

    return false;
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, view, menuInfo);

    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
    UploadItem upload = adapter.getUpload(info.id);

    // Items are added only when they apply. An upload that is neither retryable nor active gets a
    // menu showing only its file name.
    menu.setHeaderTitle(upload.getFileName());
    if (upload.isRetryable()) {
      menu.add(0, MENU_RETRY, 0, R.string.manager_retry);
    }
    if (upload.isActive()) {
      menu.add(0, MENU_CANCEL, 0, R.string.manager_cancel);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);

    // All three items are always added, and onPrepareOptionsMenu decides each time the menu opens
    // which of them are visible.
    menu.add(0, MENU_CLEANUP, 0, R.string.manager_cleanup).setIcon(R.drawable.ic_menu_cleanup);
    menu.add(0, MENU_PAUSE, 0, R.string.manager_pause).setIcon(R.drawable.ic_menu_pause_all);
    menu.add(0, MENU_RESUME, 0, R.string.manager_resume).setIcon(R.drawable.ic_menu_resume_all);
    return true;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    super.onPrepareOptionsMenu(menu);

    // Cleanup is offered only when some uploads are finished. Pause and resume are hidden unless
    // the service is bound and uploads are pending. Then exactly one of them is shown.
    menu.findItem(MENU_CLEANUP).setVisible(queue.countUnfinished() > 0);
    menu.findItem(MENU_PAUSE).setVisible(false);
    menu.findItem(MENU_RESUME).setVisible(false);

    if (service != null && queue.countPending() > 0) {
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

    switch (item.getItemId()) {
      case MENU_CLEANUP:
        // On the first cleanup only the dialog is shown and nothing is removed. The flag is stored
        // at once, whichever button is pressed, so the next cleanup calls removeFinished directly.
        if (!cleanupExplained) {
          AlertDialog.Builder builder = new AlertDialog.Builder(this)
              .setTitle(R.string.dialog_first_cleanup_title)
              .setMessage(R.string.dialog_first_cleanup)
              .setPositiveButton(android.R.string.ok, new RetryDialogListener(this))
              .setNegativeButton(android.R.string.cancel, null);
          builder.show();

          final SharedPreferences prefs = getSharedPreferences(UploaderApplication.PREF_KEY,
              MODE_PRIVATE);
          final SharedPreferences.Editor editor = prefs.edit();
          editor.putBoolean(UploaderApplication.PREF_KEY_EXPLAINED_CLEANUP, true);
          // commit writes synchronously, so the stored flag is saved before this method returns.
          editor.commit();
          cleanupExplained = true;
        } else {
          queue.removeFinished();
        }
        return true;

      case MENU_PAUSE:
        // Pause is ignored when nothing is pending, matching the menu's visibility rule. Resume
        // only needs a bound service.
        if (service != null && queue.countPending() > 0) {
          service.pause();
          ((UploadListAdapter) getListAdapter()).notifyDataSetChanged();
        }
        return true;

      case MENU_RESUME:
        if (service != null) {
          service.resume();
          ((UploadListAdapter) getListAdapter()).notifyDataSetChanged();
        }
        return true;
    }

    return false;
  }
}
