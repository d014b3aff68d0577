package com.google.android.apps.uploader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.android.apps.uploader.common.ManagerActivity;
import com.google.android.apps.uploader.common.RetryPolicy;
import com.google.android.apps.uploader.common.UploadInfo;
import com.google.android.apps.uploader.common.UploadService;
import com.google.android.apps.uploader.common.UploadsQueue;
import com.google.android.apps.uploader.picasa.PicasaSettingsActivity;
import com.google.android.apps.uploader.serverlog.MasfServerLog;
import com.google.android.apps.uploader.youtube.YouTubeSettingsActivity;

import java.io.File;
import java.io.StringReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import org.xml.sax.InputSource;

import server.MediaServices;
import unnamed.BaseConfig;
import unnamed.EventRecord;

/** The second version's screens and handlers, joined to the program. */
@RunWith(RobolectricTestRunner.class)
public class SecondVersionTest {
  @Rule
  public final Fixture fixture = new Fixture();

  @Before
  public void setUp() throws Exception {
    // UploadService has to be bindable before any manager screen in these tests is built.
    fixture.host.bindable(UploadService.class);
  }

  @Test
  public void photoGoesToTheChosenAlbumThroughTheManager() throws Exception {
    fixture.proxy.services.albums.put("42", "Trips");
    Activity share = share(PicasaSettingsActivity.class, "image/jpeg", Fixture.file("a.jpg", 3000));
    Spinner albums = (Spinner) share.findViewById(R.id.albums);
    // Album 42 is the only server album; index 1 of the two entries is the one the later assertion
    // expects to be album 42.
    fixture.await("the album list", () -> albums.getCount() == 2);
    albums.setSelection(1);
    ((EditText) share.findViewById(R.id.caption)).setText("Dunes");
    // Back from another screen, such as the new-album one, the typed caption stays.
    ReflectionHelpers.callInstanceMethod(share, "onStart");
    upload(share);

    MediaServices.Upload upload = fixture.proxy.services.uploads.get(0);
    assertEquals("42", upload.album);
    assertTrue(upload.metadata.contains("Dunes"));
  }

