/*
 * Completes an add-account request by reading the new account's name from the result bundle under
 * the "authAccount" key and handing it to the listener. Cancellation is mapped to onCancelled, and
 * I/O or authenticator failures to onError.
 */
package com.google.android.apps.uploader;

import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;

final class AddAccountCallback implements AccountManagerCallback {
  private AuthCallback listener;

  AddAccountCallback(ScopedAuthClient scopedAuthClient, AuthCallback listener) {
    this.listener = listener;
  }

  @Override
  public final void run(AccountManagerFuture future) {
    try {
      Bundle bundle = (Bundle) future.getResult();
      // If the bundle lacks that key, getString returns null and onSuccess receives null.
      String username = bundle.getString("authAccount");
      Log.d("MediaUploader", "Added account " + username);
      listener.onSuccess(username);
    } catch (OperationCanceledException e) {
      listener.onCancelled();
    } catch (IOException e) {
      listener.onError(e);
    } catch (AuthenticatorException e) {
      listener.onError(e);
    }
  }
}
