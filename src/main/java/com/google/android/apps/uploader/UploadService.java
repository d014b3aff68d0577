package com.google.android.apps.uploader;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.ConditionVariable;
import android.os.IBinder;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;

import unnamed.UploadIntentHelper;

/**
 * A background service that carries out the uploads.
 */
public class UploadService extends Service implements Runnable {

  boolean retryRequested;

  UploadDatabase queue;

  UploaderApplication app;

  UploadNotifier notifier;

  RetryPolicy throttle;

  long lastProgressTime;

  boolean dataConnected;

  boolean wifiConnected;

  ProgressListener listener;

  private DataConnectionListener dataConnectionListener;

  private UploadIntentHelper intentHelper;

  private IBinder binder;

  private WifiManager.WifiLock wifiLock;

  private Thread worker;

  private Uploader uploader;

  /**
   * Closed before each upload starts. Opened by anything that must wake the worker waiting in
   * performUpload.
   */
  ConditionVariable uploadSignal = new ConditionVariable();

  private ConditionVariable unpaused;

  private boolean paused;

  /** The upload the worker is on, or waits to retry; the status screen reports it. */
  private UploadItem current;

  /** The last upload the worker took; its state is the status once nothing is uploading. */
  private UploadItem last;

  private ServiceListener statusListener;

  /** What the first version's status screen hears. */
  public interface ServiceListener {
    void updateStatus(String status, UploadServiceState state);

    void updateProgress(int percent);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    Log.d(UploaderApplication.LOG_TAG, "UploadService.onCreate");

    this.app = (UploaderApplication) getApplication();
    this.app.initMasf();
    this.intentHelper = new UploadIntentHelper(this);
    this.queue = app.getQueue();
    this.notifier = app.getNotifier();
    this.uploader = app.getUploader();
    this.throttle = new RetryPolicy();
    dataConnectionListener = new DataConnectionListener(this);
    dataConnectionListener.startListening();

    WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
    wifiLock = wifiManager.createWifiLock(UploaderApplication.LOG_TAG);
    // Not reference-counted: one release undoes any number of acquires, so the releases in run()
    // and updateWifiState cannot unbalance it.
    wifiLock.setReferenceCounted(false);
    // Starts open, so the worker runs until pause() closes it.
    unpaused = new ConditionVariable(true);

    updateWifiState();
  }

