/*
 * Base for upload requests that turns transport results into outcomes for subclasses. Statuses 200
 * and 201 go to onResponse, 401, 403 and 405 allow at most one token refresh, and any other status
 * or a failed backoff request becomes a non-retryable UploadException. The token is fetched from
 * the AuthProvider at construction. onResult and onRequestComplete both route to handleResponse,
 * errors become a NetworkException passed to onNetworkFailure, and onFinish and the two-argument
 * onProgress forward to overridable hooks.
 */
package com.google.android.apps.uploader;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import unnamed.AbstractBlockSource;
import unnamed.BackoffRequest;
import unnamed.Listener;
import unnamed.ResponseCallback;

public abstract class AuthenticatedRequest implements ResponseCallback, Listener {
    /**
     * Starts as canRequestAuthToken and is cleared on the first auth failure, so a request
     * refreshes its token at most once.
     */
    private boolean retryOnAuthFailure;
    private String accountName;
    private String authToken;
    private AuthProvider authProvider;
    private Context context;

    public AuthenticatedRequest(Context context, String accountName,
            AuthProvider authProvider, boolean canRequestAuthToken) {
        this.context = context;
        this.authProvider = authProvider;
        this.accountName = accountName;
        // With no provider the token stays null and auth failures are never retried.
        if (authProvider != null) {
            authToken = authProvider.getAuthToken(accountName);
        }
        retryOnAuthFailure = canRequestAuthToken;
    }

    /**
     * Classifies the response by the status that getVersion() returns. For example, a 401 with
     * retries allowed and a non-empty refreshed token calls onAuthToken and reports no failure. A
     * second 401 then finds the flag cleared and reports a retryable failure with code 4.
     */
    private void handleResponse(AbstractBlockSource stream) {
        if (stream.getVersion() == 200 || stream.getVersion() == 201) {
            onResponse(stream);
        } else if (stream.getVersion() == 401 ||
                stream.getVersion() == 403 ||
                stream.getVersion() == 405) {

            Log.d("MediaUploader", "Authentication failed");
            boolean retrying = false;
            if (retryOnAuthFailure && (authProvider != null)) {
                Log.d("MediaUploader", "Retrying");
                retryOnAuthFailure = false;
                authToken = authProvider.refreshAuthToken(
                    accountName, authToken);
                // A null or empty refreshed token counts as a failed refresh and falls through to
                // the failure report below.
                if (!TextUtils.isEmpty(authToken)) {
                    onAuthToken(authToken);
                    retrying = true;
                } else {
                    Log.w("MediaUploader", "Could not refresh authToken.");
                }
            } else {
                Log.w("MediaUploader", "Did not refresh authToken.");
            }
            if (!retrying) {
                onApplicationFailure(new UploadException(
                    context.getString(R.string.failed_server_auth),
                    true, 4));
            }
        } else {
            // Reads only the first line of the body for the log; a read error still ends in the
            // same bad-response failure.
            String responseLine = null;
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(stream.openStream()));
                responseLine = in.readLine();
                in.close();
                Log.w("MediaUploader", "Unexpected response " + stream.getVersion() + " " + responseLine);
            } catch (IOException e) {
                Log.w("MediaUploader", "Unexpected response");
            }
            onApplicationFailure(new UploadException(
                    context.getString(R.string.failed_bad_response),
                    false, 2));
        }
    }

    public abstract void onApplicationFailure(UploadException ex);
    public abstract void onAuthToken(String authToken);
    public abstract void onResponse(AbstractBlockSource stream);

    public void onRetry() {}

    public void onProgress(long current) {}

    @Override
    public final void onError(Exception exception) {
        onNetworkFailure(new NetworkException(exception));
    }

    @Override
    public final void onFinish() {
        onRetry();
    }

    @Override
    public final void onProgress(long current, long total) {
        onProgress(current);
    }

    @Override
    public final void onResult(AbstractBlockSource stream) {
        handleResponse(stream);
    }

    public abstract void onNetworkFailure(NetworkException exception);

    /**
     * Any failed backoff request is reported as a bad response with code 2, not as a network
     * failure, whatever the exception.
     */
    @Override
    public final void onRequestFailed(BackoffRequest request, Exception exception) {
        onApplicationFailure(new UploadException(
            context.getString(R.string.failed_bad_response),
            false, 2));
    }

    @Override
    public final void onRequestComplete(BackoffRequest request, AbstractBlockSource stream) {
        handleResponse(stream);
    }
}
