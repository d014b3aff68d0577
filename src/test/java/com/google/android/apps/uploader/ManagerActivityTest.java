package com.google.android.apps.uploader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import host.ServiceHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class ManagerActivityTest {
  @Test
  public void launcherScreenShowsEmptyListAndMenu() {
    new ServiceHost(RuntimeEnvironment.getApplication()).bindable(UploadService.class);
    ActivityController<ManagerActivity> controller =
        Robolectric.buildActivity(ManagerActivity.class).setup();
    ManagerActivity activity = controller.get();
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(activity.service != null);

    TextView empty = (TextView) activity.findViewById(R.id.empty);
    assertEquals(View.VISIBLE, empty.getVisibility());
    assertEquals("No uploads", empty.getText().toString());

    Menu menu = new RoboMenu(activity);
    assertTrue(activity.onCreateOptionsMenu(menu));
    assertEquals("Cleanup", menu.findItem(1).getTitle().toString());
    assertEquals("Pause", menu.findItem(2).getTitle().toString());
    assertEquals("Resume", menu.findItem(3).getTitle().toString());
    activity.onPrepareOptionsMenu(menu);
    // Nothing is queued, so there is nothing to clean up, pause or resume.
    assertFalse(menu.findItem(1).isVisible());
    controller.pause().stop().destroy();
  }
}
