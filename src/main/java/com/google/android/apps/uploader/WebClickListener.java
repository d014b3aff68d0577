package com.google.android.apps.uploader;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

/**
 * OnClickListener which opens a url.
 *
 */
public class WebClickListener implements View.OnClickListener {

  private final Activity activity;

  private final String urlString;

  private final boolean finishAfterLaunching;

  /**
   * Opens a url.
   *
   * @param activity The activity used to launch the url.
   * @param urlString The url to launch.
   * @param finishAfterLaunching True if we should finish the activity after launching webbrowser.
   */
  public WebClickListener(Activity activity, String urlString, boolean finishAfterLaunching) {
    this.activity = activity;
    this.urlString = urlString;
    this.finishAfterLaunching = finishAfterLaunching;
  }

  public void onClick(View v) {
    // ACTION_VIEW with the parsed url lets the system choose which app opens it.
    Intent gotoWeb = new Intent(Intent.ACTION_VIEW);
    gotoWeb.setData(Uri.parse(urlString));
    activity.startActivity(gotoWeb);
    // The activity is finished only after startActivity has returned, so it closes behind the
    // opened page.
    if (finishAfterLaunching) {
      activity.finish();
    }
  }
}
