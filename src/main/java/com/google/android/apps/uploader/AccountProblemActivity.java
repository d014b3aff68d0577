package com.google.android.apps.uploader;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;

/**
 * Show the user an error that tells them there's a problem with their account.
 */
public class AccountProblemActivity extends Activity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The layout must be set first, since findViewById finds nothing before it; the button then
    // opens the configured web address.
    setContentView(R.layout.account_problem_activity);
    ((Button) findViewById(R.id.accountProbleWebButton)).setOnClickListener(
        new WebClickListener(this, this.getString(R.string.picasa_web_url), true));
  }
}
