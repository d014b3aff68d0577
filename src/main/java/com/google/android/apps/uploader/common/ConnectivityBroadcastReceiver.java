package com.google.android.apps.uploader.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.util.Log;

/**
 * Wakes up the Upload Service in response to a boot completed or connectivity change event.
 */
public class ConnectivityBroadcastReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    // Don't start the service if the wake-up preference is off
    SharedPreferences prefs = context.getSharedPreferences("MediaUploader",
        Context.MODE_PRIVATE);
    if (!prefs.getBoolean("wakeUp", false)) {
      Log.i("MediaUploader", "No need to wake up");
      return;
    }

    String action = intent.getAction();

    if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
      Log.i("MediaUploader", "Boot completed, pinging service");
      // Start an UploadService for any boot completed.
      context.startService(new Intent(context, UploadService.class));
    } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
      // Check if we're on WiFi
      NetworkInfo info = (NetworkInfo) intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
      if (info != null && info.getType() == ConnectivityManager.TYPE_WIFI) {
        State state = info.getState();
        if (state == State.CONNECTED || state == State.DISCONNECTED) {
          Log.i("MediaUploader", "WiFi " + (state == State.CONNECTED) + ", pinging service");

          // On WiFi connected/disconnected, start an UploadService, with the intent action set.
          Intent startIntent = new Intent(context, UploadService.class);
          startIntent.setAction(ConnectivityManager.CONNECTIVITY_ACTION);
          context.startService(startIntent);
        }
      }
    }
  }
}
