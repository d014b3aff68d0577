/*
 * Checked exception for upload failures that carries an authentication flag and a numeric reason
 * type; the shorter constructors delegate to the four-argument one, and the message-and-cause form
 * sets the flag to false and the type to 3.
 */
package com.google.android.apps.uploader.common.network;

public class ApplicationException extends Exception {
  private boolean isAuthenticationException;
  private int serverLogReasonType;

  public ApplicationException(String message, Throwable cause,
      boolean isAuthenticationException, int serverLogReasonType) {
    super(message, cause);
    this.isAuthenticationException = isAuthenticationException;
    this.serverLogReasonType = serverLogReasonType;
  }

  public ApplicationException(String message, boolean isAuthenticationException,
      int serverLogReasonType) {
    this(message, null, isAuthenticationException, serverLogReasonType);
  }

  public ApplicationException(String message, Throwable cause) {
    this(message, cause, false, 3);
  }

  public boolean isAuthenticationException() {
    return isAuthenticationException;
  }

  public int getServerLogReasonType() {
    return serverLogReasonType;
  }
}