  @Override
  public void onStart(Intent intent, int startId) {
    super.onStart(intent, startId);

    Log.d(UploaderApplication.LOG_TAG, "UploadService.onStart " + intent);

    if (intent != null) {
      if (UploadIntentHelper.isUploadAction(intent)) {
        UploadItem upload = intentHelper.getUploadInfo(intent);
        if (upload != null) {
          // NEW items are added to the queue. Any other state is a retry of an existing row: its
          // state is reset, and the pending retry delay is cancelled so the worker does not sit in
          // it.
          if (upload.getState() == UploadState.NEW) {
            enqueue(upload);
          } else {
            setInitialStatus(upload);
            synchronized (this) {
              Log.d(UploaderApplication.LOG_TAG, "UploadService will retry " + upload);
              queue.updateState(upload);
              throttle.cancel();
            }
            app.getDispatcher().logLaunch(upload);
          }
          app.setWakeUp(true);
        }
      } else if (UploadIntentHelper.isUploadMultipleAction(intent)) {
        ArrayList<UploadItem> uploads = intentHelper.getUploadInfoList(intent);
        if (uploads != null) {
          for (UploadItem upload : uploads) {
            enqueue(upload);
          }
          app.setWakeUp(true);
        }
      }

      // Connectivity broadcasts arrive here too. Any non-null intent also makes sure a worker is
      // running.
      if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
        updateWifiState();
      }

      startWorker();

      if (paused) {
        notifier.notifyPaused();
      }
    }
  }

  @Override
  public void onDestroy() {
    Log.d(UploaderApplication.LOG_TAG, "UploadService.onDestroy");
    dataConnectionListener.stopListening();
  }

  @Override
  public IBinder onBind(Intent intent) {
    // One binder is reused for every bind.
    if (binder == null) {
      binder = new UploadBinder(this);
    }
    return binder;
  }

  private void setInitialStatus(UploadItem upload) {
    // Items over the non-WiFi limit wait unless WiFi is connected.
    if (app.isOverLimit(upload) && !wifiConnected) {
      upload.setState(UploadState.WAITING_FOR_WIFI);
    } else {
      upload.setState(UploadState.QUEUED);
    }
  }

  private void enqueue(UploadItem upload) {
    // Establish the initial status of the upload.
    setInitialStatus(upload);
    synchronized (this) {
      // Add the upload info to the database.
      Log.d(UploaderApplication.LOG_TAG, "UploadService adding " + upload);
      queue.add(upload);
    }

    app.getDispatcher().logLaunch(upload);
  }

  private synchronized void startWorker() {
    // At most one worker at a time. run() clears this field, under this lock, when it finds the
    // queue empty, so an upload queued after that gets a new worker.
    if (worker == null) {
      Log.d(UploaderApplication.LOG_TAG, "UploadService starting new thread");
      worker = new Thread(this);
      worker.start();
    }
  }

  @Override
  public void run() {
    // The loop ends when the queue is empty or the next item is blocked by the WiFi limit. A
    // blocked item is reported and left queued.
    int uploadCount = 0;
    UploadItem upload;

    // Process the upload queue.
    do {
      // Wait for the retry delay, if any.
      throttle.waitForRetry();

      // Wait until the user decides to continue uploading.
      unpaused.block();

      // Select the next upload in the queue.
      synchronized (this) {
        upload = queue.getNextUpload();
        current = upload;
        if (upload == null) {
          worker = null;
        }
      }
      if (upload != null) {
        last = upload;
        // Check that we can upload this item.
        if (!app.isOverLimit(upload) || wifiConnected) {
          performUpload(upload);
          uploadCount++;
        } else {
          notifier.notifyRequestStatus(upload);
          reportStatus();
          upload = null;
        }
      }

      // Flush the event logs.
      app.getDispatcher().sendAll();

    } while (upload != null);

    synchronized (this) {
      if (worker == Thread.currentThread()) {
        worker = null;
      }
    }
    current = null;
    reportStatus();
    // "Finished" is shown only if this run uploaded something and nothing is left pending.
    if (queue.countPending() == 0) {
      if (uploadCount > 0) {
        notifier.notifyFinished();
        app.setWakeUp(false);
      }
    }
    Log.d(UploaderApplication.LOG_TAG, "Releasing WiFi lock");
    wifiLock.release();

    // This service exists only to process the queue, unless a new worker already took it.
    synchronized (this) {
      if (worker == null) {
        stopSelf();
      }
    }
    Log.d(UploaderApplication.LOG_TAG, "UploadService stopping self");
  }

  private void performUpload(UploadItem upload) {
    // Attempt to upload the data, once more for each requested retry.
    try {
      while (true) {
        InputStream inputStream;
        try {
          inputStream = getContentResolver().openInputStream(upload.getFileUri());
        } catch (FileNotFoundException e) {
          // A file that is gone fails its item, and the worker goes on with the next one.
          Log.w(UploaderApplication.LOG_TAG, "Missing upload file " + upload, e);
          new UploadListener(this, upload).onApplicationFailure(
              new UploadException(getString(R.string.failed_no_file), false, 1));
          return;
        }

        UploadListener uploadListener = new UploadListener(this, upload);

        synchronized (this) {
          // Change the state of the upload to show that it is in progress.
          upload.setState(UploadState.UPLOADING);
          queue.updateState(upload);
          notifier.notifyRequestStatus(upload);
          reportStatus();

          // Begin uploading.
          uploadSignal.close();
          uploader.upload(upload, inputStream, app.getSession(upload.getDestination()),
              retryRequested, uploadListener);

          lastProgressTime = System.currentTimeMillis();
          retryRequested = false;
          app.getDispatcher().logClose(upload);
        }
        Log.d(UploaderApplication.LOG_TAG, "Waiting for upload request ...");
        // The interval and the timeout are both 60000 ms. A stalled upload is therefore reported
        // at the first or second check, roughly 60 to 120 s after the last progress.
        while (!uploadSignal.block(UploaderApplication.PROGRESS_CHECK_INTERVAL)) {
          synchronized (this) {
            if (System.currentTimeMillis() - lastProgressTime > UploaderApplication.UPLOAD_PROGRESS_TIMEOUT) {
              Log.w(UploaderApplication.LOG_TAG,
                  "Progress update timed out, notifying as a network failure");
              // A stall is treated like a network failure. The loop then ends without waiting for
              // the signal.
              uploadListener.onNetworkFailure(null);
              break;
            }
          }
        }
        Log.d(UploaderApplication.LOG_TAG, "... continuing after upload request");

        if (inputStream != null) {
          // Release the stream immediately.
          inputStream.close();
        }

        // retryRequested is set during the wait and causes one more pass with a fresh stream.
        if (!retryRequested) {
          return;
        }
        Log.d(UploaderApplication.LOG_TAG, "Going for a second chance");
      }
    } catch (Throwable thrown) {
      // Checked exceptions such as IOException pass through unchanged and undeclared.
      throw rethrow(thrown);
    }
  }

  /** Cancels the current upload. */
  synchronized final void cancelCurrentUpload() {
    uploader.cancel();
  }

  public final void setListener(ProgressListener listener) {
    this.listener = listener;
  }

  /**
   * Updates the WiFi state. The WiFi lock is held while WiFi is connected.
   */
  private synchronized void updateWifiState() {
    boolean wifi = app.isWifiConnected();
    // The lock is acquired and released only when the state changes. Losing WiFi cancels the
    // current upload, which may be over the limit. Opening the signal wakes the worker.
    if (wifi != wifiConnected) {
      wifiConnected = wifi;
      if (wifiConnected) {
        Log.d(UploaderApplication.LOG_TAG, "Acquring WiFi lock");
        wifiLock.acquire();
      } else {
        Log.d(UploaderApplication.LOG_TAG, "Releasing WiFi lock");
        wifiLock.release();
        cancelCurrentUpload();
      }
      queue.setNetworkReady(wifiConnected);
      uploadSignal.open();
    }
  }

  /** Cancels the specified upload. */
  public synchronized final void cancel(UploadItem upload) {
    Log.d(UploaderApplication.LOG_TAG, "Canceling upload " + upload);

    // Only an upload in progress needs interrupting, before its row goes, so no progress report
    // lands on a removed row. The worker is woken once the row is gone, so it does not take the
    // cancelled upload again, and any retry delay is skipped.
    boolean inProgress = upload.isInProgress();
    if (inProgress) {
      // Cancel the current upload which is the one being canceled.
      cancelCurrentUpload();
    }

    // Remove the upload from the run queue.
    queue.remove(upload);
    // A cancelled upload is no longer what the status screen reports.
    if (upload.equals(last)) {
      last = null;
    }

    if (inProgress) {
      uploadSignal.open();
      throttle.cancel();
    }

    // With nothing pending, notifications are cleared and a pause is lifted, so the next upload is
    // not blocked. Otherwise the worker is restarted if it had stopped.
    if (queue.countPending() == 0) {
      notifier.cancelNotifications();
      if (isPaused()) {
        resume();
      }
    } else {
      startWorker();
    }

    app.getDispatcher().logCancel(upload);
  }

  /** Pauses uploading. */
  public final synchronized void pause() {
    Log.d(UploaderApplication.LOG_TAG, "Pause on");
    paused = true;
    // The gate closes first. The worker, once its current upload is cancelled and it is woken,
    // then stops at unpaused.block() rather than starting the next item.
    unpaused.close();
    cancelCurrentUpload();
    uploadSignal.open();
    throttle.cancel();

    notifier.notifyPaused();
  }

  /** Resumes uploading. */
  public final synchronized void resume() {
    Log.d(UploaderApplication.LOG_TAG, "Pause off");
    paused = false;
    unpaused.open();
    startWorker();
  }

  /**
   * Returns true if the user paused uploading and false otherwise.
   */
  public synchronized final boolean isPaused() {
    return paused;
  }

  /** The status screen hears progress as the manager screen does, and each change of status. */
  public final void setUpdateListener(final ServiceListener statusListener) {
    this.statusListener = statusListener;
    setListener(new ProgressListener() {
      @Override
      public void onProgressChanged(int percent) {
        statusListener.updateProgress(percent);
      }
    });
  }

  public final void removeUpdateListener() {
    statusListener = null;
    setListener(null);
  }

  /** Tells the status screen, if one listens, the service's status now. */
  final void reportStatus() {
    ServiceListener listener = statusListener;
    if (listener != null) {
      listener.updateStatus(getDetailedStatusMessage(), getUploadStatus());
    }
  }

  public final UploadServiceState getUploadStatus() {
    UploadItem upload = current;
    if (upload == null) {
      return UploadServiceState.THREAD_COMPLETE;
    }
    return upload.getState() == UploadState.WAITING_TO_RETRY ? UploadServiceState.RETRYING_IN_XX
        : UploadServiceState.UPLOADING_N_OF_M;
  }

  public final int getCurrentProgress() {
    UploadItem upload = current;
    return upload == null ? 0 : upload.getProgressPercent();
  }

  /**
   * The current upload's state, and its detail when it has one; with nothing uploading, the last
   * upload's, or that there are none. A refused sign-in reads as the screen's auth failure.
   */
  public final String getDetailedStatusMessage() {
    UploadItem upload = current == null ? last : current;
    if (upload == null) {
      return getString(R.string.manager_empty);
    }
    if (upload.getState() == UploadState.FAILED
        && getString(R.string.failed_server_auth).equals(upload.getStateDetail())) {
      return getString(R.string.upload_failed_auth);
    }
    String state = getString(upload.getState().getStateLabel());
    return upload.getStateDetail() == null ? state : state + ": " + upload.getStateDetail();
  }

  /** Ends the retry wait now. */
  public final void retryNow() {
    throttle.cancel();
  }

  public final void cancelUpload() {
    UploadItem upload = current;
    if (upload != null) {
      cancel(upload);
    }
  }

  /** Rethrows the given exception unchanged without declaring it. */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // T is inferred as RuntimeException at the call site, but the unchecked cast throws the
    // original Throwable. The return type lets callers write "throw rethrow(...)".
    throw (T) thrown;
  }
}
