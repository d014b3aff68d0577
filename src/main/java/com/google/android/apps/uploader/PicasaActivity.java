/*
 * Entry screen that either shows a splash page or skips it. The splash has a go-to-web button and
 * a don't-show-again checkbox. When the saved dont_show_splash flag is true, the activity opens
 * the web URL in a browser and finishes at once instead. The flag is held in dontShowMeState,
 * changes only when the button is pressed, and is written back to PicasaPrefs in onStop.
 */
package com.google.android.apps.uploader;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;

/**
 * The initial activity to show to the user.  This activity removes itself from
 * the back stack and does not display anything if the user has checked a don't
 * show me again checkbox.
 */
public class PicasaActivity extends Activity {
  
  private CheckBox checkBox;

  /**
   * Loaded in onCreate and saved in onStop; the checkbox state reaches it only through the button
   * listener.
   */
  private boolean dontShowMeState = false;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    SharedPreferences settings = getSharedPreferences("PicasaPrefs", MODE_PRIVATE);
    dontShowMeState = settings.getBoolean(
        "dont_show_splash", false);
    if (!dontShowMeState) {
      showHomeScreen();
    } else {
      launchBrowser();
      // Finishing before any layout is set means the skip path never draws a screen.
      finish();
    }
  }
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);
    menu.add(R.string.about);
    menu.findItem(Menu.NONE).setIcon(android.R.drawable.ic_dialog_info);
    return true;
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    final Intent showAbout = new Intent(PicasaActivity.this, AboutActivity.class);
    startActivity(showAbout);
    // Every menu item opens the about screen, and only one item is ever added.
    return true;
  }
  
  @Override
  protected void onStop() {
    super.onStop();
    SharedPreferences settings = getSharedPreferences("PicasaPrefs", MODE_PRIVATE);
    SharedPreferences.Editor editor = settings.edit();
    // Writes the last state held, so leaving without pressing the button keeps the value loaded at
    // start.
    editor.putBoolean("dont_show_splash", dontShowMeState);
    editor.commit();
  }
  
  /**
   * Show our home screen to the user.
   */
  void showHomeScreen() {
    Log.d("picasa", "showing home screen.");
    setContentView(R.layout.picasa_activity);
    View button = findViewById(R.id.goToWebButton);
    button.setOnClickListener(goToWebListener);
    // Kept for the button listener, which reads it only on the home-screen path where it has been
    // set.
    checkBox = (CheckBox) findViewById(R.id.dontShowCheckbox);
  }

  private View.OnClickListener goToWebListener = new View.OnClickListener() {
    public void onClick(View v) {
      dontShowMeState = checkBox.isChecked();
      launchBrowser();
      finish();
    }
  };
  
  private void launchBrowser() {
    // An implicit view intent, so the system picks an app that handles the URL.
    Intent gotoWeb = new Intent(Intent.ACTION_VIEW);
    gotoWeb.setData(Uri.parse(getString(R.string.picasa_web_url)));
    startActivity(gotoWeb);
  }
}
