/*
 * Gets accounts and tokens of one token type from the AccountManager for a single set of scopes.
 * Listings and the add-account flow both pass the scopes as required features, so they can only
 * return or create accounts that have all of them. Token requests either block on the caller's
 * thread or run asynchronously with an activity that can show a prompt.
 */
package com.google.android.apps.uploader;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.io.IOException;

/**
 * Signs in through the AccountManager with one token type. Only accounts that have every one of
 * the client's scopes as an account feature are offered.
 */
public final class ScopedAuthClient implements AuthProvider {
  /**
   * Account feature names; a client is built with one of these arrays.
   */
  static final String[] LH2_SCOPES = { "service_lh2" };
  static final String[] YOUTUBE_SCOPES = { "service_youtube" };

  private AccountManager accountManager;
  private String authTokenType;
  private String[] scopes;

  ScopedAuthClient(Context context, String authTokenType, String[] scopes) {
    this.accountManager = AccountManager.get(context);
    this.authTokenType = authTokenType;
    this.scopes = scopes;
  }

  @Override
  public void addAccount(Activity activity, AuthCallback listener) {
    // The activity lets the AccountManager start its sign-in screens, and the scopes are passed as
    // the new account's required features.
    accountManager.addAccount(UploaderApplication.GOOGLE_ACCOUNT_TYPE, authTokenType, scopes, null,
        activity, new AddAccountCallback(this, listener), null);
  }

  @Override
  public void getAccounts(AuthCallback listener) {
    // The null handler means the callback runs on the main thread.
    accountManager.getAccountsByTypeAndFeatures(UploaderApplication.GOOGLE_ACCOUNT_TYPE, scopes,
        new AccountListCallback(this, listener), null);
  }

  /**
   * Blocks until the token is known, so it must not run on the main thread. Returns null when
   * there is none.
   */
  @Override
  public String getAuthToken(String account) {
    try {
      // Passing true asks the AccountManager to notify the user when the account needs their
      // attention; this call then yields no token and fails.
      return accountManager.blockingGetAuthToken(
          new Account(account, UploaderApplication.GOOGLE_ACCOUNT_TYPE), authTokenType, true);
    } catch (OperationCanceledException e) {
      Log.w(UploaderApplication.LOG_TAG, e);
    } catch (IOException e) {
      Log.w(UploaderApplication.LOG_TAG, e);
    } catch (AuthenticatorException e) {
      Log.w(UploaderApplication.LOG_TAG, e);
    }
    return null;
  }

  @Override
  public String refreshAuthToken(String accountName, String authToken) {
    // The cached token must be invalidated first, or getAuthToken would receive the same stale
    // token again.
    accountManager.invalidateAuthToken(UploaderApplication.GOOGLE_ACCOUNT_TYPE, authToken);
    return getAuthToken(accountName);
  }

  @Override
  public void requestAuthToken(String account, Activity activity, AuthCallback listener) {
    // Unlike getAuthToken this does not block: the activity lets the AccountManager show a prompt,
    // and the result reaches the listener.
    accountManager.getAuthToken(new Account(account, UploaderApplication.GOOGLE_ACCOUNT_TYPE),
        authTokenType, null, activity, new AuthTokenCallback(this, account, listener), null);
  }
}
