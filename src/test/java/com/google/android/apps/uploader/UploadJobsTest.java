/*
 * Checks the upload path from the first request to the server. A share to ManagerActivity, or a
 * start intent built by UploadIntentHelper, hands items to UploadService. The service uploads them
 * and stores each item's state, which fixture.state and fixture.item read back. Each test sets up
 * one condition before starting: a stale token, a deleted file, an oversized file, a request id
 * the server does not know, or an item left queued until storage mounts. It then waits on the
 * server's uploads or on the item's state.
 */
package com.google.android.apps.uploader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unnamed.AppEnvironment;
import unnamed.RequestIdStore;
import unnamed.UploadIntentHelper;

/** Uploads from the program's start: the manager screen, the upload service and the server. */
@RunWith(RobolectricTestRunner.class)
public class UploadJobsTest {
  @Rule
  public final Fixture fixture = new Fixture();

  @Test
  public void uploadRequestFromAnotherAppReachesTheServer() throws Exception {
    File photo = Fixture.file("photo.jpg", 40000);
    // Registers UploadService with fixture.host so the manager screen can bind to it.
    fixture.host.bindable(UploadService.class);
    Robolectric.buildActivity(ManagerActivity.class, Fixture.uploadIntent(photo)).setup();

    fixture.await("the upload", () -> fixture.proxy.services.uploads.size() == 1);
    // The server receives the file's bytes unchanged, filed under album 0.
    assertArrayEquals(Files.readAllBytes(photo.toPath()), fixture.proxy.services.uploads.get(0).data);
    assertEquals("0", fixture.proxy.services.uploads.get(0).album);
    fixture.await("the completed state",
        () -> fixture.state("photo.jpg") == UploadState.COMPLETED);
  }

  @Test
  public void severalFilesFromAnotherAppAreAllUploaded() throws Exception {
    fixture.host.bindable(UploadService.class);
    Robolectric.buildActivity(ManagerActivity.class, Fixture.uploadIntent(
        Fixture.file("a.jpg", 1000), Fixture.file("b.jpg", 2000))).setup();

    fixture.await("both uploads", () -> fixture.proxy.services.uploads.size() == 2);
    // Upload order is not checked, only that the two sizes add up: 1000 + 2000 = 3000.
    assertEquals(3000, fixture.proxy.services.uploads.get(0).data.length
        + fixture.proxy.services.uploads.get(1).data.length);
  }

  @Test
  public void staleTokenIsRefreshedAndTheUploadGoesThrough() throws Exception {
    Account account = new Account(Fixture.ACCOUNT, "com.google");
    // Seeds the account manager with a stale lh2 token. After the upload the cached token differs,
    // so it was replaced.
    AccountManager.get(fixture.app).setAuthToken(account, "lh2", "stale");
    fixture.app.startService(new UploadIntentHelper(fixture.app).createUploadIntent(
        item(Fixture.file("photo.jpg", 3000))));

    fixture.await("the upload", () -> fixture.proxy.services.uploads.size() == 1);
    assertNotEquals("stale", AccountManager.get(fixture.app).peekAuthToken(account, "lh2"));
  }

  @Test
  public void missingFileFailsItsItemAndTheNextOneUploads() throws Exception {
    File gone = Fixture.file("gone.jpg", 10);
    UploadItem missing = item(gone);
    // The file is deleted after the item is built, so the item was created from a file that
    // existed.
    gone.delete();
    ArrayList<UploadItem> items = new ArrayList<>();
    items.add(missing);
    items.add(item(Fixture.file("here.jpg", 500)));
    fixture.app.startService(new UploadIntentHelper(fixture.app).createMultipleUploadIntent(items));

    // The second item still reaches the server while the first ends FAILED with its detail text.
    fixture.await("the second upload", () -> fixture.proxy.services.uploads.size() == 1);
    fixture.await("the failure", () -> fixture.state("gone.jpg") == UploadState.FAILED);
    assertEquals("The file was not found", fixture.item("gone.jpg").getStateDetail());
  }

  @Test
  public void itemOverTheNonWifiLimitWaitsForWifi() throws Exception {
    // 21 * 1024 * 1024 = 22020096 bytes, which leaves the item in WAITING_FOR_WIFI with nothing
    // sent.
    fixture.app.startService(new UploadIntentHelper(fixture.app).createUploadIntent(
        item(Fixture.file("big.jpg", 21 * 1024 * 1024))));

    fixture.await("the waiting state",
        () -> fixture.state("big.jpg") == UploadState.WAITING_FOR_WIFI);
    assertTrue(fixture.proxy.services.uploads.isEmpty());
  }

  @Test
  public void serviceNotifiesWhenFinishedAndStopsWithAnEmptyQueue() throws Exception {
    fixture.app.startService(new UploadIntentHelper(fixture.app).createUploadIntent(
        item(Fixture.file("photo.jpg", 100))));
    fixture.await("the service to start", () -> fixture.host.get(UploadService.class) != null);
    UploadService service = (UploadService) fixture.host.get(UploadService.class);

    // Once the queue is empty the service stops itself and leaves notification 1 with the finished
    // ticker and icon.
    fixture.await("the service to stop", () -> shadowOf(service).isStoppedBySelf());
    NotificationManager notifications =
        (NotificationManager) fixture.app.getSystemService(Context.NOTIFICATION_SERVICE);
    Notification finished = shadowOf(notifications).getNotification(1);
    assertEquals("Uploads finished", finished.tickerText.toString());
    assertEquals(R.drawable.stat_uploads_finished, finished.icon);
  }

  @Test
  public void uploadStartsOverWhenTheServerForgotItsTicket() throws Exception {
    File photo = Fixture.file("photo.jpg", 30000);
    UploadItem item = item(photo);
    // Stores a request id the server does not know under the item's id before the start. The full
    // file arriving shows the upload began again from the first byte.
    new RequestIdStore(new AppEnvironment(fixture.app).getStorage())
        .put(item.getIdString(), "forgotten");
    fixture.app.startService(new UploadIntentHelper(fixture.app).createUploadIntent(item));

    fixture.await("the upload", () -> fixture.proxy.services.uploads.size() == 1);
    assertArrayEquals(Files.readAllBytes(photo.toPath()), fixture.proxy.services.uploads.get(0).data);
  }

  @Test
  public void storageMountRestartsUploadsLeftQueued() throws Exception {
    // Adds the item straight to the database without starting the service. Setting wake-up lets
    // the mount broadcast start it.
    new UploadDatabase(fixture.app.getContentResolver(), 0).add(item(Fixture.file("photo.jpg", 2000)));
    ((UploaderApplication) fixture.app).setWakeUp(true);
    fixture.app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///sdcard")));

    fixture.await("the upload", () -> fixture.proxy.services.uploads.size() == 1);
    assertEquals(2000, fixture.proxy.services.uploads.get(0).data.length);
  }

  /** An item as another app's intent would describe the file. */
  private UploadItem item(File file) {
    UploadFileInfo info = new UploadFileInfo(fixture.app);
    info.setSource(Uri.fromFile(file), "image/jpeg");
    // Uses the fixture's account, photo url and template, with lh2 for both service names.
    return info.createUpload(Fixture.ACCOUNT, "lh2", Fixture.PHOTO_URL, Fixture.TEMPLATE, "lh2");
  }
}
