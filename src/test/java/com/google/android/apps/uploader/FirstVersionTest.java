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
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.apps.uploader.network.PicasaConnector;

import java.io.File;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import unnamed.UploadIntentHelper;

/** The first version's share, new-album and status screens, joined to the program. */
@RunWith(RobolectricTestRunner.class)
public class FirstVersionTest {
  @Rule
  public final Fixture fixture = new Fixture();

  @Test
  public void sharedPhotoReachesTheChosenAlbum() throws Exception {
    // Album 42 is the only album on the server; the spinner is awaited at two entries and index 1
    // is chosen, which the later check of album 42 confirms is this one.
    fixture.proxy.services.albums.put("42", "Trips");
    Activity share = share(Fixture.file("photo.jpg", 2000));
    AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
    Spinner albums = (Spinner) form.findViewById(R.id.albums);
    fixture.await("the album list", () -> albums.getCount() == 2);
    albums.setSelection(1);
    ((EditText) form.findViewById(R.id.caption)).setText("Lake");
    // The positive button starts the upload; the proxy then records the chosen album id and
    // metadata holding the caption.
    form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

    fixture.await("the upload", () -> fixture.proxy.services.uploads.size() == 1);
    assertEquals("42", fixture.proxy.services.uploads.get(0).album);
    assertTrue(fixture.proxy.services.uploads.get(0).metadata.contains("Lake"));
    assertTrue(share.isFinishing());
  }

