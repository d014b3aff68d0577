/*
 * Checked exception wrapping a message, a cause or both; MasfUploadConnector uses it for failed
 * resumable requests.
 */
package com.google.android.apps.uploader.common.network;

public class NetworkException extends Exception {
  public NetworkException(String message, Throwable cause) {
    super(message, cause);
  }

  public NetworkException(Throwable cause) {
    super(cause);
  }

  public NetworkException(String message) {
    super(message);
  }
}
