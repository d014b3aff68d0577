/*
 * Tests single rules of the upload service by calling its parts directly instead of running a
 * whole upload. setUp binds a service, builds one 100-byte photo item in state UPLOADING and adds
 * it to service.queue, so the item exists in the provider where fixture.item reads it back. The
 * tests then call listener callbacks, auth results, receivers and queue updates, and check the
 * state that was stored.
 */
package com.google.android.apps.uploader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import unnamed.AbstractBlockSource;

/** The rules the upload service rests on: backoff, token refresh, wake-up and the provider. */
@RunWith(RobolectricTestRunner.class)
public class UploadServiceRulesTest {
  @Rule
  public final Fixture fixture = new Fixture();
  private UploadService service;
  private UploadItem item;

  @Before
  public void setUp() throws Exception {
    service = fixture.host.bindable(UploadService.class);
    UploadFileInfo info = new UploadFileInfo(fixture.app);
    info.setSource(Uri.fromFile(Fixture.file("photo.jpg", 100)), "image/jpeg");
    item = info.createUpload(Fixture.ACCOUNT, "lh2", Fixture.PHOTO_URL, Fixture.TEMPLATE, "lh2");
    // The state is set before queue.add, so the item is stored as uploading.
    item.setState(UploadState.UPLOADING);
    service.queue.add(item);
  }

  @Test
  public void networkFailuresBackOffOneTwoFiveMinutesThenFail() {
    // With Wi-Fi marked connected, a failure is retried with a growing delay rather than waiting
    // for a connection.
    service.wifiConnected = true;
    UploadListener listener = new UploadListener(service, item);
    String[] details = { "Retrying in 1 minute", "Retrying in 2 minutes", "Retrying in 5 minutes" };
    // Three failures set the retry delays to 1, 2 and then 5 minutes. The fourth gives up with
    // FAILED and a network error.
    for (String detail : details) {
      listener.onNetworkFailure(null);
      assertEquals(UploadState.WAITING_TO_RETRY, fixture.item("photo.jpg").getState());
      assertEquals(detail, fixture.item("photo.jpg").getStateDetail());
    }
    listener.onNetworkFailure(null);
    assertEquals(UploadState.FAILED, fixture.item("photo.jpg").getState());
    assertEquals("Network error", fixture.item("photo.jpg").getStateDetail());
  }

  @Test
  public void withoutDataTheItemWaitsForAConnection() {
    // With both connection flags false, the detail says the item waits for a data connection
    // rather than scheduling a retry.
    service.wifiConnected = false;
    service.dataConnected = false;
    new UploadListener(service, item).onNetworkFailure(null);
    assertEquals("Waiting for a data connection", fixture.item("photo.jpg").getStateDetail());
  }

  @Test
  public void authFailureRefreshesTheTokenOnceThenFails() {
    // One-element arrays let the anonymous class change values that locals captured by it could
    // not.
    int[] refreshes = { 0 };
    String[] failure = { null };
    AuthProvider provider = ((UploaderApplication) fixture.app).getSession("lh2");
    AuthenticatedRequest request = new AuthenticatedRequest(fixture.app, Fixture.ACCOUNT,
        provider, true) {
      @Override
      public void onApplicationFailure(UploadException ex) {
        failure[0] = ex.getMessage();
      }

      @Override
      public void onAuthToken(String authToken) {
        refreshes[0]++;
      }

      @Override
      public void onResponse(AbstractBlockSource stream) {
      }

      @Override
      public void onNetworkFailure(NetworkException exception) {
      }
    };
    // A 401 triggers one token refresh and no failure. The 403 after it fails without a second
    // refresh, so the count stays at 1.
    request.onResult(status(401));
    assertEquals(1, refreshes[0]);
    assertNull(failure[0]);
    request.onResult(status(403));
    assertEquals(1, refreshes[0]);
    assertEquals("The server refused the sign-in", failure[0]);
  }

  @Test
  public void connectivityWakesTheServiceOnlyWhenAsked() {
    Intent wifi = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
    wifi.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(
        NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
        NetworkInfo.State.CONNECTED));
    ConnectivityBroadcastReceiver receiver = new ConnectivityBroadcastReceiver();
    // With wakeUp false in the MediaUploader preferences, the receiver starts nothing.
    fixture.app.getSharedPreferences("MediaUploader", Context.MODE_PRIVATE).edit()
        .putBoolean("wakeUp", false).commit();
    receiver.onReceive(fixture.app, wifi);
    assertNull(shadowOf(fixture.app).getNextStartedService());

    ((UploaderApplication) fixture.app).setWakeUp(true);
    receiver.onReceive(fixture.app, wifi);
    assertEquals(ConnectivityManager.CONNECTIVITY_ACTION,
        shadowOf(fixture.app).getNextStartedService().getAction());
    receiver.onReceive(fixture.app, new Intent(Intent.ACTION_MEDIA_MOUNTED));
    assertEquals(UploadService.class.getName(),
        shadowOf(fixture.app).getNextStartedService().getComponent().getClassName());
  }

  @Test
  public void queueChangesReachTheProvider() {
    // Each queue update is written to the provider at once, so fixture.item sees it without the
    // service running.
    item.setBytesUploaded(40);
    service.queue.updateBytesUploaded(item);
    assertEquals(40, fixture.item("photo.jpg").getBytesUploaded());
    item.setState(UploadState.COMPLETED);
    service.queue.updateState(item);
    assertEquals(UploadState.COMPLETED, fixture.item("photo.jpg").getState());
    assertTrue(fixture.item("photo.jpg").isFinished());
    // removeFinished deletes the completed item, leaving nothing pending.
    service.queue.removeFinished();
    assertNull(fixture.item("photo.jpg"));
    assertFalse(service.queue.countPending() > 0);
  }

  @Test
  public void templateHeadersKeepColonsInTheirValues() {
    // Only the first colon splits the name from the value, so the time and the url keep theirs,
    // along with the leading space.
    assertEquals(" 10:30 at http://h/", UploadListener.parseHeaders("Slug: 10:30 at http://h/")
        .get("Slug"));
  }

  @Test
  public void wildcardTypeOfANamelessSourceIsKept() {
    UploadFileInfo info = new UploadFileInfo(fixture.app);
    // A source with no file name still accepts the wildcard type, which is stored as image/
    // without the star.
    assertTrue(info.setSource(Uri.parse("http://example.com/a"), "image/*"));
    assertEquals("image/", info.getMimeType());
  }

  @Test
  public void destroyedServiceStopsListeningForTheDataState() throws Exception {
    // onDestroy must leave no data-state listener registered with the fixture.
    service.onDestroy();
    assertEquals(0, fixture.dataStateListeners());
  }

  /**
   * Builds an empty response that carries only the given status, which is what onResult reads.
   */
  private static AbstractBlockSource status(int status) {
    return new AbstractBlockSource(0, status) {
      @Override
      public InputStream openStream() {
        return new ByteArrayInputStream(new byte[0]);
      }

      @Override
      public int getLength() {
        return 0;
      }
    };
  }
}
