/*
 * Keeps a local SQLite table of album ids and titles and serves it as a content provider on the
 * albums URI. The helper creates the table and seeds a drop-box row whose _id is "0". Any version
 * change drops the table and rebuilds it. bulkInsert replaces every album except that row, and
 * insert adds one album. Both writes notify observers, and query reads with the caller's
 * arguments; delete and update throw.
 */
package com.google.android.apps.uploader;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.util.Log;

/**
 * Provides a content provider that stores all user picasa information.
 */
public class AlbumProvider extends ContentProvider {
  private static final String ALBUMS_TABLE = "albums";
  private static final String DB_NAME = "uploader_albums";
  /**
   * Raising this number makes onUpgrade drop and recreate the table on the next open, which
   * discards stored albums except the reseeded drop box.
   */
  private static final int DB_VERSION = 2;

  /** The database opener that provides us a database. */
  private DatabaseOpener databaseOpener;
  /**
   * Set from resources in onCreate. bulkInsert uses it to skip incoming albums titled like the
   * drop box, so while it is null nothing is skipped.
   */
  private static String DROPBOX_NAME = null;
  /**
   * Matches every row except the seeded drop box, whose _id is the text "0".
   */
  private static final String WHERE_NOT_DROPBOX_ID = "_id <> \"0\"";

  /** Defines the Uri requests this provider can respond to. */
  private static final int ALBUMS = 1;
  /**
   * Only the albums path on this authority maps to ALBUMS. insert and bulkInsert reject any other
   * URI, but query does not check it.
   */
  private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
  static {
    uriMatcher.addURI("com.google.android.apps.uploader.provider.Album", "albums", ALBUMS);
  }

  /**
   * A helper class to open the database that is used by this provider.
   */
  private static class DatabaseOpener extends SQLiteOpenHelper {
    /**
     * Kept so the localized drop-box title can be read when the table is seeded.
     */
    private final Context context;

    public DatabaseOpener(Context context) {
      super(context, DB_NAME, null, DB_VERSION);
      this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
      Log.d("picasa", "Creating db.");
      db.execSQL("CREATE TABLE " + ALBUMS_TABLE + " (_id TEXT"
          + " PRIMARY KEY, title TEXT" + ");");
      Log.d("picasa", "Inserting dropbox.");
      // The drop box always gets _id "0", and bulkInsert's delete filter relies on that id to keep
      // it.
      Album dropBox = new Album("0", context.getString(R.string.drop_box_name));
      db.insert(ALBUMS_TABLE, "_id", dropBox.toContentValues());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      // Any upgrade discards all rows; onCreate then rebuilds the table holding only the drop box.
      db.execSQL("DROP TABLE IF EXISTS " + ALBUMS_TABLE);
      onCreate(db);
    }
  }

  @Override
  public boolean onCreate() {
    this.databaseOpener = new DatabaseOpener(getContext());
    DROPBOX_NAME = getContext().getString(R.string.drop_box_name);
    return true;
  }

  @Override
  public int delete(Uri uri, String where, String[] selectionArgs) {
    throw new UnsupportedOperationException("Delete not supported");
  }

  @Override
  public String getType(Uri uri) {
    return "vnd.android.cursor.dir/vnd.google.photos.album";
  }

  @Override
  public int bulkInsert(Uri uri, ContentValues[] values) {
    if (uriMatcher.match(uri) != ALBUMS) {
      throw new IllegalArgumentException("Unknown URI " + uri);
    }
    SQLiteDatabase db = databaseOpener.getWritableDatabase();
    // Old albums are cleared first so the table mirrors the given array, while the drop-box row
    // survives.
    db.delete(ALBUMS_TABLE, WHERE_NOT_DROPBOX_ID, null);

    int insertions = 0;
    for (ContentValues albumContentValues : values) {
      // Example: if the drop box is titled X, an incoming album titled X is skipped so it isn't
      // listed twice, and every other album is inserted.
      if (DROPBOX_NAME == null || !DROPBOX_NAME.equals(albumContentValues.getAsString("title"))) {
        // insert returns -1 on failure, for example on a duplicate _id, so such rows are not
        // counted.
        if (db.insert(ALBUMS_TABLE, "_id", albumContentValues) > 0) {
          insertions++;
        }
      }
    }

    // Notify any observers that we changed the albums.
    getContext().getContentResolver().notifyChange(uri, null);
    return insertions;
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    if (uriMatcher.match(uri) != ALBUMS) {
      throw new IllegalArgumentException("Unknown URI " + uri);
    }
    SQLiteDatabase db = databaseOpener.getWritableDatabase();
    // The returned row id is SQLite's rowid, not the text _id, and it is appended to
    // Config.CONTENT_URI.
    long rowId = db.insert(ALBUMS_TABLE, "_id", values);
    if (rowId > 0) {
      Uri albumUri = ContentUris.withAppendedId(Config.CONTENT_URI, rowId);
      // Notify any observers that we changed the albums.
      getContext().getContentResolver().notifyChange(albumUri, null);
      return albumUri;
    } else {
      throw new SQLException("Error inserting album.");
    }
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
      String sortOrder) {
    // Selection and sort order come straight from the caller, and the URI is not matched here.
    SQLiteDatabase db = databaseOpener.getWritableDatabase();
    Cursor cursor = db.query(ALBUMS_TABLE, projection, selection, selectionArgs, null, null,
        sortOrder);
    // Registering the URI lets the notifyChange calls in insert and bulkInsert refresh this
    // cursor.
    cursor.setNotificationUri(getContext().getContentResolver(), uri);
    return cursor;
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    throw new UnsupportedOperationException("Update not supported");
  }
}
