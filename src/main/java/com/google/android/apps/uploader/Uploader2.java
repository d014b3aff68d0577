/*
 * Sends uploads through the shared connection, tracking only the latest request. upload builds a
 * multipart request from the item's URL and request template, inserts the auth token, names the
 * request and queues it, attaching an UploadRequestImpl built with the listener as the request's
 * meta. cancel removes the most recent request.
 */
package com.google.android.apps.uploader;

import android.content.Context;
import android.util.Log;

import java.io.InputStream;

import unnamed.Request;

public final class Uploader2 implements Uploader {
  private RequestForwarder dispatcher;
  private Context context;
  Request currentRequest;

  public Uploader2(Context context) {
    this.context = context;
    this.dispatcher = new RequestForwarder();
  }

  @Override
  public final void cancel() {
    Log.d("MediaUploader", "Canceling current upload request " + currentRequest);
    if (currentRequest != null) {
      dispatcher.removeRequest(currentRequest);
    }
  }

  /**
   * Hears that the current request has ended, whatever its outcome.
   */
  final void callback(Request request) {
    Log.d("MediaUploader", "Upload request ended " + currentRequest);
  }

  @Override
  public final void upload(UploadItem upload, InputStream inputStream, AuthProvider authProvider,
      boolean doRetry, UploadListener listener) {
    UploadStreamWrapper dataStream = new UploadStreamWrapper(this, upload, inputStream);

    String requestTemplate = upload.getRequestTemplate();
    String authToken = null;
    if (authProvider != null) {
      authToken = authProvider.getAuthToken(upload.getAccount());
      if (authToken != null) {
        // Every occurrence of the token marker in the template is replaced; without a token the
        // marker stays in the template as is.
        requestTemplate = requestTemplate.replaceAll("%=_auth_token_=%", authToken);
      } else {
        Log.e("MediaUploader", "got null authToken");
      }
    }
    currentRequest = new MultipartRequestBuilder().buildMultipartRequest(
        upload.getUrl(), requestTemplate, dataStream);
    // A retry appends REFRESHED to the name. The auth-refresh flag passed below is the opposite of
    // doRetry, so a retried upload does not refresh its token again.
    currentRequest.setName(upload.getIdString() + (doRetry ? "REFRESHED" : ""));
    Log.d("MediaUploader", "Uploading ticketID: " + currentRequest.getName());
    currentRequest.resetRetries(3);

    currentRequest.setMeta(new UploadRequestImpl(
        this, context, upload.getAccount(), authProvider, !doRetry, listener));
    dispatcher.addRequest(currentRequest);
  }
}
