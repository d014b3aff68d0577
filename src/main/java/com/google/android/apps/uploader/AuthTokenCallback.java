/*
 * Completes an auth-token request for one account by reading the token from the result bundle
 * under the "authtoken" key and passing it to the listener. Cancellation goes to onCancelled, and
 * I/O or authenticator failures go to onError.
 */
package com.google.android.apps.uploader;

import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;

final class AuthTokenCallback implements AccountManagerCallback {
  private String accountName;
  private AuthCallback listener;

  AuthTokenCallback(ScopedAuthClient scopedAuthClient, String accountName,
      AuthCallback listener) {
    this.accountName = accountName;
    this.listener = listener;
  }

  @Override
  public final void run(AccountManagerFuture future) {
    try {
      // The account name is kept only for this log line, and it is logged before getResult, so it
      // appears even when the request failed.
      Log.d("MediaUploader", "Got authToken for " + this.accountName);
      Bundle bundle = (Bundle) future.getResult();
      String authToken = bundle.getString("authtoken");
      listener.onSuccess(authToken);
    } catch (OperationCanceledException e) {
      listener.onCancelled();
    } catch (IOException e) {
      listener.onError(e);
    } catch (AuthenticatorException e) {
      listener.onError(e);
    }
  }
}
