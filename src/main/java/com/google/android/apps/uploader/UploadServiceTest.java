/*
 * Drives UploadService through Android's service test harness, with fakes swapped in: a content
 * resolver that returns four bytes for any URI, a notification manager that records ticker text
 * and cancellation, and an application whose fake connector can be told to succeed or fail.
 * startUploadService binds and pauses the service, installs a status listener and queues intents,
 * and start then releases the connector and unpauses. Every status update opens
 * waitForStateChange, and the waitForStateChange() helper blocks on it and closes it again, so
 * each test moves forward one status update at a time and reads the notification that update
 * posted. Retry waits are replaced either by a manager that skips the wait or by one that blocks
 * until stepSlowRetryMgr is opened.
 */
package com.google.android.apps.uploader;

import android.app.Notification;
import android.content.Intent;
import android.net.Uri;
import android.os.ConditionVariable;
import android.test.ServiceTestCase;
import android.test.mock.MockApplication;
import android.util.Log;

import com.google.android.apps.uploader.env.ContentResolverFactory;
import com.google.android.apps.uploader.env.NotificationManagerFactory;
import com.google.android.apps.uploader.network.FakePicasaConnector;
import com.google.android.apps.uploader.network.PicasaConnector;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * Tests the upload service. The service is paused while uploads are queued, and each status
 * update releases a condition variable so the test can step through the state changes.
 */
public class UploadServiceTest extends ServiceTestCase<UploadService> {
  private UploadService service;
  /**
   * Each intent carries its URI as EXTRA_STREAM, an auth token extra and a MIME type, and all
   * three share one token.
   */
  private Intent photo1 = getServiceIntent(Uri.parse("//test/1"), "auth_tok1", "image/jpg");
  private Intent photo2 = getServiceIntent(Uri.parse("//test/2"), "auth_tok1", "image/jpg");
  private Intent photo3 = getServiceIntent(Uri.parse("//test/3"), "auth_tok1", "image/jpg");

  /**
   * Ticker text of the latest notify call, which tests read right after each step to see which
   * message the service posted.
   */
  private String currentNotification;
  private UploadServiceState currentState;
  /**
   * Built closed, opened by the status listener on each update and closed again by
   * waitForStateChange(), so it acts as a one-shot latch per update.
   */
  private ConditionVariable waitForStateChange =  new ConditionVariable();
  /**
   * Starts closed, so the first retry through slowRetryManager blocks until the test opens it.
   */
  private ConditionVariable stepSlowRetryMgr =  new ConditionVariable(false);
  private boolean notificationCancelled = false;
  /**
   * The last two ticker texts, newest at index 0, for steps where two notifications arrive before
   * the test looks.
   */
  private String[] notifyLog = new String[2];

  /**
   * Skips the wait entirely, so a failed upload is retried at once and the interval is only
   * logged.
   */
  private RetryManager fastRetryManager = new RetryManager() {
    @Override
    public void block() {
      Log.d("test", "Test skipped block for " + getRetryInterval() + "ms.");
    }
  };

  /**
   * Each open() of stepSlowRetryMgr lets one blocked retry go ahead; the retry closes it again
   * once it has woken, so an open followed at once by a close cannot be missed.
   */
  private RetryManager slowRetryManager = new RetryManager() {
    @Override
    public void block() {
      Log.d("test", "Test was asked to block for " + getRetryInterval() +
          "ms, is actually blocking until released.");
      stepSlowRetryMgr.block();
      stepSlowRetryMgr.close();
    }
  };

  private class MockUploader extends MockApplication implements PicasaUploader {
    /**
     * Starts in SUCCESS mode; tests switch it with setFakeMode, and haltPicasaConnector holds it
     * while intents are being queued.
     */
    private FakePicasaConnector connector = new FakePicasaConnector(Config.FakeMode.SUCCESS);

    @Override
    public void closePicasaConnector() {
      // Not needed right now.
    }

    @Override
    public PicasaConnector getPicasaConnector() {
      return connector;
    }

    public void setFakeMode(Config.FakeMode fakeMode) {
      connector.setFakeMode(fakeMode);
    }

    public void haltPicasaConnector(boolean halt) {
      connector.haltPicasaConnector(halt);
    }
  }

  private MockUploader mockApplication = new MockUploader();

  private NotificationManagerFactory.NotificationManagerWrapper mockNotificationManager =
      new NotificationManagerFactory.NotificationManagerWrapper() {
    @Override
    public void cancel(int id) {
      // Records only that a cancel happened; the id is ignored.
      notificationCancelled = true;
    }

    @Override
    public void notify(int id, Notification notification) {
      // Assumes each notification the service posts sets tickerText.
      currentNotification = notification.tickerText.toString();
      // Shifts the previous message to slot 1 before slot 0 is overwritten.
      notifyLog[1] = notifyLog[0];
      notifyLog[0] = currentNotification;
    }
  };

