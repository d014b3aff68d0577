/*
 * Built either from a message and cause, which defaults to not retryable with code 3, or from a
 * message with an explicit retry flag and code.
 */
package com.google.android.apps.uploader;

/**
 * Error reported for an upload request, with a retry flag and an error code.
 */
public final class UploadException extends Exception {
  private boolean retryable;
  /**
   * Codes used in this document: 2 for a bad response, 4 for a server auth failure, and 3 as the
   * default.
   */
  private int errorCode;

  public UploadException(String message, Throwable cause) {
    this(message, cause, false, 3);
  }

  private UploadException(String message, Throwable cause, boolean retryable, int errorCode) {
    super(message, cause);
    this.retryable = retryable;
    this.errorCode = errorCode;
  }

  public UploadException(String message, boolean retryable, int errorCode) {
    this(message, null, retryable, errorCode);
  }

  public final boolean isRetryable() {
    return retryable;
  }

  public final int getErrorCode() {
    return errorCode;
  }
}
