/*
 * Account and auth-token operations used for uploads: the asynchronous ones report through an
 * AuthCallback, while the token getters return strings directly.
 */
package com.google.android.apps.uploader;

import android.app.Activity;

public interface AuthProvider {
  public void addAccount(Activity activity, AuthCallback listener);

  public void getAccounts(AuthCallback listener);

  public String getAuthToken(String account);

  public String refreshAuthToken(String accountName, String authToken);

  public void requestAuthToken(String account, Activity activity, AuthCallback listener);
}
