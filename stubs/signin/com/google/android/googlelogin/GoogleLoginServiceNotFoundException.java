/*
 * Stand-in for the login service's "service missing" error (see GoogleLoginServiceBlockingHelper).
 */
package com.google.android.googlelogin;

public class GoogleLoginServiceNotFoundException extends Exception {
  public GoogleLoginServiceNotFoundException(String message) {
    super(message);
  }
}
