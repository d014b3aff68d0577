/*
 * Stand-in for the login service's credentials result, over the AccountManager (see
 * GoogleLoginServiceBlockingHelper).
 */
package com.google.android.googleapps;

import android.content.Intent;

public class GoogleLoginCredentialsResult {
  private final String account;
  private final String credentials;

  public GoogleLoginCredentialsResult(String account, String credentials) {
    this.account = account;
    this.credentials = credentials;
  }

  public String getAccount() {
    return account;
  }

  /**
   * The login screen to show when the user must act first; the stand-in never needs one.
   */
  public Intent getCredentialsIntent() {
    return null;
  }

  /** The auth token, or null when the account has none. */
  public String getCredentialsString() {
    return credentials;
  }
}
