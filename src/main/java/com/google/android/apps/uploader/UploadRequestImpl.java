package com.google.android.apps.uploader;

import android.content.Context;

import unnamed.AbstractBlockSource;

/**
 * Forwards events to the listener, then always calls session.callback(null), so the session hears
 * of every outcome.
 */
final class UploadRequestImpl extends AuthenticatedRequest {

  private Uploader2 session;
  private UploadListener listener;

  UploadRequestImpl(Uploader2 session, 
      Context context, 
      String accountName,
      AuthProvider authProvider,
      boolean workaroundEnabled,
      UploadListener listener) {
    super(context, accountName, authProvider, workaroundEnabled);
    this.session = session;
    this.listener = listener;
  }

  @Override
  public void onProgress(long progress) {
    listener.onProgress(progress);
  }

  @Override
  public void onApplicationFailure(UploadException ex) {
    listener.onApplicationFailure(ex);
    session.callback(null);
  }

  @Override
  public void onNetworkFailure(NetworkException ex) {
    listener.onNetworkFailure(ex);
    session.callback(null);
  }

  @Override
  public void onAuthToken(String token) {
    // A new auth token reaches the listener as a retry.
    listener.onRetry();
    session.callback(null);
  }

  @Override
  public void onRetry() {
    // A retry goes only to the session; the listener is not told.
    session.callback(null);
  }

  @Override
  public void onResponse(AbstractBlockSource result) {
    listener.onUploadComplete();
    session.callback(null);
  }
}
