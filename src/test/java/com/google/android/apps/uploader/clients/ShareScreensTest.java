/*
 * Exercises the share screens end to end. Each test builds a send intent carrying files from the
 * Fixture rule, starts a share screen with it and drives its widgets. It then reads what the
 * Fixture's proxy recorded as albums or uploads on the server side. That work runs off the test
 * thread, so every check after a click polls a condition through fixture.await rather than
 * asserting at once. openNewAlbum fills the settings and started fields, and the new-album test
 * later needs both to deliver the result back to the settings screen.
 */
package com.google.android.apps.uploader.clients;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.android.apps.uploader.Fixture;
import com.google.android.apps.uploader.R;
import com.google.android.apps.uploader.clients.picasa.AlbumProvider;
import com.google.android.apps.uploader.clients.picasa.NewAlbumActivity;
import com.google.android.apps.uploader.clients.picasa.PicasaSettingsActivity;
import com.google.android.apps.uploader.clients.youtube.YouTubeSettingsActivity;

import java.io.File;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import server.MediaServices;

/** The share screens, from the share intent to the file on the server. */
@RunWith(RobolectricTestRunner.class)
public class ShareScreensTest {
  /**
   * Supplies the proxy, with its record of albums and uploads, and the await helper; as a JUnit
   * rule it wraps each test.
   */
  @Rule
  public final Fixture fixture = new Fixture();
  /**
   * Set only by openNewAlbum: the share screen that launched the new-album screen.
   */
  private PicasaSettingsActivity settings;
  /**
   * Set only by openNewAlbum: the for-result request that started the new-album screen, reused to
   * hand that screen's result back.
   */
  private ShadowActivity.IntentForResult started;

