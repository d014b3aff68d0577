package com.google.android.apps.uploader.common;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.ConditionVariable;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.android.apps.uploader.R;
import com.google.android.apps.uploader.UploaderApplication;
import com.google.android.apps.uploader.common.network.ApplicationException;
import com.google.android.apps.uploader.common.network.NetworkException;
import com.google.android.apps.uploader.common.network.UploadConnector;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Service that uploads the queued files.
 */
public class UploadService extends Service implements Runnable {

  /**
   * Name of the intent action to upload a file.
   */
  public static final String ACTION_UPLOAD = "com.google.android.apps.uploader.action.UPLOAD";

  /**
   * Name of the extra containing the upload info.
   */
  public static final String EXTRA_UPLOAD_INFO =
      "com.google.android.apps.uploader.extra.uploadInfo";

  /**
   * Both the upload wait and the stalled-progress check use this 60 s limit, so a stalled request
   * is detected between one and two minutes after its last progress.
   */
  private static final long PROGRESS_UPDATE_TIMEOUT = 60 * 1000;

  private UploaderApplication application;
  private UploadsQueue queue;
  private UploadsNotificationManager notificationManager;
  private RetryPolicy retryPolicy;
  private UploadConnector currentConnector;
  /**
   * Closed just before each request is made. It is opened by every listener outcome, and by
   * cancel, pause and wifi changes, so the worker waiting in upload() can move on.
   */
  private ConditionVariable uploadBlocker = new ConditionVariable();
  /**
   * Created open in onCreate, so the worker passes freely until pause() closes it.
   */
  private ConditionVariable pauseBlocker;
  private long lastProgressUpdate;

  /**
   * Set by the retry callback and read by upload() after its wait, which then starts the same
   * upload again at once. It is passed to the connector and cleared with each new request.
   */
  private boolean secondChance;
  private DataConnectionStateListener dataConnectionStateListener;
  private boolean dataConnected;
  private boolean wifiConnected;
  /**
   * Null means no worker is running. run() sets it back to null, under the lock that wakeUp
   * holds, when it finds nothing pending, so a later wakeUp starts a fresh thread.
   */
  private Thread uploadThread;
  private boolean paused;
  private IBinder binder;
  private ProgressListener progressListener;

  @Override
  public void onCreate() {
    super.onCreate();
    Log.d("MediaUploader", "UploadService.onCreate");
    application = UploaderApplication.getInstance();
    queue = application.getUploadsQueue();
    notificationManager = application.getNotificationManager();
    retryPolicy = new RetryPolicy();
    dataConnectionStateListener = new DataConnectionStateListener();
    dataConnectionStateListener.register();
    pauseBlocker = new ConditionVariable(true);
    // Sets wifiConnected before the first onStart reads it.
    updateWifiState();
  }

  @SuppressWarnings("deprecation")
  @Override
  public void onStart(Intent intent, int startId) {
    super.onStart(intent, startId);

    Log.d("MediaUploader", "UploadService.onStart " + intent);

    if (ACTION_UPLOAD.equals(intent.getAction())) {
      UploadInfo uploadInfo = (UploadInfo) intent.getParcelableExtra(EXTRA_UPLOAD_INFO);
      if (uploadInfo != null) {

        // Mark the upload as retry if it's an existing one.
        boolean isNew = uploadInfo.getState() == UploadInfo.UploadState.NEW;
        // The NEW check above must come before this, since setState overwrites the state it reads.
        if (uploadInfo.needsWifi() && !wifiConnected) {
          uploadInfo.setState(UploadInfo.UploadState.WAITING_FOR_WIFI);
        } else {
          uploadInfo.setState(UploadInfo.UploadState.QUEUED);
        }

        // Add or update the queue.
        synchronized (this) {

          // Add the upload to the permanent queue.
          if (isNew) {
            Log.d("MediaUploader", "UploadService adding " + uploadInfo);
            queue.add(uploadInfo);
          } else {
            Log.d("MediaUploader", "UploadService will retry " + uploadInfo);
            // The upload is already in the queue, so only its state is rewritten here.
            queue.updateState(uploadInfo);

            // Reset retry state and unblock the thread if blocked.
            retryPolicy.resetAndOpen();
          }
        }

        // Stats.
        application.getServerLog().logQueued(uploadInfo);

        // Remember that there is pending work to wake up for.
        application.setWakeUp(true);
      }
    }

    // Handle wifi changes.
    if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
      // Connectivity intents carry no upload info. They only refresh the wifi state, which may
      // cancel the running upload and wake the worker.
      updateWifiState();
    }

    // Start the upload thread if it isn't running.
    wakeUp();