  @Test
  public void shareNeedsAnAccountAndAPhoto() throws Exception {
    // The file is never written, so the share flow fails to read it, shows the toast and finishes.
    Activity gone = share(new File(fixture.app.getCacheDir(), "gone.jpg"));
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    fixture.await("the toast",
        () -> "The file could not be read".equals(ShadowToast.getTextOfLatestToast()));
    assertTrue(gone.isFinishing());

    // An ACTION_SEND with no stream extra still opens the form; the missing photo is reported only
    // after the button is pressed.
    Intent noPhoto = new Intent(Intent.ACTION_SEND);
    noPhoto.setClass(fixture.app, UploadActivity.class);
    Robolectric.buildActivity(UploadActivity.class, noPhoto).setup();
    fixture.await("the form", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    fixture.await("the toast", () -> "No photo to upload".equals(ShadowToast.getTextOfLatestToast()));

    AccountManager accounts = AccountManager.get(fixture.app);
    // With the fixture's only account removed, the share screen finishes with a toast straight
    // away, so the wait inside share is all that is needed.
    accounts.removeAccountExplicitly(new Account(Fixture.ACCOUNT, "com.google"));
    Activity noAccount = share(Fixture.file("photo.jpg", 10));
    assertEquals("No Google account to upload with", ShadowToast.getTextOfLatestToast());
    assertTrue(noAccount.isFinishing());
  }

  @Test
  public void newAlbumIsCreatedAndStored() throws Exception {
    ((PicasaUploader) fixture.app).getPicasaConnector().setAuthToken(
        AccountManager.get(fixture.app).blockingGetAuthToken(
            new Account(Fixture.ACCOUNT, "com.google"), "lh2", false));
    // The connector was given a real lh2 token above, so creating the album reaches the server
    // with a valid token.
    NewAlbumActivity newAlbum = Robolectric.buildActivity(NewAlbumActivity.class).setup().get();
    // Create with an empty title only shows a toast and leaves the screen open.
    newAlbum.findViewById(R.id.createButton).performClick();
    assertEquals("Enter a title", ShadowToast.getTextOfLatestToast());

    ((EditText) newAlbum.findViewById(R.id.albumTitle)).setText("Summer");
    newAlbum.findViewById(R.id.createButton).performClick();
    fixture.await("the new album", newAlbum::isFinishing);
    // The new album's id comes back in the result's _id extra; that id finds the title on the
    // server and the stored row under Config.CONTENT_URI.
    String id = shadowOf(newAlbum).getResultIntent().getStringExtra("_id");
    assertEquals("Summer", fixture.proxy.services.albums.get(id));
    try (Cursor stored = fixture.app.getContentResolver().query(Config.CONTENT_URI, null,
        "_id=?", new String[] { id }, null)) {
      assertTrue(stored.moveToFirst());
    }
  }

  @Test
  public void connectorRefreshesAStaleTokenOnce() throws Exception {
    fixture.proxy.services.albums.put("7", "Pets");
    PicasaConnector connector = ((PicasaUploader) fixture.app).getPicasaConnector();
    // A token the proxy does not accept; the test expects the listener to receive the albums
    // rather than the failure.
    connector.setAuthToken("stale");
    // A one-slot array lets the anonymous listener hand back its result, a list or an exception,
    // to the waiting test thread.
    Object[] result = new Object[1];
    connector.getAlbums(new PicasaConnector.OnAlbumChangeListener() {
      @Override
      public void albumsChanged(List<Album> albums) {
        result[0] = albums;
      }

      @Override
      public void failed(Exception e) {
        result[0] = e;
      }
    });
    fixture.await("the albums", () -> result[0] != null);
    // If failed was called instead, this cast throws ClassCastException, so a failure shows up
    // here as an error.
    assertEquals("7", ((List<Album>) result[0]).get(0).getId());
  }

  @Test
  public void statusScreenShowsTheWaitingUploadAndCancelsIt() throws Exception {
    fixture.host.bindable(UploadService.class);
    // With the proxy stopped the upload cannot reach the server, and the test waits for the item
    // to settle in WAITING_TO_RETRY.
    fixture.proxy.stop();
    UploadFileInfo info = new UploadFileInfo(fixture.app);
    info.setSource(android.net.Uri.fromFile(Fixture.file("photo.jpg", 100)), "image/jpeg");
    fixture.app.startService(new UploadIntentHelper(fixture.app).createUploadIntent(
        info.createUpload(Fixture.ACCOUNT, "lh2", Fixture.PHOTO_URL, Fixture.TEMPLATE, "lh2")));
    fixture.await("the retry wait",
        () -> fixture.state("photo.jpg") == UploadState.WAITING_TO_RETRY);

    Activity status = Robolectric.buildActivity(UploadStatusActivity.class).setup().get();
    fixture.await("the status", () -> ((TextView) status.findViewById(R.id.upload_status))
        .getText().toString().startsWith("Waiting to retry"));
    assertEquals(View.VISIBLE, status.findViewById(R.id.retry_now).getVisibility());
    // Cancel removes the stored item, after which the status text falls back to the empty message.
    status.findViewById(R.id.cancel_upload).performClick();
    fixture.await("the cancel", () -> fixture.item("photo.jpg") == null);
    fixture.await("the status after the cancel", () -> "No uploads".equals(
        ((TextView) status.findViewById(R.id.upload_status)).getText().toString()));
  }

  @Test
  public void statusScreenFollowsAnUploadToItsEnd() throws Exception {
    fixture.host.bindable(UploadService.class);
    Activity status = Robolectric.buildActivity(UploadStatusActivity.class).setup().get();
    TextView text = (TextView) status.findViewById(R.id.upload_status);
    fixture.await("the status", () -> "No uploads".equals(text.getText().toString()));

    // The upload starts only once the screen already shows No uploads, so the test follows the
    // text through to Completed.
    upload(Fixture.ACCOUNT);
    fixture.await("the upload done", () -> "Completed".equals(text.getText().toString()));
    assertEquals(View.GONE, status.findViewById(R.id.cancel_upload).getVisibility());
  }

  @Test
  public void refusedSignInEndsOnTheAccountProblemScreen() throws Exception {
    // The refused account is used twice: once by the share screen's album fetch and once by the
    // service's upload, and each is expected to hand off to AccountProblemActivity.
    Account refused = fixture.refusedAccount();
    Activity share = share(Fixture.file("photo.jpg", 10));
    fixture.await("the album fetch", share::isFinishing);
    assertEquals(AccountProblemActivity.class.getName(),
        shadowOf(share).getNextStartedActivity().getComponent().getClassName());

    fixture.host.bindable(UploadService.class);
    Activity status = Robolectric.buildActivity(UploadStatusActivity.class).setup().get();
    // The upload carries the refused account's name, so the service meets the same failed sign-in
    // while the status screen watches.
    upload(refused.name);
    fixture.await("the refused upload", status::isFinishing);
    assertEquals(AccountProblemActivity.class.getName(),
        shadowOf(status).getNextStartedActivity().getComponent().getClassName());
  }

  private void upload(String account) throws Exception {
    UploadFileInfo info = new UploadFileInfo(fixture.app);
    info.setSource(android.net.Uri.fromFile(Fixture.file("photo.jpg", 100)), "image/jpeg");
    fixture.app.startService(new UploadIntentHelper(fixture.app).createUploadIntent(
        info.createUpload(account, "lh2", Fixture.PHOTO_URL, Fixture.TEMPLATE, "lh2")));
  }

  /**
   * Builds the share intent with one image stream and waits until the screen either shows its form
   * dialog or finishes after a failure.
   */
  private Activity share(File photo) {
    Intent intent = new Intent(Intent.ACTION_SEND);
    intent.setClass(fixture.app, UploadActivity.class);
    intent.setType("image/jpeg");
    Fixture.putStreams(intent, photo);
    Activity share = Robolectric.buildActivity(UploadActivity.class, intent).setup().get();
    fixture.await("the sign-in", () -> share.isFinishing()
        || ShadowAlertDialog.getLatestAlertDialog() != null);
    return share;
  }
}
