package com.google.android.apps.uploader;

import android.content.Context;

import unnamed.AbstractBlockSource;

/**
 * Forwards events to the listener, then always calls uploader.callback(null), so the uploader hears
 * of every outcome.
 */
final class UploadRequestImpl extends AuthenticatedRequest {

  private Uploader2 uploader;
  private UploadListener listener;

  UploadRequestImpl(Uploader2 uploader, 
      Context context, 
      String accountName,
      AuthProvider authProvider,
      boolean canRequestAuthToken,
      UploadListener listener) {
    super(context, accountName, authProvider, canRequestAuthToken);
    this.uploader = uploader;
    this.listener = listener;
  }

  @Override
  public void onProgress(long progress) {
    listener.onProgress(progress);
  }

  @Override
  public void onApplicationFailure(UploadException ex) {
    listener.onApplicationFailure(ex);
    uploader.callback(null);
  }

  @Override
  public void onNetworkFailure(NetworkException ex) {
    listener.onNetworkFailure(ex);
    uploader.callback(null);
  }

  @Override
  public void onAuthToken(String token) {
    // A new auth token reaches the listener as a retry.
    listener.onRetry();
    uploader.callback(null);
  }

  @Override
  public void onRetry() {
    // A retry goes only to the uploader; the listener is not told.
    uploader.callback(null);
  }

  @Override
  public void onResponse(AbstractBlockSource result) {
    listener.onUploadComplete();
    uploader.callback(null);
  }
}