  @Test
  public void photoGoesToTheChosenAlbumWithItsCaption() throws IOException {
    // One album is seeded on the server before the screen opens, so the spinner should hold two
    // rows: the built-in first entry and this one.
    fixture.proxy.services.albums.put("42", "Trips");
    PicasaSettingsActivity activity = share(PicasaSettingsActivity.class, "image/jpeg", Fixture.file("a.jpg", 3000));
    Spinner albums = (Spinner) activity.findViewById(R.id.picasa_albums);
    // The album list arrives asynchronously, so its count is polled rather than read once.
    fixture.await("the album list", () -> albums.getCount() == 2);
    assertEquals("Drop Box", title(albums, 0));
    assertEquals("Trips", title(albums, 1));

    // Position 1 is the seeded album with id 42, and the upload must carry that id.
    albums.setSelection(1);
    ((EditText) activity.findViewById(R.id.picasa_caption_edit)).setText("At the beach");
    activity.findViewById(R.id.upload).performClick();

    fixture.await("the upload", () -> fixture.proxy.services.uploads.size() == 1);
    MediaServices.Upload upload = fixture.proxy.services.uploads.get(0);
    assertEquals("42", upload.album);
    assertEquals(3000, upload.data.length);
    assertTrue(upload.metadata.contains("At the beach"));
    assertEquals("Your photo will be uploaded", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void severalPhotosGoToTheDropBox() throws IOException {
    PicasaSettingsActivity activity = share(PicasaSettingsActivity.class, "image/jpeg",
        Fixture.file("a.jpg", 100), Fixture.file("b.jpg", 200));
    // The test waits until the screen holds the account's token before it clicks upload.
    fixture.await("the account's token", () -> activity.getAuthToken() != null);
    activity.findViewById(R.id.upload).performClick();

    fixture.await("both uploads", () -> fixture.proxy.services.uploads.size() == 2);
    assertEquals("0", fixture.proxy.services.uploads.get(1).album);
  }

  @Test
  public void newAlbumIsCreatedStoredAndSelected() throws IOException {
    NewAlbumActivity newAlbum = openNewAlbum();

    // This first click, made with an empty title, is refused with a toast.
    newAlbum.findViewById(R.id.picasa_create).performClick();
    assertEquals("Enter a title", ShadowToast.getTextOfLatestToast());
    ((EditText) newAlbum.findViewById(R.id.picasa_album_title)).setText("Holidays");
    // Toggles public access before the second create, which now has a title.
    newAlbum.findViewById(R.id.picasa_public_access).performClick();
    newAlbum.findViewById(R.id.picasa_create).performClick();

    // The screen finishes only after creation succeeds, so finishing is the condition to wait for.
    fixture.await("the new album", newAlbum::isFinishing);
    assertEquals(Activity.RESULT_OK, shadowOf(newAlbum).getResultCode());
    // The result carries the new album's id under "_id"; the same id must appear on the server and
    // as a row in the local album provider.
    String id = shadowOf(newAlbum).getResultIntent().getStringExtra("_id");
    assertEquals("Holidays", fixture.proxy.services.albums.get(id));
    try (Cursor stored = settings.getContentResolver().query(AlbumProvider.albumsUri, null,
        "_id=?", new String[] { id }, null)) {
      assertTrue(stored.moveToFirst());
    }
    // Robolectric does not pass results between activities on its own, so the new-album screen's
    // result is handed to the settings screen with the original request intent.
    shadowOf(settings).receiveResult(started.intent, Activity.RESULT_OK,
        shadowOf(newAlbum).getResultIntent());
    Spinner albums = (Spinner) settings.findViewById(R.id.picasa_albums);
    // Column 0 of the selected cursor row is compared with the new id, and the check is polled
    // until the selection moves.
    fixture.await("the selection", () -> id.equals(
        ((Cursor) albums.getSelectedItem()).getString(0)));
  }

  @Test
  public void albumThatCannotBeCreatedIsReported() throws IOException {
    NewAlbumActivity newAlbum = openNewAlbum();
    // With the proxy stopped, the create request fails, so the screen should show a toast and stay
    // open.
    fixture.proxy.stop();
    ((EditText) newAlbum.findViewById(R.id.picasa_album_title)).setText("Holidays");
    newAlbum.findViewById(R.id.picasa_create).performClick();

    fixture.await("the failure",
        () -> "Creating the album failed".equals(ShadowToast.getTextOfLatestToast()));
    assertFalse(newAlbum.isFinishing());
  }

  @Test
  public void shareScreensRefuseBadIntentsAndLargeFiles() throws IOException {
    // A send intent that carries no stream extra.
    Intent noStream = new Intent(Intent.ACTION_SEND);
    noStream.setType("image/jpeg");
    noStream.setClass(RuntimeEnvironment.getApplication(), PicasaSettingsActivity.class);
    Activity refused = Robolectric.buildActivity(PicasaSettingsActivity.class, noStream).setup().get();
    assertTrue(refused.isFinishing());
    assertEquals("Nothing to upload", ShadowToast.getTextOfLatestToast());

    // 21 << 20 is 22,020,096 bytes; the screen is expected to refuse the file and finish without
    // uploading.
    Activity tooLarge = share(PicasaSettingsActivity.class, "image/jpeg", Fixture.file("big.jpg", 21 << 20));
    assertTrue(tooLarge.isFinishing());
    assertEquals("The photo is too large to upload", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void videoGoesUpWithItsTitleTagsAndAccess() throws IOException {
    YouTubeSettingsActivity activity = share(YouTubeSettingsActivity.class, "video/3gpp", Fixture.file("v.3gp", 5000));
    fixture.await("the account's token", () -> activity.getAuthToken() != null);
    ((EditText) activity.findViewById(R.id.yt_title)).setText("Party");
    ((EditText) activity.findViewById(R.id.yt_tags)).setText("fun x;friends");
    activity.findViewById(R.id.yt_private_access).performClick();
    activity.findViewById(R.id.upload).performClick();

    fixture.await("the upload", () -> fixture.proxy.services.uploads.size() == 1);
    MediaServices.Upload upload = fixture.proxy.services.uploads.get(0);
    // The proxy records a video upload under "videos" rather than under a photo album id.
    assertEquals("videos", upload.album);
    assertEquals(5000, upload.data.length);
    assertTrue(upload.metadata.contains("<media:title type='plain'>Party</media:title>"));
    assertTrue(upload.metadata.contains("<media:keywords>fun,friends</media:keywords>"));
    assertTrue(upload.metadata.contains("<yt:private/>"));
  }

  /** The photo share screen's new-album button opens the new-album screen. */
  private NewAlbumActivity openNewAlbum() throws IOException {
    settings = share(PicasaSettingsActivity.class, "image/jpeg", Fixture.file("a.jpg", 10));
    fixture.await("the account's token", () -> settings.getAuthToken() != null);
    settings.findViewById(R.id.picasa_new_album).performClick();
    // The new-album screen is taken as a for-result request, so its result can be fed back later
    // through started.intent.
    started = shadowOf(settings).getNextStartedActivityForResult();
    return Robolectric.buildActivity(NewAlbumActivity.class, started.intent).setup().get();
  }

  private <T extends Activity> T share(Class<T> screen, String type, File... files) {
    // A single file is sent as ACTION_SEND, and any other count, zero included, as
    // ACTION_SEND_MULTIPLE.
    Intent intent = new Intent(files.length == 1 ? Intent.ACTION_SEND : Intent.ACTION_SEND_MULTIPLE);
    intent.setClass(RuntimeEnvironment.getApplication(), screen);
    intent.setType(type);
    Fixture.putStreams(intent, files);
    T activity = Robolectric.buildActivity(screen, intent).setup().get();
    // The condition is already true, so this returns as soon as await first checks it.
    fixture.await("the screen", () -> true);
    return activity;
  }

  private static String title(Spinner albums, int position) {
    // Spinner items are cursor rows, and the title column is looked up by its name.
    Cursor row = (Cursor) albums.getItemAtPosition(position);
    return row.getString(row.getColumnIndex("title"));
  }

}
