package com.google.android.apps.uploader;

import android.util.Log;

import java.util.HashMap;

/**
 * Receives the outcome callbacks for one upload request, records them on the request and the
 * service queue, and wakes the service thread.
 */
public class UploadListener {
  UploadService service;
  UploadItem request;

  public UploadListener() {
    /* Do nothing */
  }

  UploadListener(UploadService service, UploadItem request) {
    this.service = service;
    this.request = request;
  }

  /**
   * Splits on CRLF and keeps only lines with a ':', split at the first one. Values keep any space
   * that follows the colon, and any later colon.
   */
  public static HashMap parseHeaders(String headerString) {
    HashMap result = new HashMap();
    String[] lines = headerString.split("\r\n");
    for (String line : lines) {
      String[] parts = line.split(":", 2);
      if (parts.length == 2) {
        result.put(parts[0], parts[1]);
      }
    }
    return result;
  }

  public void onUploadComplete() {
    // Holds the service lock so the state change, queue update and wake-up happen as one step for
    // other holders of that lock.
    synchronized (service) {
      Log.d("MediaUploader", "UploadListener.uploadComplete");

      request.setState(UploadState.COMPLETED);
      service.queue.updateState(request);
      service.reportStatus();

      // Wake up the service thread.
      service.throttle.reset();
      service.uploadSignal.open();

      service.app.getDispatcher().logSuccess(request);
    }
  }

  /**
   * A progress report resets the backoff, so a later network failure starts again at the shortest
   * interval.
   */
  public void onProgress(long bytesUploaded) {
    service.lastProgressTime = System.currentTimeMillis();

    request.setBytesUploaded(bytesUploaded);
    service.queue.updateBytesUploaded(request);

    if (service.listener != null) {
      service.listener.onProgressChanged(request.getProgressPercent());
    }

    // We are making progress. Reset the wait intervals.
    service.throttle.reset();
  }

  public void onApplicationFailure(UploadException ex) {
    synchronized (service) {
      Log.d("MediaUploader", "UploadListener.applicationFailure", ex);

      request.setState(UploadState.FAILED, ex.getMessage());
      service.queue.updateState(request);
      service.notifier.notifyRequestStatus(request);
      service.reportStatus();

      // Wake up the service thread.
      service.throttle.reset();
      service.uploadSignal.open();
      service.app.getDispatcher().logError(request, ex.getErrorCode());
    }
  }

  public void onNetworkFailure(com.google.android.apps.uploader.NetworkException ex) {
    synchronized (service) {
      Log.d("MediaUploader", "UploadListener.networkFailure", ex);

      String detail = null;
      UploadState state;

      // With a data connection or on Wi-Fi, failures step through the timed retry levels.
      // Otherwise the service waits with no timeout until the retry policy is cancelled.
      if (service.dataConnected || service.wifiConnected) {
        // schedule another retry
        if (service.throttle.advance()) {
          state = UploadState.WAITING_TO_RETRY;
          int detailId = service.throttle.getRetryMessageId();
          if (detailId != -1) {
            detail = service.getString(detailId);
          }
        // We hit the maximum retry interval - treat this as a fatal error.
        } else {
          state = UploadState.FAILED;
          detail = service.getString(R.string.failed_network_error);

          // Reset the wait policy for the next request.
          service.throttle.reset();
          // 3 is the same error code UploadException gives a wrapped cause.
          service.app.getDispatcher().logError(request, 3);
        }
      } else {
        service.throttle.useIndefiniteWait();
        state = UploadState.WAITING_TO_RETRY;
        detail = service.getString(R.string.retry_no_data);
      }

      request.setState(state, detail);
      service.queue.updateState(request);
      service.notifier.notifyRequestStatus(request);
      service.reportStatus();
      // The current transfer is cancelled before the service thread is woken.
      service.cancelCurrentUpload();
      service.uploadSignal.open();
    }
  }

  /**
   * Restarts the item from byte zero with a fresh token: the service uploads it once more.
   */
  public void onRetry() {
    synchronized (service) {
      Log.d("MediaUploader", "UploadListener.retry");

      service.retryRequested = true;
      request.setBytesUploaded(0);
      service.throttle.reset();
      service.uploadSignal.open();
    }
  }
}
