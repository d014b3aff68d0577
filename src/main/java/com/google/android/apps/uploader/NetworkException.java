package com.google.android.apps.uploader;

/**
 * Retryable error in data transfer.
 */
public final class NetworkException extends Exception {
  /**
   * Wraps only the cause. UploadListener.onNetworkFailure decides whether it is retried.
   */
  public NetworkException(Throwable cause) {
    super(cause);
  }
}
