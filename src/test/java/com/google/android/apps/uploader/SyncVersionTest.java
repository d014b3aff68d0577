/*
 * Drives the sync uploader end to end under Robolectric. Share intents open the upload screen, and
 * the upload service reads requests from the uploads provider. The server side,
 * fixture.proxy.services, records the albums and uploads that arrive. Tests steer the run through
 * the connectivity shadow, the provider's settings and broadcasts. They then wait on server
 * uploads, provider row counts, the latest notification and the engine's broadcast reports. Every
 * test starts on Wi-Fi, so a test that wants mobile data switches the network before it queues or
 * shares anything.
 */
package com.google.android.apps.uploader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.picasasync.PicasaApi;
import com.google.android.picasasync.PicasaFacade;
import com.google.android.picasasync.PicasaUploadHelper;
import com.google.android.picasasync.PicasaUploadService;
import com.google.android.picasasync.UserEntry;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import server.MediaServices;

/** The sync version: its upload screen, engine, notification, summary screen and provider. */
@RunWith(RobolectricTestRunner.class)
public class SyncVersionTest {
  /**
   * The rule supplies fixture.app and fixture.proxy.services, the server-side album map and upload
   * list that the assertions read.
   */
  @Rule
  public final Fixture fixture = new Fixture();

  /**
   * Runs before every test, so each test starts on a connected Wi-Fi network unless it switches to
   * mobile at its start.
   */
  @Before
  public void onWifi() {
    network(ConnectivityManager.TYPE_WIFI);
  }

  @Test
  public void photoGoesToAnAlbumCreatedInTheDialog() throws IOException {
    PicasaUploadActivity activity = share("image/jpeg", Fixture.file("a.jpg", 3000));
    Spinner accounts = (Spinner) activity.findViewById(R.id.accounts);
    // Waits until the account spinner has a selection before the new-album flow starts.
    fixture.await("the account", () -> accounts.getSelectedItem() != null);
    activity.findViewById(R.id.new_album).performClick();
    fixture.await("the dialog", () -> dialog(activity) != null);
    // The dialog's views live in its own window, so the root is taken from the title field inside
    // getDialog() rather than from the activity's views.
    View dialog = dialog(activity).getDialog().findViewById(R.id.picasa_album_title).getRootView();
    ((EditText) dialog.findViewById(R.id.picasa_album_title)).setText("Trips");
    dialog.findViewById(R.id.picasa_create).performClick();
    Spinner albums = (Spinner) activity.findViewById(R.id.albums);
    // The album spinner reaches one entry only after the new album exists on the server, and the
    // toast names its title.
    fixture.await("the new album", () -> albums.getCount() == 1);
    assertEquals("Album Trips created", ShadowToast.getTextOfLatestToast());

    ((EditText) activity.findViewById(R.id.caption)).setText("At the beach");
    activity.findViewById(R.id.confirm).performClick();

    // After Confirm the server must hold exactly one upload. Its album id maps back to Trips, it
    // carries all 3000 bytes, and its metadata includes the caption.
    fixture.await("the upload", () -> fixture.proxy.services.uploads.size() == 1);
    MediaServices.Upload upload = fixture.proxy.services.uploads.get(0);
    assertEquals("Trips", fixture.proxy.services.albums.get(upload.album));
    assertEquals(3000, upload.data.length);
    assertTrue(upload.metadata.contains("At the beach"));
    // A finished upload leaves one row in uploadRecordsUri and none in uploadsUri, so the queue is
    // empty.
    fixture.await("the record", () -> count(PicasaFacade.uploadRecordsUri) == 1);
    assertEquals(0, count(PicasaFacade.uploadsUri));
  }

