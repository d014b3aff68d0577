package com.google.android.apps.uploader.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public abstract class AuthorizationProvider {
  protected final Context context;

  public static final int RESULT_USER_CANCELED  = Activity.RESULT_FIRST_USER + 1;
  public static final int AUTH_REQUEST = 0;
  public static final int INVALIDATE_REQUEST = 1;

  private String authToken;
  private String username;

  public AuthorizationProvider(Context context) {
    this.context = context;
  }

  /**
   * Request credentials needed for authorization through the given activity.
   * The credentials must subsequently be passed to decodeCredentials.
   */
  public abstract void requestCredentials(SettingsActivity context);

  /**
   * Invalidate the auth token and request a new one.
   */
  public abstract void refreshAuthToken();

  /**
   * Decode the authorization credentials returned by the associated activity.
   * @param resultCode the result code returned by the activity
   * @param data the data contained in the activity result
   * @return success or failure
   */
  public boolean decodeCredentials(int resultCode, Intent data) {
    boolean success = false;

    switch (resultCode) {
      case Activity.RESULT_OK:
        Log.d("MediaUploader", "Credentials result OK");
        success = decodeOk(data);
        break;
      case Activity.RESULT_CANCELED:
        Log.d("MediaUploader", "Credentials result Canceled");
        success = decodeCanceled(data);
        break;
    }

    return success;
  }

  private boolean decodeOk(Intent data) {
    String account = data.getStringExtra("authAccount");
    String authToken = data.getStringExtra("authtoken");
    boolean success = (authToken != null && account != null);

    if (success) {
      setUsername(extractUsername(account));
      setAuthToken(authToken);
    }

    return success;
  }

  private boolean decodeCanceled(Intent data) {
    if (data != null && data.hasExtra("errorCode")) {
      int code = data.getIntExtra("errorCode", 0);
      switch (code) {
      case 0:
        Log.w("MediaUploader", "Google Login Service not found");
        break;
      case 1:
        Log.w("MediaUploader", "Google Login Service verification failed");
        break;
      }
    } else {
      Log.i("MediaUploader", "Login request was canceled");
    }
    return false;
  }

  protected String extractUsername(String account) {
    int atIndex = (account != null) ? account.indexOf("@") : -1;
    return atIndex >= 0 ? account.substring(0, atIndex) : account;
  }

  protected void setAuthToken(String authToken) {
    this.authToken = authToken;
  }

  public String getAuthToken() {
    return authToken;
  }

  protected void setUsername(String username) {
    this.username = username;
  }

  public String getUsername() {
    return username;
  }

  public boolean isLoggedIn() {
    return authToken != null;
  }

  @Override public String toString() {
    return username + " logged in " + isLoggedIn();
  }
}
