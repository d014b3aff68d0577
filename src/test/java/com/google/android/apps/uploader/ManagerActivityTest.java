package com.google.android.apps.uploader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import unnamed.UploadIntentHelper;

@RunWith(RobolectricTestRunner.class)
public class ManagerActivityTest {
  @Rule
  public final Fixture fixture = new Fixture();
  /**
   * Set by open; tests that call menu, select or contextItem must open first.
   */
  private ManagerActivity activity;

  @Before
  public void setUp() throws Exception {
    // The service has to be bindable before any activity in these tests is built.
    fixture.host.bindable(UploadService.class);
  }

  private void open() {
    activity = Robolectric.buildActivity(ManagerActivity.class).setup().get();
    // The service connection arrives asynchronously, so menu and service calls wait for it here.
    fixture.await("the service connection", () -> activity.service != null);
  }

  @Test
  public void launcherScreenShowsEmptyListAndMenu() {
    open();
    TextView empty = (TextView) activity.findViewById(R.id.empty);
    assertEquals(View.VISIBLE, empty.getVisibility());
    assertEquals("No uploads", empty.getText().toString());

    Menu menu = menu();
    assertEquals("Cleanup", menu.findItem(1).getTitle().toString());
    assertEquals("Pause", menu.findItem(2).getTitle().toString());
    assertEquals("Resume", menu.findItem(3).getTitle().toString());
    // Nothing is queued, so there is nothing to clean up, pause or resume.
    assertFalse(menu.findItem(1).isVisible());
    assertFalse(menu.findItem(2).isVisible());
  }

  @Test
  public void stopBeforeTheServiceConnectsReleasesTheBinding() {
    // Stopping right after start, before the connection has arrived, must still unbind; the
    // activity itself is the connection object checked.
    ManagerActivity stopped = Robolectric.buildActivity(ManagerActivity.class).create().start()
        .stop().get();
    assertTrue(shadowOf(fixture.app).getUnboundServiceConnections().contains(stopped));
  }

  @Test
  public void cleanupIsExplainedOnceThenRemovesFinishedUploads() throws Exception {
    upload("first.jpg");
    open();

    // Item 1 is Cleanup, per the title checks in the first test; its first use shows an
    // explanation and removes items only when confirmed.
    select(1);
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("Cleanup removes finished uploads from this list.",
        shadowOf(dialog).getMessage().toString());
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    fixture.await("the cleanup", () -> fixture.item("first.jpg") == null);

    upload("second.jpg");
    // Clearing the dialog record makes a second explanation visible to the check; null afterwards
    // means cleanup ran without asking.
    ShadowAlertDialog.reset();
    select(1);
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
    fixture.await("the second cleanup", () -> fixture.item("second.jpg") == null);
  }

  @Test
  public void pauseResumeAndCancelActOnTheQueue() throws Exception {
    open();
    // 21 * 1024 * 1024 is 22020096 bytes, written sparsely by Fixture.file; the test only needs
    // the item stored before pausing, resuming and canceling.
    startUpload(Fixture.file("big.jpg", 21 * 1024 * 1024));
    fixture.await("the waiting item", () -> fixture.item("big.jpg") != null);

    select(2);
    assertTrue(activity.service.isPaused());
    NotificationManager notifications =
        (NotificationManager) fixture.app.getSystemService(Context.NOTIFICATION_SERVICE);
    // Pausing posts notification id 1, whose ticker text is checked.
    assertEquals("Uploads paused", shadowOf(notifications).getNotification(1).tickerText.toString());
    select(3);
    assertFalse(activity.service.isPaused());

    // Position 0 is the only queued item, big.jpg.
    contextItem(0, "Cancel upload");
    assertEquals("Upload canceled", ShadowToast.getTextOfLatestToast());
    fixture.await("the cancel", () -> fixture.item("big.jpg") == null);
  }

  @Test
  public void retryUploadsAFailedItemAgain() throws Exception {
    File photo = Fixture.file("photo.jpg", 300);
    UploadFileInfo info = new UploadFileInfo(fixture.app);
    info.setSource(Uri.fromFile(photo), "image/jpeg");
    UploadItem item =
        info.createUpload(Fixture.ACCOUNT, "lh2", Fixture.PHOTO_URL, Fixture.TEMPLATE, "lh2");
    // The file is deleted after the item is built but before the service runs it, so the upload
    // ends FAILED.
    photo.delete();
    fixture.app.startService(new UploadIntentHelper(fixture.app).createUploadIntent(item));
    fixture.await("the failure", () -> fixture.state("photo.jpg") == UploadState.FAILED);
    open();

    // Recreating the file before Retry lets the second attempt reach the proxy.
    Fixture.file("photo.jpg", 300);
    contextItem(0, "Retry");
    fixture.await("the upload", () -> fixture.proxy.services.uploads.size() == 1);
  }

  private void upload(String name) throws Exception {
    startUpload(Fixture.file(name, 100));
    fixture.await("the upload of " + name, () -> fixture.state(name) == UploadState.COMPLETED);
  }

  private void startUpload(File file) {
    UploadFileInfo info = new UploadFileInfo(fixture.app);
    info.setSource(Uri.fromFile(file), "image/jpeg");
    fixture.app.startService(new UploadIntentHelper(fixture.app).createUploadIntent(
        info.createUpload(Fixture.ACCOUNT, "lh2", Fixture.PHOTO_URL, Fixture.TEMPLATE, "lh2")));
  }

  /**
   * Visibility is only meaningful after onPrepareOptionsMenu, which the assertions in the tests
   * rely on.
   */
  private Menu menu() {
    Menu menu = new RoboMenu(activity);
    assertTrue(activity.onCreateOptionsMenu(menu));
    activity.onPrepareOptionsMenu(menu);
    return menu;
  }

  /**
   * Asserts the item is visible before selecting it, so a test cannot act through a hidden menu
   * entry.
   */
  private void select(int id) {
    MenuItem item = menu().findItem(id);
    assertTrue(item.getTitle() + " is offered", item.isVisible());
    activity.onOptionsItemSelected(item);
  }

  /**
   * Builds the row's context menu as a long press would, with AdapterContextMenuInfo for that
   * position, then invokes the item whose title matches; an unknown title fails the test.
   */
  private void contextItem(int position, String title) {
    ListView list = activity.getListView();
    AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(
        list.getChildAt(position), position, list.getItemIdAtPosition(position));
    ContextMenuBuilder menu = new ContextMenuBuilder(activity);
    menu.setCurrentMenuInfo(info);
    activity.onCreateContextMenu(menu, list, info);
    for (int i = 0; i < menu.size(); i++) {
      if (title.contentEquals(menu.getItem(i).getTitle())) {
        activity.onContextItemSelected(menu.getItem(i));
        return;
      }
    }
    throw new AssertionError("No context item " + title);
  }
}