  public UploadServiceTest() {
    super(UploadService.class);
  }

  @Override
  protected void setUp() throws Exception {
    super.setUp();

    // Every URI opens to the same four bytes, so uploads need no real content.
    ContentResolverFactory.setContentResolver(new ContentResolverFactory.ContentResolver() {
      @Override
      public InputStream openInputStream(Uri uri) {
        Log.d("test", "Getting uri for: " + uri);
        return new ByteArrayInputStream(new byte[] {1, 2, 3, 4});
      }
    });

    NotificationManagerFactory.setNotificationManager(mockNotificationManager);
    setApplication(mockApplication);
  }

  @Override
  protected void tearDown() throws Exception {
    super.tearDown();
    // Null when the test failed before startUploadService returned.
    if (service != null) {
      service.removeUpdateListener();
    }
  }

  public void testUploadsASinglePhoto() throws Exception {
    service = startUploadService(photo1);
    start(service);
    // Each assertAndWait checks the message from the step already reached, then waits for the next
    // update.
    assertAndWait("Uploading 1 of 1", currentNotification);
    assertAndWait("Uploads complete", currentNotification);
    // Finishing the queue is expected to cancel the notification.
    assertTrue(notificationCancelled);
    assertEquals(UploadServiceState.THREAD_COMPLETE, currentState);
  }

  public void testUploadsLotsOfPhotos() throws Exception {
    service = startUploadService(photo1, photo2, photo3);
    start(service);
    assertAndWait("Uploading 1 of 3", currentNotification);
    assertAndWait("Uploading 2 of 3", currentNotification);
    assertAndWait("Uploading 3 of 3", currentNotification);
    assertAndWait("Uploads complete", currentNotification);
    assertTrue(notificationCancelled);
    assertEquals(UploadServiceState.THREAD_COMPLETE, currentState);
  }

  public void testAllowsUserCancel() throws Exception {
    service = startUploadService(photo1, photo2, photo3);
    start(service);
    // start has already waited for the first update, so this message is checked without another
    // wait.
    assertEquals("Uploading 1 of 3", currentNotification);
    service.cancelUpload();
    // Cancelling yields two updates: CANCELLED first, then THREAD_COMPLETE.
    waitForStateChange();
    assertEquals("Uploads canceled", currentNotification);
    assertTrue(notificationCancelled);
    assertEquals(UploadServiceState.CANCELLED, currentState);
    waitForStateChange();
    assertEquals("Uploads canceled", currentNotification);
    assertEquals(UploadServiceState.THREAD_COMPLETE, currentState);
  }

  public void testRetriesOnFailure() throws Exception {
    mockApplication.setFakeMode(Config.FakeMode.FAIL);

    service = startUploadService(photo1, photo2, photo3);
    // With no real wait, the test sees only the back-off messages.
    service.setRetryManager(fastRetryManager);
    start(service);

    // Fails all files
    assertAndWait("Uploading 1 of 3", currentNotification);
    // The intervals grow 1 minute, 5 minutes, 30 minutes, then 1 hour.
    assertAndWait("Retrying in 1 minute", currentNotification);
    assertAndWait("Uploading 1 of 3", currentNotification);
    assertAndWait("Retrying in 5 minutes", currentNotification);
    assertAndWait("Uploading 1 of 3", currentNotification);
    assertAndWait("Retrying in 30 minutes", currentNotification);
    assertAndWait("Uploading 1 of 3", currentNotification);
    assertAndWait("Retrying in 1 hour", currentNotification);
    assertAndWait("Uploading 1 of 3", currentNotification);
    // The fifth failure still shows 1 hour, so the interval stops growing there.
    assertEquals("Retrying in 1 hour", currentNotification);

    // Lets it finish
    mockApplication.setFakeMode(Config.FakeMode.SUCCESS);
    // Waits for the retry after the switch to SUCCESS, which begins again at 1 of 3.
    waitForStateChange();
    assertAndWait("Uploading 1 of 3", currentNotification);
    assertAndWait("Uploading 2 of 3", currentNotification);
    assertAndWait("Uploading 3 of 3", currentNotification);
    assertAndWait("Uploads complete", currentNotification);
  }

  public void testCancellingDuringRetryIsOkay() throws Exception {
    mockApplication.setFakeMode(Config.FakeMode.FAIL);

    service = startUploadService(photo1, photo2, photo3);
    start(service);

    assertAndWait("Uploading 1 of 3", currentNotification);
    assertEquals("Retrying in 1 minute", currentNotification);
    service.cancelUpload();
    waitForStateChange();
    assertEquals("Uploads canceled", currentNotification);
    assertTrue(notificationCancelled);
    assertEquals(UploadServiceState.CANCELLED, currentState);
  }

