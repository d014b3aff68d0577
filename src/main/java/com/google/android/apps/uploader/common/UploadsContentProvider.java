/*
 * Stores upload records in one SQLite table and serves them through two URI shapes: the whole
 * collection, and a single row picked by a numeric id in the last path segment. Query, update and
 * delete on a single-row URI join an id condition to the caller's selection, while insert accepts
 * only the collection URI. The database is opened writable once in onCreate and reused by every
 * call. Each insert, update and delete notifies observers of the URI passed in, except updates
 * whose only value is bytes uploaded.
 */
package com.google.android.apps.uploader.common;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

/**
 * Content provider that manages uploads.
 */
public class UploadsContentProvider extends ContentProvider {

  private static final String AUTHORITY = "com.google.android.apps.uploader.common";
  private static final String DATABASE_NAME = "common_uploads.db";
  /**
   * Raising this makes the helper run onUpgrade, which drops the table and every stored upload.
   */
  private static final int DATABASE_VERSION = 1;
  private static final String UPLOADS_TABLE = "uploads";
  private static final int UPLOADS = 1;
  private static final int UPLOAD_ID = 2;
  public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/uploads");

  // Key names.
  public static final String KEY_ID = "_id";
  public static final String KEY_FILE_URI = "file_uri";
  public static final String KEY_MIME_TYPE = "mime_type";
  public static final String KEY_UPLOADER_TYPE = "uploader_type";
  public static final String KEY_DESTINATION = "destination";
  public static final String KEY_NAME = "name";
  public static final String KEY_BYTES_TOTAL = "bytes_total";
  public static final String KEY_BYTES_UPLOADED = "bytes_uploaded";
  public static final String KEY_STATE = "state";
  public static final String KEY_STATE_DETAIL = "state_detail";
  public static final String KEY_THUMBNAIL = "thumbnail";
  public static final String KEY_SETTINGS = "settings";

  // Column indices.
  public static final int ID_COLUMN = 0;
  /**
   * These indices follow the column order in CREATE_TABLE, so they hold only for cursors from a
   * query with a null projection, which returns every column in table order.
   */
  public static final int FILE_URI_COLUMN = 1;
  public static final int MIME_TYPE_COLUMN = 2;
  public static final int UPLOADER_TYPE_COLUMN = 3;
  public static final int DESTINATION_COLUMN = 4;
  public static final int NAME_COLUMN = 5;
  public static final int BYTES_TOTAL_COLUMN = 6;
  public static final int BYTES_UPLOADED_COLUMN = 7;
  public static final int STATE_COLUMN = 8;
  public static final int STATE_DETAIL_COLUMN = 9;
  public static final int THUMBNAIL_COLUMN = 10;
  public static final int SETTINGS_COLUMN = 11;

  private static final UriMatcher uriMatcher;
  static {
    uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    uriMatcher.addURI(AUTHORITY, UPLOADS_TABLE, UPLOADS);
    // The "#" wildcard matches only digits, so "uploads/12" maps to UPLOAD_ID, while "uploads/abc"
    // gives NO_MATCH and the methods below throw.
    uriMatcher.addURI(AUTHORITY, UPLOADS_TABLE + "/#", UPLOAD_ID);
  }

  private SQLiteDatabase database;
  private UploadsDbOpenHelper dbHelper;

  @Override
  public boolean onCreate() {
    dbHelper = new UploadsDbOpenHelper(getContext(), DATABASE_NAME, null, DATABASE_VERSION);
    // On first use the helper creates the table through its onCreate; a stored older version goes
    // through onUpgrade instead.
    database = dbHelper.getWritableDatabase();
    return database != null;
  }

  public String getType(Uri uri) {
    String contentType;
    switch (uriMatcher.match(uri)) {
      case UPLOADS:
        contentType = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.google.upload";
        break;
      case UPLOAD_ID:
        contentType = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.google.upload";
        break;
      default:
        throw new IllegalArgumentException("Unsupported URI " + uri);
    }
    return contentType;
  }

