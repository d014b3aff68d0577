package com.google.android.apps.uploader;

import java.io.InputStream;

/**
 * Contract for sending one UploadItem's stream, with results reported through an UploadListener.
 */
public interface Uploader {
  public void cancel();

  public void upload(UploadItem upload, InputStream inputStream, AuthProvider authProvider,
      boolean allowContinue, UploadListener callback);
}