  public void testCanAddMoreUploadsDuringRetry() throws Exception {
    mockApplication.setFakeMode(Config.FakeMode.FAIL);

    service = startUploadService(photo1, photo2);
    // Each retry is held until stepSlowRetryMgr is opened, so photo3 can be queued during the
    // wait.
    service.setRetryManager(slowRetryManager);
    start(service);

    assertAndWait("Uploading 1 of 2", currentNotification);
    assertEquals("Retrying in 1 minute", currentNotification);

    // Start a third upload while the retry manager is blocking
    service.onStart(photo3, 0);
    // Adding photo3 posts two notifications in one step: the count rises to 3, then the retry
    // message is shown again.
    waitForStateChange();
    assertEquals("Uploading 1 of 3", notifyLog[1]);
    assertEquals("Retrying in 1 minute", notifyLog[0]);

    // After first retry (1m), still failing
    stepSlowRetryMgr.open();
    // Opening releases one blocked retry, and this waits for its first update.
    waitForStateChange();
    assertAndWait("Uploading 1 of 3", currentNotification);
    assertEquals("Retrying in 5 minutes", currentNotification);

    // After second retry (5m) successful
    mockApplication.setFakeMode(Config.FakeMode.SUCCESS);
    // Lets the next retry go, which succeeds.
    stepSlowRetryMgr.open();
    waitForStateChange();
    assertAndWait("Uploading 1 of 3", currentNotification);
    assertAndWait("Uploading 2 of 3", currentNotification);
    assertAndWait("Uploading 3 of 3", currentNotification);
    assertAndWait("Uploads complete", currentNotification);
  }

  public void testCanRestartQueueByAddingMoreUploads() throws Exception {
    service = startUploadService(photo1, photo2);
    start(service);
    assertAndWait("Uploading 1 of 2", currentNotification);
    assertAndWait("Uploading 2 of 2", currentNotification);
    assertAndWait("Uploads complete", currentNotification);

    service.onStart(photo3, 0);
    // The finished queue restarts with only photo3, so counting begins again at 1 of 1.
    waitForStateChange();
    assertAndWait("Uploading 1 of 1", currentNotification);
    assertAndWait("Uploads complete", currentNotification);
  }

  public void testUserNotifiedOfFailure() throws Exception {
    service = startUploadService(photo1, photo2, photo3);
    start(service);
    assertEquals("Uploading 1 of 3", currentNotification);
    // Switched after the first upload has begun, so the next attempt fails in a way the service
    // reports as a failure instead of retrying.
    mockApplication.setFakeMode(Config.FakeMode.APPLICATION_FAIL);
    waitForStateChange();

    assertAndWait("Warning, uploads failed", currentNotification);
    // Ends as THREAD_COMPLETE, not CANCELLED, and is read straight from the service.
    assertEquals(UploadServiceState.THREAD_COMPLETE, service.getUploadStatus());
    assertEquals("Warning, uploads failed", currentNotification);
  }

  //
  // Helpers
  //

  private void assertAndWait(String expected, String actual) {
    // actual is read when the call is made, so the check sees the message of the step just
    // reached, not the next one.
    assertEquals(expected, actual);
    waitForStateChange();
  }

  // Updates other than status are ignored.
  private UploadService startUploadService(Intent... intents) {
    // Set before bindService so the service is created with the mock application.
    setApplication(mockApplication);
    // Halts the connector so queued intents cannot begin uploading before start.
    mockApplication.haltPicasaConnector(true);
    bindService(new Intent());
    UploadService service = getService();
    // Paused before any onStart, so the queue fills without being processed.
    service.pause();

    service.setUpdateListener(new UploadService.ServiceListener() {
      @Override
      public void updateProgress(int percent) {}

      @Override
      public void updateStatus(String statusMessage, UploadServiceState state) {
        Log.d("test", "Update status: " + state + " msg: " + statusMessage);
        currentState = state;
        // Any update, whatever its state, releases exactly one waiting step.
        waitForStateChange.open();
      }
    });

    for (Intent i : intents) {
      // onStart is called directly with start id 0 instead of going through startService.
      service.onStart(i, 0);
    }
    return service;
  }

  private void start(UploadService service) {
    Log.d("test", "Starting service");
    mockApplication.haltPicasaConnector(false);
    // Closing before unpausing drops any update raised while queueing, so the wait below catches
    // the first update of the run.
    waitForStateChange.close();
    service.unpause();
    waitForStateChange();
  }

  private void waitForStateChange() {
    Log.d("test", "Waiting on step...");
    // block returns at once if the latch was already opened, so an update that lands before the
    // wait is not missed; close then re-arms it.
    waitForStateChange.block();
    waitForStateChange.close();
    Log.d("test", "... released from step.");
  }

  private Intent getServiceIntent(Uri data, String token, String type) {
    Intent serviceIntent = new Intent();
    serviceIntent.putExtra(Intent.EXTRA_STREAM, data);
    serviceIntent.putExtra("com.google.android.apps.uploader.AUTH_TOKEN", token);
    serviceIntent.setType(type);
    return serviceIntent;
  }
}
