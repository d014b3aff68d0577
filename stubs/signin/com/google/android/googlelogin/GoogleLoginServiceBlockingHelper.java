/*
 * Stand-in for the device's Google login service, which can't be had here. It answers from the
 * AccountManager's com.google accounts and tokens, which the device stand-in's sign-in supplies.
 * Calls block, so they run off the main thread.
 */
package com.google.android.googlelogin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.google.android.googleapps.GoogleLoginCredentialsResult;

public class GoogleLoginServiceBlockingHelper {
  /** The account could not be signed in for the service. */
  public static class AuthenticationException extends Exception {
    public AuthenticationException(Throwable cause) {
      super(cause);
    }
  }

  private final AccountManager accounts;

  public GoogleLoginServiceBlockingHelper(Context context)
      throws GoogleLoginServiceNotFoundException {
    accounts = AccountManager.get(context);
    if (accounts == null) {
      throw new GoogleLoginServiceNotFoundException("No account service");
    }
  }

  /** The first Google account's name, or null when there is none. */
  public String getAccount(boolean requireGoogle) {
    Account[] google = accounts.getAccountsByType("com.google");
    return google.length == 0 ? null : google[0].name;
  }

  public String[] getAccounts() {
    Account[] google = accounts.getAccountsByType("com.google");
    String[] names = new String[google.length];
    for (int i = 0; i < google.length; i++) {
      names[i] = google[i].name;
    }
    return names;
  }

  public String getAuthToken(String account, String service) throws AuthenticationException {
    try {
      return accounts.blockingGetAuthToken(new Account(account, "com.google"), service, false);
    } catch (Exception e) {
      throw new AuthenticationException(e);
    }
  }

  /** The token held for the service, without signing in for one. */
  public String peekCredentials(String account, String service) {
    return accounts.peekAuthToken(new Account(account, "com.google"), service);
  }

  public GoogleLoginCredentialsResult getCredentials(String account, String service,
      boolean notifyAuthFailure) {
    if (account == null) {
      return null;
    }
    try {
      return new GoogleLoginCredentialsResult(account, accounts.blockingGetAuthToken(
          new Account(account, "com.google"), service, notifyAuthFailure));
    } catch (Exception e) {
      return null;
    }
  }

  public void invalidateAuthToken(String authToken) {
    accounts.invalidateAuthToken("com.google", authToken);
  }
}