  @Test
  public void newAlbumDialogComesBackWhenTheScreenIsRecreated() throws IOException {
    fixture.proxy.services.albums.put("42", "Trips");
    Intent intent = new Intent(Intent.ACTION_SEND).setClass(fixture.app, PicasaUploadActivity.class);
    Fixture.putStreams(intent, Fixture.file("a.jpg", 10));
    // setup() runs create, start and resume, so the screen is showing before the click.
    ActivityController<PicasaUploadActivity> controller =
        Robolectric.buildActivity(PicasaUploadActivity.class, intent).setup();
    controller.get().findViewById(R.id.new_album).performClick();
    fixture.await("the dialog", () -> dialog(controller.get()) != null);
    // recreate() destroys and rebuilds the activity, and the dialog must come back under the same
    // tag through the fragment manager.
    controller.recreate();
    assertNotNull(dialog(controller.get()));
    Spinner albums = (Spinner) controller.get().findViewById(R.id.albums);
    // The spinner is looked up on the rebuilt activity from controller.get(), which must load the
    // one server album again.
    fixture.await("the recreated screen's albums", () -> albums.getCount() == 1);
  }

  @Test
  public void notificationShowsThePauseForWifiThenDone() throws IOException {
    // Mobile data with the default wifi-only setting, which the provider test reads as 1, makes
    // the upload pause.
    network(ConnectivityManager.TYPE_MOBILE);
    fixture.proxy.services.albums.put("42", "Trips");
    PicasaUploadActivity activity = share("image/jpeg", Fixture.file("a.jpg", 3000));
    // Confirm is enabled only once the album list has loaded.
    fixture.await("the album list", () -> activity.findViewById(R.id.confirm).isEnabled());
    activity.findViewById(R.id.confirm).performClick();
    fixture.await("the pause", () -> "Uploading 1 files | Upload paused: waiting for a network"
        .equals(notification()));

    // Changing the shadow does not announce anything by itself. The connectivity broadcast is what
    // tells the app the network changed, so the paused upload can go on.
    network(ConnectivityManager.TYPE_WIFI);
    fixture.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    fixture.await("the upload", () -> fixture.proxy.services.uploads.size() == 1);
    // The done notification has no text, so the helper's concatenation yields the literal null.
    fixture.await("the done notification", () -> "Uploads done | null".equals(notification()));
  }

  @Test
  public void pauseReasonsReachTheNotification() throws IOException {
    network(ConnectivityManager.TYPE_MOBILE);
    queue(Fixture.file("a.jpg", 10));
    // START_UPLOAD starts the engine on mobile, where it first pauses for the network.
    fixture.app.startService(new Intent("com.google.android.uploader.START_UPLOAD")
        .setClass(fixture.app, PicasaUploadService.class));
    fixture.await("the pause for wifi", () -> String.valueOf(notification()).contains("network"));
    String[] expected = { "a.jpg", "Upload paused: the account could not sign in",
        "Upload paused: no space left in the albums", "Upload paused: storage is missing",
        "Upload paused: server error", "Upload paused" };
    // states[i] is sent as a manual report and must turn the notification text into expected[i].
    // For the first state, the expected text is just the file name.
    int[] states = { 1, 10, 9, 11, 15, 4 };
    for (int i = 0; i < states.length; i++) {
      fixture.app.startService(new Intent("com.google.android.uploader.manual_upload_report")
          .setClass(fixture.app, PicasaUploadService.class)
          .putExtra("manual_upload_uploader_state", states[i])
          .putExtra("manual_upload_display_name", "a.jpg"));
      String text = "Uploading 1 files | " + expected[i];
      // text is copied into an effectively final local because the lambda cannot capture the
      // changing loop variable.
      fixture.await(expected[i], () -> text.equals(notification()));
    }
  }

  @Test
  public void videoWaitsForWifiWhileThePhotoBehindItGoesOverMobile() throws IOException {
    network(ConnectivityManager.TYPE_MOBILE);
    ContentValues mobile = new ContentValues();
    mobile.put("sync_on_wifi_only", "0");
    // Allows photos over mobile, while video_upload_wifi_only stays at its default.
    fixture.app.getContentResolver().update(PicasaFacade.settingsUri, mobile, null, null);
    // The video is queued ahead of the photo, so the photo's record shows the engine went past the
    // waiting video rather than blocking behind it.
    queue(Fixture.file("clip.mp4", 30), "video/mp4");
    queue(Fixture.file("a.jpg", 10), "image/jpeg");
    fixture.app.startService(new Intent("com.google.android.uploader.START_UPLOAD")
        .setClass(fixture.app, PicasaUploadService.class));

    fixture.await("the photo", () -> count(PicasaFacade.uploadRecordsUri) == 1);
    assertEquals(10, fixture.proxy.services.uploads.get(0).data.length);
    // The video's pause shows only in the broadcast reports, with state 14, and its row stays
    // queued.
    fixture.await("the pause", () -> reports().contains("14 clip.mp4"));
    assertEquals(1, count(PicasaFacade.uploadsUri));
  }

