package com.google.android.apps.uploader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.android.picasasync.PicasaFacade;
import com.google.android.picasasync.PicasaUploadService;

import java.io.File;
import java.io.IOException;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import server.MediaServices;

/** The sync version: its upload screen, engine, service, provider and summary screen. */
@RunWith(RobolectricTestRunner.class)
public class SyncVersionTest {
  @Rule
  public final Fixture fixture = new Fixture();

  @Before
  public void onWifi() {
    network(ConnectivityManager.TYPE_WIFI);
  }

  @Test
  public void photoIsSharedToAnAlbumAndUploadedByTheEngine() throws IOException {
    fixture.proxy.services.albums.put("42", "Trips");
    PicasaUploadActivity activity = share("image/jpeg", Fixture.file("a.jpg", 3000));
    Spinner albums = (Spinner) activity.findViewById(R.id.albums);
    fixture.await("the album list", () -> albums.getCount() == 1);

    ((EditText) activity.findViewById(R.id.caption)).setText("At the beach");
    activity.findViewById(R.id.confirm).performClick();

    fixture.await("the upload", () -> fixture.proxy.services.uploads.size() == 1);
    MediaServices.Upload upload = fixture.proxy.services.uploads.get(0);
    assertEquals("42", upload.album);
    assertEquals(3000, upload.data.length);
    assertTrue(upload.metadata.contains("At the beach"));
    fixture.await("the record", () -> count(PicasaFacade.uploadRecordsUri) == 1);
    assertEquals(0, count(PicasaFacade.uploadsUri));
  }

  private PicasaUploadActivity share(String type, File... files) {
    Intent intent = new Intent(files.length == 1 ? Intent.ACTION_SEND : Intent.ACTION_SEND_MULTIPLE)
        .setClass(fixture.app, PicasaUploadActivity.class).setType(type);
    Fixture.putStreams(intent, files);
    return Robolectric.buildActivity(PicasaUploadActivity.class, intent).setup().get();
  }

  private void network(int type) {
    ConnectivityManager connectivity =
        (ConnectivityManager) fixture.app.getSystemService(Context.CONNECTIVITY_SERVICE);
    shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
        NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
  }

  private int count(android.net.Uri uri) {
    try (Cursor cursor = fixture.app.getContentResolver().query(uri, null, null, null, null)) {
      return cursor.getCount();
    }
  }
}
