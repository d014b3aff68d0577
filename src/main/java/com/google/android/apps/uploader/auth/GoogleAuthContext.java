/*
 * Holds an account name and its token as a fixed pair, set once in the constructor; neither is
 * checked, so either may be null.
 */
package com.google.android.apps.uploader.auth;

/**
 * A signed-in Google account and its auth token.
 */
public class GoogleAuthContext {
  private final String username;
  private final String authToken;

  public GoogleAuthContext(String username, String authToken) {
    this.username = username;
    this.authToken = authToken;
  }

  public String getUsername() {
    return username;
  }

  public String getAuthToken() {
    return authToken;
  }
}
