/*
 * Receives the outcome of an asynchronous account or token request.
 */
package com.google.android.apps.uploader;

public interface AuthCallback {
  void onSuccess(Object result);
  void onCancelled();
  void onError(Exception e);
}
