/*
 * Wakes the upload service in response to system broadcasts, but only while the "wakeUp" flag in
 * the "MediaUploader" preferences is set. A media-mounted broadcast starts UploadService with no
 * action. A connectivity broadcast about WiFi starts it with the connectivity action attached, and
 * only once WiFi has settled into connected or disconnected, so in-between states such as
 * connecting are ignored.
 */
package com.google.android.apps.uploader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.util.Log;

public class ConnectivityBroadcastReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    SharedPreferences prefs = context.getSharedPreferences("MediaUploader", Context.MODE_PRIVATE);
    // The flag defaults to false, so a missing preference means no wake-up.
    if (!prefs.getBoolean("wakeUp", false)) {
      Log.i("MediaUploader", "No need to wake up");
      return;
    }

    String action = intent.getAction();
    if (Intent.ACTION_MEDIA_MOUNTED.equals(action)) {
      Log.i("MediaUploader", "Media mounted, pinging service");
      context.startService(new Intent(context, UploadService.class));
    } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
      NetworkInfo info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
      if (info != null) {
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
          Intent bounceIntent;
          State state = info.getState();
          if (state == State.CONNECTED || state == State.DISCONNECTED) {
            Log.i("MediaUploader", "WiFi " + (state == State.CONNECTED) + ", pinging service");
            bounceIntent = new Intent(context, UploadService.class);
            // The connectivity action sets this start request apart from the media-mounted one,
            // which carries no action.
            bounceIntent.setAction(ConnectivityManager.CONNECTIVITY_ACTION);
            context.startService(bounceIntent);
          }
        }
      }
    }
  }
}