  @Test
  public void refusedSignInClosesThePhotoScreenWithAToast() throws Exception {
    // The refused account has a stale lh2 token and a failing sign-in, so the album fetch ends the
    // screen with the toast.
    fixture.refusedAccount();
    Activity share = share(PicasaSettingsActivity.class, "image/jpeg", Fixture.file("a.jpg", 10));
    fixture.await("the album fetch", share::isFinishing);
    assertEquals("Sign-in failed", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void uploadRefreshesATokenTheServerNoLongerTakes() throws Exception {
    Activity share = share(PicasaSettingsActivity.class, "image/jpeg", Fixture.file("a.jpg", 500));
    // The token is read from the authorization provider once the screen is up and revoked on the
    // server, so the upload's first request is refused and has to succeed with a new token.
    String token = ((UploaderApplication) fixture.app)
        .getAuthorizationProvider("com.google.android.apps.uploader.picasa").getAuthToken();
    MediaServices.revoke(token);
    upload(share);
    // All 500 bytes arrive, so the retried request carried the whole file.
    assertEquals(500, fixture.proxy.services.uploads.get(0).data.length);
  }

  @Test
  public void shareScreensRefuseSeveralFilesAndAPhotoOverTheLimit() throws Exception {
    // 21 << 20 is 22020096 bytes, over the limit the screen enforces, so it finishes with a toast.
    Activity share = share(PicasaSettingsActivity.class, "image/jpeg",
        Fixture.file("big.jpg", 21 << 20));
    fixture.await("the refusal", share::isFinishing);
    assertEquals("The photo is too large to upload", ShadowToast.getTextOfLatestToast());

    File a = Fixture.file("a.jpg", 10);
    File b = Fixture.file("b.jpg", 10);
    // Two streams make ACTION_SEND_MULTIPLE; each screen refuses it and finishes during setup, so
    // no extra wait is needed.
    for (Class<? extends Activity> screen
        : Arrays.asList(PicasaSettingsActivity.class, YouTubeSettingsActivity.class)) {
      // Reset so the toast checked is this screen's and not the previous pass's.
      ShadowToast.reset();
      assertTrue(share(screen, "image/jpeg", a, b).isFinishing());
      assertEquals("No file to upload", ShadowToast.getTextOfLatestToast());
    }
  }

  @Test
  public void videoGoesUpWithItsTitleTagsAndAccess() throws Exception {
    Activity share = share(YouTubeSettingsActivity.class, "video/3gpp", Fixture.file("v.3gp", 4000));
    ((EditText) share.findViewById(R.id.yt_title)).setText("Hike");
    ((EditText) share.findViewById(R.id.yt_tags)).setText("trail mountain");
    ((CheckBox) share.findViewById(R.id.yt_public_access)).setChecked(false);
    // Tags typed space-separated must reach the metadata comma-separated, and unchecked public
    // access must yield the yt:private element.
    upload(share);

    MediaServices.Upload upload = fixture.proxy.services.uploads.get(0);
    assertEquals("videos", upload.album);
    assertTrue(upload.metadata.contains("Hike"));
    assertTrue(upload.metadata.contains("<media:keywords>trail,mountain</media:keywords>"));
    assertTrue(upload.metadata.contains("<yt:private/>"));
  }

  @Test
  public void anotherAppsPanoramioUploadGoesThroughTheManager() throws Exception {
    // The lh2 token is fetched first so the intent can carry it as PanoramioAuthToken, the way
    // another app would.
    String token = AccountManager.get(fixture.app).blockingGetAuthToken(
        new Account(Fixture.ACCOUNT, "com.google"), "lh2", false);
    Intent intent = new Intent("com.google.android.apps.uploader.action.UPLOAD");
    intent.setClass(fixture.app, ManagerActivity.class);
    intent.setType("image/jpeg");
    Fixture.putStreams(intent, Fixture.file("peak.jpg", 2500));
    intent.putExtra("com.google.android.apps.uploader.extra.uploaderType",
        "com.google.android.apps.uploader.panoramio");
    intent.putExtra("com.google.android.apps.uploader.extra.destination", "Panoramio");
    intent.putExtra("PanoramioUserEmail", Fixture.ACCOUNT);
    intent.putExtra("PanoramioAuthToken", token);
    intent.putExtra("PHOTO_TITLE", "Peak");
    intent.putExtra("PHOTO_POSITION", "46.5 8.0");
    // The manager takes the upload straight from the external intent; no settings screen is
    // involved.
    Robolectric.buildActivity(ManagerActivity.class, intent).setup();

    fixture.await("the upload", () -> fixture.proxy.services.uploads.size() == 1);
    assertEquals("panoramio", fixture.proxy.services.uploads.get(0).album);
    assertTrue(fixture.proxy.services.uploads.get(0).metadata.contains("46.5 8.0"));
    // A namespace-aware parse throws if the server received malformed XML, failing the test.
    DocumentBuilderFactory xml = DocumentBuilderFactory.newInstance();
    xml.setNamespaceAware(true);
    xml.newDocumentBuilder().parse(new InputSource(
        new StringReader(fixture.proxy.services.uploads.get(0).metadata)));
  }

  @Test
  public void serverLogKeepsEventsNotSentWhenTheServiceEndsAndSendsThemNextRun() throws Exception {
    Map<String, String> settings = new HashMap<>();
    // The 77 given here is what the later wait matches in field 3 of a received record, together
    // with field 1 equal to 1.
    UploadInfo upload = new UploadInfo(Uri.parse("file:///a.jpg"), "image/jpeg",
        "com.google.android.apps.uploader.picasa", "Picasa", 77, "a.jpg", 100, new byte[0], settings);
    MasfServerLog log = ((UploaderApplication) fixture.app).getServerLog();
    log.logQueued(upload);
    // Creating and destroying the service with nothing sent leaves the queued event saved under
    // UploadEventInfoLogs in the shared storage.
    Robolectric.buildService(UploadService.class).create().destroy();
    assertTrue(BaseConfig.getInstance().getStorage().get("UploadEventInfoLogs") != null);

    // A new MasfServerLog stands for the next run; flushLogs sends what the storage kept.
    MasfServerLog restarted = new MasfServerLog();
    restarted.flushLogs();
    fixture.await("the queued record", () -> {
      synchronized (fixture.proxy.events) {
        for (EventRecord event : fixture.proxy.events) {
          if (event.get(3) == 77 && event.get(1) == 1) {
            return true;
          }
        }
      }
      return false;
    });
    // Once sent, the saved record is not kept for another run.
    fixture.await("the record to leave the store", () -> {
      // close runs on every poll until the saved entry's element at index 3 reads zero.
      restarted.close();
      return BaseConfig.getInstance().getStorage().get("UploadEventInfoLogs")[3] == 0;
    });
  }

  @Test
  public void managerAndServiceLetGoOfTheirListenersWhenTheyStop() throws Exception {
    ManagerActivity stopped = Robolectric.buildActivity(ManagerActivity.class).create().start()
        .stop().get();
    assertTrue(shadowOf(fixture.app).getUnboundServiceConnections().contains(stopped));

    // The listener count for data-connection state must be the same before creating the service
    // and after destroying it.
    int before = fixture.dataStateListeners();
    Robolectric.buildService(UploadService.class).create().destroy();
    assertEquals(before, fixture.dataStateListeners());
  }

  @Test
  public void managerExplainsCleanupOnceThenRemovesFinishedUploads() throws Exception {
    Activity share = share(PicasaSettingsActivity.class, "image/jpeg", Fixture.file("a.jpg", 100));
    share.findViewById(R.id.upload).performClick();
    // The share screen hands off by starting the manager; the test waits for that intent and
    // builds the manager from it.
    fixture.await("the manager", () -> shadowOf(share).peekNextStartedActivity() != null);
    ManagerActivity manager = Robolectric.buildActivity(ManagerActivity.class,
        shadowOf(share).getNextStartedActivity()).setup().get();
    UploadsQueue queue = ((UploaderApplication) fixture.app).getUploadsQueue();
    // A resolved count of 1 means the single upload has finished; cleanup is then expected to
    // empty the queue.
    fixture.await("the upload", () -> queue.getResolvedCount() == 1);

    // Menu.FIRST is passed as the cleanup item's id; its first use shows the explanation dialog.
    manager.onOptionsItemSelected(new RoboMenuItem(Menu.FIRST));
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("Cleanup removes finished uploads from this list.",
        shadowOf(dialog).getMessage().toString());
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    fixture.await("the cleanup", () -> queue.getTotalCount() == 0);
  }

  @Test
  public void retriesWaitOneTwoThenFiveMinutes() {
    // Each incrementRetryInterval call advances one step, 1, 2 then 5 minutes; a fourth returns
    // false, and after waitIndefinitely the resource id is -1.
    RetryPolicy retry = new RetryPolicy();
    int[] messages = { R.string.retry_in_1min, R.string.retry_in_2min, R.string.retry_in_5min };
    for (int message : messages) {
      assertTrue(retry.incrementRetryInterval());
      assertEquals(message, retry.getRetryIntervalResourceId());
    }
    assertTrue(!retry.incrementRetryInterval());
    retry.waitIndefinitely();
    assertEquals(-1, retry.getRetryIntervalResourceId());
  }

  /** Presses Upload, and runs the manager screen that the share screen hands the upload to. */
  private void upload(Activity share) {
    share.findViewById(R.id.upload).performClick();
    fixture.await("the manager", () -> shadowOf(share).peekNextStartedActivity() != null);
    // The manager is built from the intent the share screen started, as the system would deliver
    // it.
    Robolectric.buildActivity(ManagerActivity.class, shadowOf(share).getNextStartedActivity()).setup();
    fixture.await("the upload", () -> fixture.proxy.services.uploads.size() == 1);
  }

  /**
   * Uses ACTION_SEND for one file and ACTION_SEND_MULTIPLE for several, then builds and sets up
   * the screen.
   */
  private <T extends Activity> T share(Class<T> screen, String type, File... files) {
    Intent intent = new Intent(files.length == 1 ? Intent.ACTION_SEND : Intent.ACTION_SEND_MULTIPLE);
    intent.setClass(fixture.app, screen);
    intent.setType(type);
    Fixture.putStreams(intent, files);
    T activity = Robolectric.buildActivity(screen, intent).setup().get();
    // The condition is already true, so await skips its loop and only idles the main looper once,
    // running what setup posted.
    fixture.await("the sign-in", () -> true);
    return activity;
  }
}
