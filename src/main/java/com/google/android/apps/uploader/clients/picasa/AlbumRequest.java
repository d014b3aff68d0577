/*
 * Runs one authenticated album request and reports its outcome to an AlbumCallback.
 * AuthenticatedRequest obtains a token and calls onAuthToken, which signs the prepared
 * HttpRequest2 and queues it on the client's request queue. When the response arrives,
 * PicasaClient.parseFeed turns it into a list for onSuccess. Parse errors, application errors and
 * network errors all end in callback.onFailure.
 */
package com.google.android.apps.uploader.clients.picasa;

import android.content.Context;

import com.google.android.apps.uploader.AuthProvider;
import com.google.android.apps.uploader.AuthenticatedRequest;
import com.google.android.apps.uploader.NetworkException;
import com.google.android.apps.uploader.UploadException;

import unnamed.AbstractBlockSource;
import unnamed.HttpRequest2;

final class AlbumRequest extends AuthenticatedRequest {
    private PicasaClient service;
    private AlbumCallback callback;
    private String title;
    private HttpRequest2 request;

    AlbumRequest(PicasaClient service, Context context, String accountName,
            AuthProvider authProvider, boolean queueRequest, AlbumCallback callback, String title,
            HttpRequest2 request) {
        // queueRequest goes straight to AuthenticatedRequest, so the caller decides it for this
        // request.
        super(context, accountName, authProvider, queueRequest);
        this.service = service;
        this.callback = callback;
        this.title = title;
        this.request = request;
    }

    /**
     * Application-level failure during authenticated request.
     */
    @Override
    public void onApplicationFailure(UploadException uploadException) {
        callback.onFailure(uploadException);
    }

    /**
     * System-level failure during authenticated request.
     */
    @Override
    public void onNetworkFailure(NetworkException networkException) {
        // The network error is wrapped in an UploadException with a null first argument, so the
        // callback handles one error type. AlbumListCallback then checks isRetryable on that
        // wrapper.
        callback.onFailure(new UploadException(null, networkException));
    }

    /**
     * Received auth token for request.
     */
    @Override
    public void onAuthToken(String authToken) {
        // The header has to be added before the request is queued, because the queue may send it
        // at any point after addRequest.
        service.addAuthHeader(request, authToken);
        service.requestQueue.addRequest(request);
    }

    /**
     * Received response from server.
     */
    @Override
    public void onResponse(AbstractBlockSource abstractBlockSource) {
        try {
            // The false flag is the only difference from NewAlbumRequest.onResponse, which passes
            // true. A parse failure goes through onApplicationFailure, so the callback gets
            // onFailure and never onSuccess for this response.
            callback.onSuccess(service.parseFeed(title, abstractBlockSource, false));
        } catch (UploadException uploadException) {
            onApplicationFailure(uploadException);
        }
    }
}
