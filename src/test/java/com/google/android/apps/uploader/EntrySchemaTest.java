/*
 * Checks, on a Robolectric database, the upload database helper's etag storage and the album
 * schema's mapping between objects and table rows. An album written with insertOrReplace must come
 * back from a query with the same id, title and photo count.
 */
package com.google.android.apps.uploader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.android.gallery3d.common.EntrySchema;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The sync version's table mapping, through its album database. */
@RunWith(RobolectricTestRunner.class)
public class EntrySchemaTest {
  @Test
  public void entriesRoundTripAndEtagsReplaceTheirAccountsRow() {
    PicasaUploadDatabaseHelper helper =
        new PicasaUploadDatabaseHelper(RuntimeEnvironment.getApplication());
    // An account with no etag set gives null.
    assertNull(helper.getEtag("alice@example.com"));
    helper.setEtag("alice@example.com", "W/1");
    // A second set for the same account must replace the first, so the later value is read back.
    helper.setEtag("alice@example.com", "W/2");
    assertEquals("W/2", helper.getEtag("alice@example.com"));

    EntrySchema schema = PicasaUploadDatabaseHelper.AlbumInfo.SCHEMA;
    // The schema's projection puts the id column first.
    assertEquals("_id", schema.getProjection()[0]);
    PicasaUploadDatabaseHelper.AlbumInfo album = new PicasaUploadDatabaseHelper.AlbumInfo();
    album.account = "alice@example.com";
    album.title = "Trips";
    album.photoCount = 12;
    SQLiteDatabase db = helper.getWritableDatabase();
    // insertOrReplace returns the new row's id, which must be positive.
    long id = schema.insertOrReplace(db, album);
    assertTrue(id > 0);

    try (Cursor cursor = db.query(schema.getTableName(), schema.getProjection(), null, null,
        null, null, null)) {
      assertTrue(cursor.moveToFirst());
      PicasaUploadDatabaseHelper.AlbumInfo read =
          schema.cursorToObject(cursor, new PicasaUploadDatabaseHelper.AlbumInfo());
      // cursorToObject fills the id from the row, so it must equal the id the insert returned.
      assertEquals(id, read.id);
      assertEquals("Trips", read.title);
      assertEquals(12, read.photoCount);
      // The schema's column index must agree with the cursor's, since cursorToObject reads columns
      // by position.
      assertEquals(cursor.getColumnIndex("title"), schema.getColumnIndex("title"));
    }
  }
}
