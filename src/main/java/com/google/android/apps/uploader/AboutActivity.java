package com.google.android.apps.uploader;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Names the application and its version; the welcome screen's menu opens it.
 */
public class AboutActivity extends Activity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setTitle(R.string.about);
    TextView text = new TextView(this);
    text.setPadding(16, 16, 16, 16);
    text.setText(getString(R.string.about_text, getString(R.string.application_name),
        ((UploaderApplication) getApplication()).getAppVersion()));
    setContentView(text);
  }
}
