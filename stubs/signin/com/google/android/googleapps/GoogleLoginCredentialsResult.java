/*
 * Stand-in for the login service's credentials result, over the AccountManager (see
 * GoogleLoginServiceBlockingHelper).
 */
package com.google.android.googleapps;

public class GoogleLoginCredentialsResult {
  private final String credentials;

  public GoogleLoginCredentialsResult(String credentials) {
    this.credentials = credentials;
  }

  /** The auth token, or null when the account has none. */
  public String getCredentialsString() {
    return credentials;
  }
}
