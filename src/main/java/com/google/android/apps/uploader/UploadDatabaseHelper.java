/*
 * Creates and upgrades the uploads table, which stores each queued upload's source URI, MIME type,
 * target, request template, byte counts, state, thumbnail and account.
 */
package com.google.android.apps.uploader;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

final class UploadDatabaseHelper extends SQLiteOpenHelper {
  public UploadDatabaseHelper(
      Context context, String name, SQLiteDatabase.CursorFactory cursorFactory, int databaseVersion) {
    // The schema version is fixed at 5, so a database stored with a lower version triggers
    // onUpgrade when opened.
    super(context, name, null, 5);
  }

  @Override
  public final void onCreate(SQLiteDatabase db) {
    Log.v("MediaUploader", "Creating database");
    db.execSQL("CREATE TABLE uploads (_id integer primary key, "
        + "file_uri text not null, "
        + "mime_type text not null, "
        + "url text not null, "
        + "request_template text not null, "
        + "destination text not null, "
        + "name text not null, "
        + "bytes_total integer not null, "
        + "bytes_uploaded integer not null, "
        + "state integer not null, "
        + "state_detail text, "
        + "thumbnail blob, "
        + "account text, "
        + "auth_token_type text);");
  }

  @Override
  public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // Upgrading discards every stored upload, because the table is dropped and recreated empty
    // whatever the old version was.
    Log.i("MediaUploader", "Upgrading database from " + oldVersion + " to " + newVersion);
    db.execSQL("DROP TABLE IF EXISTS uploads");
    onCreate(db);
  }
}
