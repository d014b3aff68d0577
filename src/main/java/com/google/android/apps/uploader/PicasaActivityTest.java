package com.google.android.apps.uploader;

import android.content.Intent;
import android.test.ActivityUnitTestCase;
import android.widget.Button;

/**
 * Tests for our initial screen.
 */
public class PicasaActivityTest extends ActivityUnitTestCase<PicasaActivity> {
  private Intent startApp;

  public PicasaActivityTest() {
    super(PicasaActivity.class);
  }

  @Override
  protected void setUp() throws Exception {
    super.setUp();

    startApp = new Intent(Intent.ACTION_MAIN);
  }

  public void testStartsBrowserIntentWithCorrectUrl() {
    startActivity(startApp, null, null);
    ((PicasaActivity) getActivity()).showHomeScreen();
    Button goToWebButton = (Button) ((PicasaActivity) getActivity()).findViewById(R.id.goToWebButton); 
    goToWebButton.performClick();
    
    assertNotNull("Did not start any intent.", getStartedActivityIntent());
    assertEquals(Intent.ACTION_VIEW, getStartedActivityIntent().getAction());
    // The started intent's data must equal the configured web address string.
    assertEquals(((PicasaActivity) getActivity()).getText(R.string.picasa_web_url),
        getStartedActivityIntent().getDataString());
  }
}