    // Show the pause notification.
    if (paused) {
      // showNotification cancels every notification first, so this replaces whatever upload state
      // was showing.
      notificationManager.showPaused();
    }
  }

  /**
   * Starts at most one worker thread. It does nothing while uploadThread is set.
   */
  private synchronized void wakeUp() {
    if (uploadThread == null) {
      Log.d("MediaUploader", "UploadService starting new thread");
      uploadThread = new Thread(this);
      uploadThread.start();
    }
  }

  /**
   * Worker loop. It waits at the retry gate, then at the pause gate, and then uploads the first
   * pending item. It stops when nothing is pending, or when the first pending item needs wifi and
   * wifi is down. Later items are not tried in that case.
   */
  public void run() {

    // Stats.
    int uploadCount = 0;

    while (true) {

      // Sleep while we wait to retry.
      retryPolicy.block();

      // Sleep while we're paused.
      pauseBlocker.block();

      // Perform the upload.
      UploadInfo uploadInfo;
      synchronized (this) {
        uploadInfo = queue.getFirstPending();
        if (uploadInfo == null) {
          uploadThread = null;
        }
      }
      boolean hasMore = uploadInfo != null;
      if (uploadInfo != null) {
        if (uploadInfo.needsWifi() && !wifiConnected) {
          notificationManager.showUploadState(uploadInfo);
          // The worker exits here. A later connectivity intent or resume() starts a new one
          // through wakeUp.
          hasMore = false;
        } else {
          upload(uploadInfo);
          uploadCount++;
        }
      }

      // Flush uploader stats in batch.
      application.getServerLog().flushLogs();

      // Loop again if there are more pending uploads.
      if (!hasMore) {
        break;
      }
    }

    // Show "All complete" notification if nothing is left over and we actually did something.
    synchronized (this) {
      if (uploadThread == Thread.currentThread()) {
        uploadThread = null;
      }
    }
    // Runs only when something was uploaded in this run. If the worker found nothing to do, the
    // notification and wake-up preference stay as they are.
    if (queue.getPendingCount() == 0 && uploadCount > 0) {
      notificationManager.showFinished();
      application.setWakeUp(false);
    }

    // Stop ourselves, unless a new worker already took the queue.
    synchronized (this) {
      if (uploadThread == null) {
        stopSelf();
      }
    }
    Log.d("MediaUploader", "UploadService stopping self");
  }

  @Override
  public void onDestroy() {
    Log.d("MediaUploader", "UploadService.onDestroy");
    dataConnectionStateListener.telephony.listen(dataConnectionStateListener,
        PhoneStateListener.LISTEN_NONE);
    application.closeUploaders();
    // Events not sent yet are kept for the next run.
    application.getServerLog().close();
  }

  @Override
  public IBinder onBind(Intent intent) {
    // Created once and then returned for every bind.
    if (binder == null) {
      binder = new UploadServiceBinder();
    }
    return binder;
  }

  public void setProgressListener(ProgressListener progressListener) {
    this.progressListener = progressListener;
  }

  /**
   * Blocks the worker until a listener callback, a cancel, a pause or the progress watchdog opens
   * uploadBlocker. It calls itself again for a second chance.
   */
  private void upload(final UploadInfo info) {

    // Open the input stream.
    InputStream inputStream;
    try {
      inputStream = getContentResolver().openInputStream(info.getFileUri());
    } catch (FileNotFoundException e) {
      Log.w("MediaUploader", e);
      info.setState(UploadInfo.UploadState.FAILED, getString(R.string.failed_no_file));
      queue.updateState(info);
      notificationManager.showUploadState(info);
      application.getServerLog().logFailed(info, 1);
      return;
    }

    final InputStream uploadInputStream = inputStream;
    UploadConnector.UploadListener listener = new UploadConnector.UploadListener() {
      public void progressUpdate(long bytesUploaded) {

        // Refreshed on every progress callback, so the watchdog fires only after a full minute
        // with no progress.
        lastProgressUpdate = System.currentTimeMillis();

        // Update the info.
        info.setBytesUploaded(bytesUploaded);
        queue.updateProgress(info);

        // Propagate to any registered listener.
        if (progressListener != null) {
          progressListener.progressUpdated(info.getPercentageUploaded());
        }

        // Reset retry policy.
        retryPolicy.reset();
      }

      public void uploadComplete() {
        synchronized (UploadService.this) {

          Log.d("MediaUploader", "UploadListener.uploadComplete");

          // Close the current request.
          info.setState(UploadInfo.UploadState.COMPLETED);
          queue.updateState(info);

          // Reset retry policy.
          retryPolicy.reset();

          // Signal main loop.
          uploadBlocker.open();

          // Clear the upload request.
          currentConnector = null;

          // Stats.
          application.getServerLog().logCompleted(info);
        }
      }

      public void retry() {
        synchronized (UploadService.this) {

          Log.d("MediaUploader", "UploadListener.retry");

          // Only the worker reads this, after its wait ends. Calling upload() directly skips the
          // retry and pause gates.
          secondChance = true;

          // The main loop will retry the upload immediately.
          retryPolicy.reset();
          uploadBlocker.open();
          currentConnector = null;
        }
      }

      public void networkFailure(String uploadTicket, NetworkException exception) {
        synchronized (UploadService.this) {

          Log.d("MediaUploader", "UploadListener.networkFailure", exception);

          // Warn if the failed request's ticket differs from the current upload's ticket.
          String currentUploadTicket = info.getUploadTicket();
          // The watchdog passes the current ticket, so only failures reported by the connector can
          // log this mismatch.
          if (!currentUploadTicket.equals(uploadTicket)) {
            Log.w("MediaUploader", "Current ticket " + currentUploadTicket
                + " not equal to failed request ticket " + uploadTicket);
          }

          // Update the upload state and detail message, using the data connection state to
          // determine how we get back to the uploading state.
          UploadInfo.UploadState uploadState;
          String uploadStateDetail = null;
          // With no connection at all, the retry gate stays shut until some resetAndOpen call
          // reopens it. That happens when data returns, an existing upload is started again, an
          // upload is canceled, or the uploads are paused.
          if (!dataConnected && !wifiConnected) {
            retryPolicy.waitIndefinitely();
            uploadState = UploadInfo.UploadState.WAITING_TO_RETRY;
            uploadStateDetail = getString(R.string.retry_no_data);
          } else if (retryPolicy.incrementRetryInterval()) {
            uploadState = UploadInfo.UploadState.WAITING_TO_RETRY;
            int resourceId = retryPolicy.getRetryIntervalResourceId();
            // -1 means there is no message for this interval, and the detail stays null.
            if (resourceId != -1) {
              uploadStateDetail = getString(resourceId);
            }
          } else {
            uploadState = UploadInfo.UploadState.FAILED;
            uploadStateDetail = getString(R.string.failed_network_error);
            retryPolicy.reset();
            application.getServerLog().logFailed(info, 3);
          }

          // Update the info.
          info.setState(uploadState, uploadStateDetail);
          queue.updateState(info);
          notificationManager.showUploadState(info);

          // Cancel the current upload.
          cancelCurrentUpload();

          // Signal the main loop.
          uploadBlocker.open();
        }
      }

      public void applicationFailure(ApplicationException e) {
        synchronized (UploadService.this) {

          Log.d("MediaUploader", "UploadListener.applicationFailure", e);
          // No need to retry; just unblock the thread and display the error.
          info.setState(UploadInfo.UploadState.FAILED, e.getMessage());
          queue.updateState(info);
          notificationManager.showUploadState(info);

          // Reset retry policy.
          retryPolicy.reset();

          // Signal main loop.
          uploadBlocker.open();

          // Clear the upload request.
          currentConnector = null;

          // Stats.
          application.getServerLog().logFailed(info, e.getServerLogReasonType());
        }
      }
    };

    // Callbacks lock the same monitor, so none can run before this block ends. Closing the blocker
    // first stops an open left over from the previous upload from ending the wait at once.
    synchronized (this) {

      // Update the info.
      info.setState(UploadInfo.UploadState.UPLOADING);
      queue.updateState(info);
      notificationManager.showUploadState(info);

      // Reset the blocked state before starting the upload request.
      uploadBlocker.close();

      // Get the upload connector for the uploader.
      currentConnector = application.getUploadConnector(info.getUploaderType());

      // Make the upload request.
      currentConnector.makeUploadRequest(info, uploadInputStream, listener, secondChance);

      // Reset timeout.
      lastProgressUpdate = System.currentTimeMillis();

      // Clear the second chance flag.
      secondChance = false;

      // Stats.
      application.getServerLog().logStarted(info);
    }

    // Wait for the upload request to finish.
    Log.d("MediaUploader", "Waiting for upload request ...");
    // block() returns false on timeout. Example: the wait times out at 60 s and the last progress
    // came at 45 s, a 15 s gap, so the loop waits again.
    while (!uploadBlocker.block(PROGRESS_UPDATE_TIMEOUT)) {
      synchronized (this) {

        // If the upload has actually been progressing, keep going. The progress could have
        // just been really slow.
        long timeNow = System.currentTimeMillis();
        if (timeNow - lastProgressUpdate > PROGRESS_UPDATE_TIMEOUT) {
          Log.w("MediaUploader", "Progress update timed out, notifying as a network"
              + " failure");
          // The lock on this monitor is already held, and Java locks are reentrant. The callback
          // therefore runs here, on the worker thread.
          listener.networkFailure(info.getUploadTicket(), null);
          break;
        }
      }
    }
    Log.d("MediaUploader", "... continuing after upload request");

    // Close the input stream.
    if (uploadInputStream != null) {
      try {
        uploadInputStream.close();
      } catch (IOException e) {
        Log.w("MediaUploader", "Couldn't close stream", e);
      }
    }

    // If a second chance is requested, retry immediately.
    if (secondChance) {
      Log.d("MediaUploader", "Going for a second chance");
      upload(info);
    }
  }

  /**
   * Does nothing when no request is in flight.
   */
  private synchronized void cancelCurrentUpload() {
    if (currentConnector != null) {
      currentConnector.cancelCurrentUploadRequest();
      currentConnector = null;
    }
  }

  /**
   * If the deleted upload is the current one, its request is dropped and both gates are opened, so
   * the worker moves on. An empty queue also clears notifications and ends a pause.
   */
  public synchronized void cancelUpload(UploadInfo uploadInfo) {
    Log.d("MediaUploader", "Canceling upload " + uploadInfo);

    // Remove the upload.
    queue.delete(uploadInfo);
    if (uploadInfo.isCurrent()) {
      cancelCurrentUpload();
      uploadBlocker.open();
      retryPolicy.resetAndOpen();
    }

    // Clear the notifications if the queue is empty and unpause.
    if (queue.getPendingCount() == 0) {
      notificationManager.clear();
      if (isPaused()) {
        resume();
      }
    } else {
      wakeUp();
    }
    application.getServerLog().logCanceled(uploadInfo);
  }

  /**
   * The pause gate is closed before the other gates are opened. The released worker then leaves
   * upload(), passes the retry gate and stops at the pause gate.
   */
  public synchronized void pause() {
    Log.d("MediaUploader", "Pause on");
    paused = true;
    pauseBlocker.close();
    cancelCurrentUpload();
    uploadBlocker.open();
    retryPolicy.resetAndOpen();
    notificationManager.showPaused();
  }

  public synchronized void resume() {
    Log.d("MediaUploader", "Pause off");
    paused = false;
    pauseBlocker.open();
    wakeUp();
  }

  public synchronized boolean isPaused() {
    return paused;
  }

  /**
   * The initial state is read in register(). Callbacks act only when it changes.
   */
  private class DataConnectionStateListener extends PhoneStateListener {
    private TelephonyManager telephony;

    public void register() {
      Log.d("MediaUploader", "Registering DataConnectionStateListener");

      // Register for notifications to data connectivity changes.
      telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
      telephony.listen(this, PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);

      // Initialize the connectivity state.
      dataConnected = telephony.getDataState() == TelephonyManager.DATA_CONNECTED;
    }

    @Override
    public void onDataConnectionStateChanged(int state) {
      boolean connected = state == TelephonyManager.DATA_CONNECTED;
      synchronized (UploadService.this) {
        if (connected != dataConnected) {
          dataConnected = connected;
          if (dataConnected) {
            Log.i("MediaUploader", "Data connection came back, resuming");
            // Wakes a worker that networkFailure left waiting with no connection.
            retryPolicy.resetAndOpen();
          } else {
            Log.i("MediaUploader", "Data connection dropped");
          }
        }
      }
    }
  }

  public class UploadServiceBinder extends Binder {
    /**
     * Package-private, so only callers in this package can reach the service.
     */
    UploadService getService() {
      return UploadService.this;
    }
  }

  public interface ProgressListener {
    void progressUpdated(int progress);
  }

  /**
   * Acts only when the state changes. On a change it moves pending wifi-only uploads, and when
   * wifi is lost it drops the running request. Opening uploadBlocker ends the worker's wait.
   */
  private synchronized void updateWifiState() {
    ConnectivityManager manager =
        (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo networkInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
    // getNetworkInfo returns null when the device has no wifi, which counts as not connected.
    boolean connected = networkInfo != null && networkInfo.getState() == NetworkInfo.State.CONNECTED;
    if (connected != wifiConnected) {
      wifiConnected = connected;
      if (!wifiConnected) {
        cancelCurrentUpload();
      }
      queue.updatePendingWifi(wifiConnected);
      uploadBlocker.open();
    }
  }
}
