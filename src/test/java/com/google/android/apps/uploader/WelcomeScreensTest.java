/*
 * Drives the welcome, about and account-problem screens under Robolectric and checks, through each
 * activity's shadow, which intent it starts and whether it finishes. The first test depends on
 * order: the checkbox is set and the first screen destroyed before the second screen is built.
 */
package com.google.android.apps.uploader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

/** The first version's welcome, about and account-problem screens. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeScreensTest {
  /**
   * The address that both the welcome and the account-problem screens are expected to open with
   * ACTION_VIEW.
   */
  private static final String WEB = "http://picasaweb.google.com/m/";

  @Test
  public void dontShowAgainGoesStraightToTheWebNextTime() {
    ActivityController<PicasaActivity> first = Robolectric.buildActivity(PicasaActivity.class).setup();
    ((CheckBox) first.get().findViewById(R.id.dontShowCheckbox)).setChecked(true);
    first.get().findViewById(R.id.goToWebButton).performClick();
    // The first screen is torn down before the second is built, so the choice can reach the second
    // screen only through state that outlives the activity.
    first.pause().stop().destroy();

    Activity second = Robolectric.buildActivity(PicasaActivity.class).setup().get();
    // With the choice stored, the welcome screen finishes itself and opens the web instead of
    // staying on screen.
    assertTrue(second.isFinishing());
    Intent web = shadowOf(second).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, web.getAction());
    assertEquals(WEB, web.getDataString());
  }

  @Test
  public void aboutIsInTheWelcomeMenu() {
    PicasaActivity welcome = Robolectric.buildActivity(PicasaActivity.class).setup().get();
    // Menu item 0 is expected to be the about entry, and the about screen is then built from the
    // very intent that the welcome screen started.
    welcome.onOptionsItemSelected(new RoboMenuItem(0));
    Intent about = shadowOf(welcome).getNextStartedActivity();
    assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
    Activity shown = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
    assertEquals("About", shown.getTitle().toString());
  }

  @Test
  public void accountProblemOpensTheWeb() {
    Activity problem = Robolectric.buildActivity(AccountProblemActivity.class).setup().get();
    problem.findViewById(R.id.accountProbleWebButton).performClick();
    assertEquals(WEB, shadowOf(problem).getNextStartedActivity().getDataString());
    assertTrue(problem.isFinishing());
  }
}
