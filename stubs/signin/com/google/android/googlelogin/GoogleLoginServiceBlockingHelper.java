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

  public GoogleLoginCredentialsResult getCredentials(String account, String service,
      boolean notifyAuthFailure) {
    if (account == null) {
      return null;
    }
    try {
      return new GoogleLoginCredentialsResult(accounts.blockingGetAuthToken(
          new Account(account, "com.google"), service, notifyAuthFailure));
    } catch (Exception e) {
      return null;
    }
  }

  public void invalidateAuthToken(String authToken) {
    accounts.invalidateAuthToken("com.google", authToken);
  }
}
