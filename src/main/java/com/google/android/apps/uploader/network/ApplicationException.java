/*
 * Checked exception carrying either a message or, when one is given, a wrapped cause.
 */
package com.google.android.apps.uploader.network;

public class ApplicationException extends Exception{

  public ApplicationException(String message) {
    super(message);
  }

  public ApplicationException(Throwable cause) {
    if (cause != null) {
      super.initCause(cause);
    }
  }
}