  public Cursor query(
      Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

    // Lookup the query builder.
    SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
    queryBuilder.setTables(UPLOADS_TABLE);
    switch (uriMatcher.match(uri)) {
      case UPLOAD_ID:
        // For "uploads/12" the segments are "uploads" and "12"; appendWhere's condition is ANDed
        // with any caller selection when the query runs.
        queryBuilder.appendWhere(KEY_ID + "=" + uri.getPathSegments().get(1));
        break;
      case UPLOADS:
        break;
      default:
        throw new IllegalArgumentException("Unsupported URI " + uri);
    }

    // Run the query.
    Cursor cursor =
        queryBuilder.query(database, projection, selection, selectionArgs, null, null, sortOrder);
    // Registers the cursor for this URI, so notifyChange calls on it below let observers know to
    // re-query.
    cursor.setNotificationUri(getContext().getContentResolver(), uri);
    return cursor;
  }

  public Uri insert(Uri uri, ContentValues values) {
    long id;
    Uri rowUri;
    switch (uriMatcher.match(uri)) {
      case UPLOADS:
        id = database.insert(UPLOADS_TABLE, null, values);
        // insert returns -1 instead of throwing, for example when values leave out one of the many
        // not-null columns of the schema.
        if (id == -1) {
          throw new SQLException("Failed to insert row into " + uri);
        }
        rowUri = ContentUris.withAppendedId(CONTENT_URI, id);
        break;
      default:
        throw new IllegalArgumentException("Unsupported URI " + uri);
    }
    getContext().getContentResolver().notifyChange(uri, null);
    return rowUri;
  }

  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    int count;
    switch (uriMatcher.match(uri)) {
      case UPLOADS:
        count = database.update(UPLOADS_TABLE, values, selection, selectionArgs);
        break;
      case UPLOAD_ID:
        String segment = uri.getPathSegments().get(1);
        // For "uploads/12" with selection "state=3" the clause becomes "_id=12 AND (state=3)";
        // with an empty selection it is just "_id=12".
        count = database.update(UPLOADS_TABLE, values, KEY_ID + "=" + segment
            + (TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ")"), selectionArgs);
        break;
      default:
        throw new IllegalArgumentException("Unsupported URI " + uri);
    }

    // Progress-only updates don't send change notifications.
    boolean fromProgress = values.size() == 1 && values.get(KEY_BYTES_UPLOADED) != null;
    // A values set holding only bytes_uploaded skips the notification, so observing cursors are
    // not refreshed on every progress step; bytes_uploaded together with state still notifies.
    if (!fromProgress) {
      getContext().getContentResolver().notifyChange(uri, null);
    }
    return count;
  }

  public int delete(Uri uri, String selection, String[] selectionArgs) {
    int count;
    switch (uriMatcher.match(uri)) {
      case UPLOADS:
        count = database.delete(UPLOADS_TABLE, selection, selectionArgs);
        break;
      case UPLOAD_ID:
        String segment = uri.getPathSegments().get(1);
        count = database.delete(UPLOADS_TABLE, KEY_ID + "=" + segment
            + (TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ")"), selectionArgs);
        break;
      default:
        throw new IllegalArgumentException("Unsupported URI " + uri);
    }
    // Observers are notified even when no row matched and count is 0.
    getContext().getContentResolver().notifyChange(uri, null);
    return count;
  }

  private static class UploadsDbOpenHelper extends SQLiteOpenHelper {
    /**
     * Column order here defines the *_COLUMN indices above; reordering columns breaks them.
     */
    private static final String CREATE_TABLE = ""
        + "CREATE TABLE " + UPLOADS_TABLE + " ("
        + KEY_ID + " integer primary key, "
        + KEY_FILE_URI + " text not null, "
        + KEY_MIME_TYPE + " text not null, "
        + KEY_UPLOADER_TYPE + " text not null, "
        + KEY_DESTINATION + " text not null, "
        + KEY_NAME + " text not null, "
        + KEY_BYTES_TOTAL + " integer not null, "
        + KEY_BYTES_UPLOADED + " integer not null, "
        + KEY_STATE + " integer not null, "
        + KEY_STATE_DETAIL + " text, "
        + KEY_THUMBNAIL + " blob, "
        + KEY_SETTINGS + " text not null"
        + " );";

    public UploadsDbOpenHelper(
        Context context, String dbName, SQLiteDatabase.CursorFactory cursorFactory, int version) {
      super(context, dbName, cursorFactory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
      Log.v("MediaUploader", "Creating database");
      db.execSQL(CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      Log.i("MediaUploader", "Upgrading database from " + oldVersion + " to "
          + newVersion);
      // Any version change loses all queued uploads, since the table is dropped and recreated
      // empty.
      db.execSQL("DROP TABLE IF EXISTS " + UPLOADS_TABLE);
      onCreate(db);
    }
  }
}