  @Test
  public void batteryPauseHasItsOwnStateAndLiftsWhenThePowerIsPlugged() throws IOException {
    ContentValues battery = new ContentValues();
    battery.put("sync_on_battery", "0");
    fixture.app.getContentResolver().update(PicasaFacade.settingsUri, battery, null, null);
    // A sticky battery broadcast without EXTRA_PLUGGED stands as the current battery state while
    // sync_on_battery is 0.
    fixture.app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED));
    // Unlike queue(), this request sets no display name or album title, yet every report must
    // still end with a.jpg.
    ContentValues request = PicasaUploadHelper.newUploadRequestBuilder(Fixture.ACCOUNT,
        Uri.fromFile(Fixture.file("a.jpg", 10)), "image/jpeg", "0",
        new ComponentName(fixture.app, PicasaUploadProgressReceiver.class)).getRequest();
    fixture.app.getContentResolver().insert(PicasaFacade.uploadsUri, request);
    fixture.app.startService(new Intent("com.google.android.uploader.START_UPLOAD")
        .setClass(fixture.app, PicasaUploadService.class));
    fixture.await("the pause", () -> "Uploading 1 files | Upload paused".equals(notification()));

    // The sticky intent is replaced before ACTION_POWER_CONNECTED, so anything reading the battery
    // state on that broadcast sees AC power.
    fixture.app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
        .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
    fixture.app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
    fixture.await("the upload", () -> fixture.proxy.services.uploads.size() == 1);
    List<String> reports = reports();
    for (String report : reports) {
      assertTrue(report.endsWith(" a.jpg"));
    }
    // reports() keeps broadcast order, so the first report is the earliest one sent.
    assertEquals("13 a.jpg", reports.get(0));
  }

  @Test
  public void missingFileIsRecordedAndTheNextGoesOn() throws IOException {
    File gone = Fixture.file("gone.jpg", 10);
    queue(gone);
    queue(Fixture.file("b.jpg", 20));
    // The file is deleted after its request is queued, so the engine finds it missing only when it
    // reaches that row.
    assertTrue(gone.delete());
    fixture.app.startService(new Intent("com.google.android.uploader.START_UPLOAD")
        .setClass(fixture.app, PicasaUploadService.class));

    // Both requests leave a record, but only b.jpg's 20 bytes reach the server. The oldest record,
    // the missing file's, has state 13.
    fixture.await("both records", () -> count(PicasaFacade.uploadRecordsUri) == 2);
    assertEquals(1, fixture.proxy.services.uploads.size());
    assertEquals(20, fixture.proxy.services.uploads.get(0).data.length);
    assertEquals("13", recordStates().get(0));
  }

  @Test
  public void summaryCancelsAfterTheDelayKeepsOnSecondTapAndUploadsHistoryAgain()
      throws IOException {
    // Mobile data keeps both queued uploads paused, so they stay listed long enough to be tapped.
    network(ConnectivityManager.TYPE_MOBILE);
    queue(Fixture.file("a.jpg", 10));
    queue(Fixture.file("b.jpg", 20));
    PicasaUploadSummaryActivity summary =
        Robolectric.buildActivity(PicasaUploadSummaryActivity.class).setup().get();
    ListFragment tasks = (ListFragment) summary.getSupportFragmentManager()
        .findFragmentByTag("tag-upload-tasks");
    fixture.await("the active uploads", () -> tasks.getListAdapter().getCount() == 2);
    // Each row is a fresh view from the adapter with a null convertView, so clicks go straight to
    // that row's own listeners.
    View first = row(tasks, 0);
    View second = row(tasks, 1);
    assertEquals("Queued", state(first));

    // The first tap on a row marks it as cancelling, and a second tap keeps it. Only the first row
    // is left cancelling, so after the delay one upload remains and the first record's state is 8.
    first.performClick();
    second.performClick();
    assertEquals("Cancelling: tap to keep", state(first));
    second.performClick();
    assertEquals("Queued", state(second));
    fixture.await("the cancel", () -> count(PicasaFacade.uploadsUri) == 1);
    assertEquals("8", recordStates().get(0));

    ListFragment history = (ListFragment) summary.getSupportFragmentManager()
        .findFragmentByTag("tag-upload-records");
    fixture.await("the history", () -> history.getListAdapter().getCount() == 1);
    View record = row(history, 0);
    assertEquals("Cancelled", state(record));
    // Tapping a history record queues its file again, shown by the toast and a second row in
    // uploadsUri.
    record.performClick();
    assertEquals("Uploading a.jpg again", ShadowToast.getTextOfLatestToast());
    fixture.await("the upload queued again", () -> count(PicasaFacade.uploadsUri) == 2);
  }

  @Test
  public void providerKeepsUploadsAndSettingsAndTheEngineFollowsThem() throws IOException {
    network(ConnectivityManager.TYPE_MOBILE);
    // insert returns the uri of the one new row, which can be counted or deleted on its own.
    Uri uri = queue(Fixture.file("a.jpg", 10));
    assertEquals(1, count(uri));
    Uri settings = PicasaFacade.settingsUri;
    String[] columns = { "sync_on_wifi_only", "video_upload_wifi_only", "sync_on_roaming",
        "sync_on_battery" };
    try (Cursor cursor = fixture.app.getContentResolver().query(settings, columns, null, null, null)) {
      cursor.moveToFirst();
      // Settings come back as strings in the order the projection asks for them.
      assertEquals("1 1 0 1", cursor.getString(0) + " " + cursor.getString(1) + " "
          + cursor.getString(2) + " " + cursor.getString(3));
    }
    // An unknown column in the projection is rejected with IllegalArgumentException rather than
    // ignored.
    assertThrows(IllegalArgumentException.class, () -> fixture.app.getContentResolver()
        .query(settings, new String[] { "colour" }, null, null, null));
    // A null projection returns exactly the four setting columns.
    try (Cursor all = fixture.app.getContentResolver().query(settings, null, null, null, null)) {
      assertEquals(4, all.getColumnCount());
    }

    ContentValues mobile = new ContentValues();
    mobile.put("sync_on_wifi_only", "0");
    // update counts a row only when the value changes, so writing the same value again returns 0.
    assertEquals(1, fixture.app.getContentResolver().update(settings, mobile, null, null));
    assertEquals(0, fixture.app.getContentResolver().update(settings, mobile, null, null));
    // The settings change alone, with no START_UPLOAD, is enough for the queued upload to go over
    // mobile.
    fixture.await("the upload over mobile", () -> fixture.proxy.services.uploads.size() == 1);
    fixture.await("the record", () -> count(PicasaFacade.uploadRecordsUri) == 1);

    assertEquals(1, fixture.app.getContentResolver().delete(settings, null, null));
    Uri second = queue(Fixture.file("b.jpg", 10));
    // Deleting a queued upload by its uri empties the queue and writes a record with state 8, the
    // same state the summary's cancel writes. That record is the second one, after the finished
    // upload.
    assertEquals(1, fixture.app.getContentResolver().delete(second, null, null));
    assertEquals(0, count(PicasaFacade.uploadsUri));
    assertEquals("8", recordStates().get(1));
  }

  @Test
  public void albumListIsKeptWhileItsEtagHolds() throws Exception {
    fixture.proxy.services.albums.put("42", "Trips");
    // The API client is used directly with a token from the account manager, without the upload
    // engine.
    PicasaApi api = new PicasaApi(fixture.app.getContentResolver());
    api.setAuthToken(AccountManager.get(fixture.app).blockingGetAuthToken(
        new Account(Fixture.ACCOUNT, "com.google"), "lh2", true));
    UserEntry user = new UserEntry();
    user.account = Fixture.ACCOUNT;
    List<ContentValues> albums = new ArrayList<>();

    // The first call fills the list and stores an etag on the user entry. The second call sends it
    // back and gets NOT_MODIFIED without adding anything.
    assertEquals(PicasaApi.RESULT_OK, api.getAlbums(user, albums::add));
    assertNotNull(user.albumsEtag);
    assertEquals("Trips", albums.get(0).getAsString("title"));
    assertEquals(0, (int) albums.get(0).getAsInteger("num_photos"));
    assertEquals(PicasaApi.RESULT_NOT_MODIFIED, api.getAlbums(user, albums::add));
    assertEquals(1, albums.size());

    // A new server album changes the result, and both albums are appended to the same list: 1 + 2
    // = 3.
    fixture.proxy.services.albums.put("43", "Home");
    assertEquals(PicasaApi.RESULT_OK, api.getAlbums(user, albums::add));
    assertEquals(3, albums.size());
    // A token the server does not accept gives RESULT_UNAUTHORIZED.
    api.setAuthToken("stale");
    assertEquals(PicasaApi.RESULT_UNAUTHORIZED, api.getAlbums(user, albums::add));
  }

  @Test
  public void shareOffersNeitherInstantUploadNorBuzzAlbumsAndSelectsTheDefault()
      throws IOException {
    MediaServices services = fixture.proxy.services;
    services.albums.put("41", "Trips");
    services.albums.put("42", "Phone");
    services.albumTypes.put("42", "InstantUpload");
    services.albums.put("43", "Posts");
    services.albumTypes.put("43", "Buzz");
    services.albums.put("44", "Drop Box");
    services.albumTypes.put("44", "Default");
    PicasaUploadActivity activity = share("image/jpeg", Fixture.file("a.jpg", 10));
    Spinner albums = (Spinner) activity.findViewById(R.id.albums);
    // The InstantUpload and Buzz albums are left out, leaving two of the four, and the one at
    // position 1 is selected.
    fixture.await("the albums", () -> albums.getCount() == 2);
    assertEquals(1, albums.getSelectedItemPosition());
  }

  @Test
  public void withoutAnAccountUploadStaysDisabled() throws IOException {
    AccountManager.get(fixture.app).removeAccountExplicitly(
        new Account(Fixture.ACCOUNT, "com.google"));
    PicasaUploadActivity activity = share("image/jpeg", Fixture.file("a.jpg", 10));
    // The condition is already true, so this is only a pause before the check.
    fixture.await("the screen", () -> true);
    assertTrue(!activity.findViewById(R.id.confirm).isEnabled());
  }

  @Test
  public void noStreamToastsAndTheRetryBarReloadsWhenTheNetworkIsBack() throws IOException {
    // ACTION_SEND with no stream finishes the activity during create and shows a toast.
    assertTrue(Robolectric.buildActivity(PicasaUploadActivity.class,
        new Intent(Intent.ACTION_SEND).setClass(fixture.app, PicasaUploadActivity.class))
        .create().get().isFinishing());
    assertEquals("No file to upload", ShadowToast.getTextOfLatestToast());

    // With no active network the screen shows the retry bar and hides the footer buttons.
    shadowOf((ConnectivityManager) fixture.app.getSystemService(Context.CONNECTIVITY_SERVICE))
        .setActiveNetworkInfo(null);
    fixture.proxy.services.albums.put("42", "Trips");
    PicasaUploadActivity activity = share("image/jpeg", Fixture.file("a.jpg", 10));
    View bar = activity.findViewById(R.id.network_error);
    fixture.await("the retry bar", () -> bar.getVisibility() == View.VISIBLE);
    assertEquals(View.GONE, activity.findViewById(R.id.footer_buttons).getVisibility());

    // The network is restored before Retry is tapped. The reload then toasts Connected again and
    // swaps the bar back for the footer.
    network(ConnectivityManager.TYPE_WIFI);
    activity.findViewById(R.id.retry_button).performClick();
    fixture.await("the reload", () -> "Connected again".equals(ShadowToast.getTextOfLatestToast()));
    assertEquals(View.GONE, bar.getVisibility());
    assertEquals(View.VISIBLE, activity.findViewById(R.id.footer_buttons).getVisibility());
  }

  @Test
  public void stickyRestartWithNothingQueuedEndsTheRunQuietly() {
    PicasaUploadService service = Robolectric.buildService(PicasaUploadService.class).create().get();
    // The system passes a null intent when it restarts a sticky service. With nothing queued, the
    // run must end by leaving the foreground.
    service.onStartCommand(null, 0, 1);
    fixture.await("the end of the run", () -> shadowOf(service).isForegroundStopped());
  }

  /**
   * Builds the intent the way another app would share: SEND for one file, SEND_MULTIPLE for more,
   * with each file attached as a stream.
   */
  private PicasaUploadActivity share(String type, File... files) {
    Intent intent = new Intent(files.length == 1 ? Intent.ACTION_SEND : Intent.ACTION_SEND_MULTIPLE)
        .setClass(fixture.app, PicasaUploadActivity.class).setType(type);
    Fixture.putStreams(intent, files);
    return Robolectric.buildActivity(PicasaUploadActivity.class, intent).setup().get();
  }

  /** Queues the file through the provider, as a request to album 0 with a progress receiver. */
  private Uri queue(File file) {
    return queue(file, "image/jpeg");
  }

  private Uri queue(File file, String type) {
    // Sets the display name to the file name and the album title to Drop Box. The returned uri is
    // the new queue row.
    ContentValues request = PicasaUploadHelper.newUploadRequestBuilder(Fixture.ACCOUNT,
        Uri.fromFile(file), type, "0",
        new ComponentName(fixture.app, PicasaUploadProgressReceiver.class))
        .setDisplayName(file.getName()).setAlbumTitle("Drop Box").getRequest();
    return fixture.app.getContentResolver().insert(PicasaFacade.uploadsUri, request);
  }

  /**
   * Returns null until the new-album dialog has been shown.
   */
  private static DialogFragment dialog(PicasaUploadActivity activity) {
    return (DialogFragment) activity.getSupportFragmentManager()
        .findFragmentByTag("new-album-dialog");
  }

  private static View row(ListFragment list, int position) {
    ListAdapter adapter = list.getListAdapter();
    return adapter.getView(position, null, list.getListView());
  }

  private static String state(View row) {
    return ((TextView) row.findViewById(R.id.summary_state)).getText().toString();
  }

  /**
   * Replaces the shadow's active network with a connected one of the given type. No broadcast is
   * sent, so a caller that needs the app to notice must send one.
   */
  private void network(int type) {
    ConnectivityManager connectivity =
        (ConnectivityManager) fixture.app.getSystemService(Context.CONNECTIVITY_SERVICE);
    shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
        NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
  }

  /**
   * The engine's reports so far, each as its uploader state and file name. Each report's
   * notification is built on a thread of its own, so the latest notification may be an earlier
   * report's.
   */
  private List<String> reports() {
    List<String> reports = new ArrayList<>();
    // The list is copied before it is walked, since the engine's broadcasts may arrive from
    // another thread.
    for (Intent report : new ArrayList<>(shadowOf(fixture.app).getBroadcastIntents())) {
      // Only the engine's reports carry the uploader state extra, so other broadcasts are skipped.
      if (report.hasExtra("manual_upload_uploader_state")) {
        reports.add(report.getIntExtra("manual_upload_uploader_state", 0) + " "
            + report.getStringExtra("manual_upload_display_name"));
      }
    }
    return reports;
  }

  /** The latest notification's title and text. */
  private String notification() {
    NotificationManager manager =
        (NotificationManager) fixture.app.getSystemService(Context.NOTIFICATION_SERVICE);
    List<Notification> all = shadowOf(manager).getAllNotifications();
    if (all.isEmpty()) {
      // Nothing has been posted yet.
      return null;
    }
    Notification latest = all.get(all.size() - 1);
    // A missing title or text turns into the literal null, as in "Uploads done | null".
    return latest.extras.getCharSequence(Notification.EXTRA_TITLE) + " | "
        + latest.extras.getCharSequence(Notification.EXTRA_TEXT);
  }

  private int count(Uri uri) {
    try (Cursor cursor = fixture.app.getContentResolver().query(uri, null, null, null, null)) {
      return cursor.getCount();
    }
  }

  /** The records' states, oldest first. */
  private List<String> recordStates() {
    List<String> states = new ArrayList<>();
    try (Cursor cursor = fixture.app.getContentResolver().query(PicasaFacade.uploadRecordsUri,
        new String[] { "state" }, null, null, "_id")) {
      while (cursor.moveToNext()) {
        states.add(cursor.getString(0));
      }
    }
    return states;
  }
}
