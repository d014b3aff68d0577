package com.google.android.apps.uploader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.Connection;
import unnamed.EventLog;
import unnamed.EventRecord;
import unnamed.StandInProxy;
import unnamed.UploadEventQueue;
import unnamed.UploadIntentHelper;

/** Upload events reach the event log service, and what was not confirmed is sent again. */
@RunWith(RobolectricTestRunner.class)
public class EventLogTest {
  @Rule
  public final Fixture fixture = new Fixture();

  @Test
  public void uploadEventsAreLoggedAndConfirmed() throws Exception {
    UploadFileInfo info = new UploadFileInfo(fixture.app);
    info.setSource(Uri.fromFile(Fixture.file("photo.jpg", 100)), "image/jpeg");
    fixture.app.startService(new UploadIntentHelper(fixture.app).createUploadIntent(
        info.createUpload(Fixture.ACCOUNT, "lh2", Fixture.PHOTO_URL, Fixture.TEMPLATE, "lh2")));

    // The snapshot size before the upload is the baseline; once the new records are confirmed they
    // leave the snapshot, so the last wait expects this count again.
    int kept = EventLog.snapshotEvents().size();
    fixture.await("the upload", () -> fixture.state("photo.jpg") == UploadState.COMPLETED);
    // The success record is logged as the worker wakes, so it may wait for the next flush.
    fixture.await("the success record", () -> {
      ((UploaderApplication) fixture.app).getDispatcher().sendAll();
      return actions(fixture.proxy).contains(4L);
    });
    assertTrue(actions(fixture.proxy).contains(1L));
    assertTrue(actions(fixture.proxy).contains(2L));
    // Field 4 of the first record received is expected to equal the file's size, 100 bytes as
    // created above.
    assertEquals(100L, fixture.proxy.events.get(0).get(4));
    fixture.await("the confirmations", () -> EventLog.snapshotEvents().size() == kept);
  }

  @Test
  public void unsentEventsAreSavedAndSentAfterARestart() throws Exception {
    UploaderApplication app = (UploaderApplication) fixture.app;
    // With the proxy stopped before initMasf, the cancel record cannot be delivered and has to
    // outlive onTerminate to reach the restarted proxy.
    fixture.proxy.stop();
    app.initMasf();
    UploadFileInfo info = new UploadFileInfo(app);
    info.setSource(Uri.fromFile(Fixture.file("photo.jpg", 100)), "image/jpeg");
    UploadItem item =
        info.createUpload(Fixture.ACCOUNT, "lh2", Fixture.PHOTO_URL, Fixture.TEMPLATE, "lh2");
    app.getDispatcher().logCancel(item);
    // The proxy is down: the record is kept, then saved when the app ends.
    app.getDispatcher().sendAll();
    app.onTerminate();

    StandInProxy restarted = new StandInProxy().start();
    try {
      // The new address is set before initMasf runs again, in the same order the fixture uses for
      // its own proxy.
      System.setProperty(Connection.PROXY_PROPERTY, restarted.url());
      app.initMasf();
      // A freshly built queue does the sending, so the record can only come from what was kept
      // across onTerminate.
      new UploadEventQueue().sendAll();
      fixture.await("the resent record", () -> actions(restarted).contains(3L));
    } finally {
      // This proxy is not the fixture's, so its after() would not stop it; finally stops it even
      // when the wait times out.
      restarted.stop();
    }
  }

  private static List<Long> actions(StandInProxy proxy) {
    List<Long> actions = new ArrayList<>();
    // The list is read under its own lock because the proxy may still be appending records while
    // the test copies field 1 of each.
    synchronized (proxy.events) {
      for (EventRecord event : proxy.events) {
        actions.add(event.get(1));
      }
    }
    return actions;
  }
}
