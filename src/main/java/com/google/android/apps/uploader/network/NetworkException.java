/*
 * Checked exception for a failed network exchange, built from a message or a cause.
 */
package com.google.android.apps.uploader.network;

/**
 * An unexpected network failure.
 * 
 */
public class NetworkException extends Exception {
  public NetworkException(Throwable cause) {
    super.initCause(cause);
  }
  
  public NetworkException(String msg) {
    super(msg);
  }
}
