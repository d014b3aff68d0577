/*
 * Builds the launcher activity under Robolectric from a main-action intent, shows its home screen
 * and clicks the go-to-web button. It then checks, through the activity's shadow, that a view
 * intent carrying the configured web address was started. setUp only builds the intent, so each
 * test must assign the activity before the helper methods read it.
 */
package com.google.android.apps.uploader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Tests for our initial screen.
 */
@RunWith(RobolectricTestRunner.class)
public class PicasaActivityTest {
  private Intent startApp;
  private Activity activity;

  @Before
  public void setUp() throws Exception {
    startApp = new Intent(Intent.ACTION_MAIN);
  }

  private Activity getActivity() {
    return activity;
  }

  private Intent getStartedActivityIntent() {
    // Peeking returns the next started intent without consuming it, so the three calls below all
    // see the same intent.
    return shadowOf(activity).peekNextStartedActivity();
  }

  @Test
  public void testStartsBrowserIntentWithCorrectUrl() {
    // create() runs only onCreate, so the home screen is shown explicitly before the button is
    // looked up.
    activity = Robolectric.buildActivity(PicasaActivity.class, startApp).create().get();
    ((PicasaActivity) getActivity()).showHomeScreen();
    Button goToWebButton = (Button) ((PicasaActivity) getActivity()).findViewById(R.id.goToWebButton); 
    goToWebButton.performClick();
    
    assertNotNull("Did not start any intent.", getStartedActivityIntent());
    assertEquals(Intent.ACTION_VIEW, getStartedActivityIntent().getAction());
    // The started intent's data must equal the configured web address string.
    assertEquals(((PicasaActivity) getActivity()).getText(R.string.picasa_web_url).toString(),
        getStartedActivityIntent().getDataString());
  }
}
