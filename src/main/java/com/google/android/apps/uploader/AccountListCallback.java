/*
 * Receives the result of an asynchronous account-list request and converts each returned Account
 * into its name. The resulting array goes to the listener. A cancellation goes to onCancelled, and
 * I/O or authenticator failures go to onError.
 */
package com.google.android.apps.uploader;

import android.accounts.Account;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.util.Log;

import java.io.IOException;

final class AccountListCallback implements AccountManagerCallback {
  private AuthCallback listener;

  AccountListCallback(ScopedAuthClient scopedAuthClient, AuthCallback listener) {
    this.listener = listener;
  }

  @Override
  public final void run(AccountManagerFuture accountFuture) {
    try {
      Account[] accounts = (Account[]) accountFuture.getResult();
      // An empty account list produces an empty array, which still goes to onSuccess rather than
      // onError.
      String[] result = new String[accounts.length];
      for (int i = 0; i < accounts.length; i++) {
        result[i] = accounts[i].name;
      }
      Log.d("MediaUploader", "Got " + accounts.length + " accounts");
      listener.onSuccess(result);
    } catch (OperationCanceledException e) {
      listener.onCancelled();
    } catch (IOException e) {
      listener.onError(e);
    } catch (AuthenticatorException e) {
      listener.onError(e);
    }
  }
}
