/*
 * Stand-in for the device's Google login service (see GoogleLoginServiceBlockingHelper): it gets
 * the first Google account's token off the main thread and hands the activity a result, as the
 * login screen would: RESULT_OK with "authAccount" and "authtoken", or RESULT_CANCELED.
 */
package com.google.android.googlelogin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.googleapps.GoogleLoginCredentialsResult;

import java.lang.reflect.Method;

public class GoogleLoginServiceHelper {
  public static void getCredentials(final Activity activity, final int requestCode, Bundle extras,
      final boolean requireGoogle, final String service, final boolean notifyAuthFailure) {
    new Thread(new Runnable() {
      @Override
      public void run() {
        final Intent data = new Intent();
        int resultCode = Activity.RESULT_CANCELED;
        try {
          GoogleLoginServiceBlockingHelper helper = new GoogleLoginServiceBlockingHelper(activity);
          String account = helper.getAccount(requireGoogle);
          GoogleLoginCredentialsResult result =
              helper.getCredentials(account, service, notifyAuthFailure);
          if (result != null && result.getCredentialsString() != null) {
            data.putExtra("authAccount", account);
            data.putExtra("authtoken", result.getCredentialsString());
            resultCode = Activity.RESULT_OK;
          }
        } catch (GoogleLoginServiceNotFoundException e) {
          data.putExtra("errorCode", 1);
        }
        final int code = resultCode;
        activity.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            deliver(activity, requestCode, code, data);
          }
        });
      }
    }).start();
  }

  private static void deliver(Activity activity, int requestCode, int resultCode, Intent data) {
    try {
      Method onActivityResult = Activity.class.getDeclaredMethod("onActivityResult",
          int.class, int.class, Intent.class);
      onActivityResult.setAccessible(true);
      onActivityResult.invoke(activity, requestCode, resultCode, data);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }
}
