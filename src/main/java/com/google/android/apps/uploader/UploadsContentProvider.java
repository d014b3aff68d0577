/*
 * Serves the uploads table of uploads.db through content URIs. The collection URI addresses all
 * rows, and a URI ending in a number addresses one row by _id. Query, update and delete accept
 * both forms, insert accepts only the collection, and any other URI throws
 * IllegalArgumentException. Changes notify observers of the URI used, except updates that set only
 * bytes_uploaded, so cursors from query refresh on state changes but not on every progress step.
 */
package com.google.android.apps.uploader;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

/**
 * Exposes the upload records via a ContentProvider.
 */
public class UploadsContentProvider extends ContentProvider {

  public static final Uri contentUri = Uri
      .parse("content://com.google.android.apps.uploader/uploads");

  private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
  static {
    // Code 1 is the whole table and code 2 a single row. The "#" wildcard matches only a number,
    // so path segment 1 of a code 2 URI is a numeric id.
    uriMatcher.addURI("com.google.android.apps.uploader", "uploads", 1);
    uriMatcher.addURI("com.google.android.apps.uploader", "uploads/#", 2);
  }

  private UploadDatabaseHelper dbHelper;
  private SQLiteDatabase database;

  @Override
  public int delete(Uri uri, String where, String[] whereArgs) {
    int result = 0;

    switch (uriMatcher.match(uri)) {
      case 1:
        result = database.delete("uploads", where, whereArgs);
        break;

      case 2:
        // The id selects the row, and any where from the caller is ANDed in brackets. Example:
        // uploads/7 with where "state=3" deletes with "_id=7 AND (state=3)".
        String queryString = "_id="
            + uri.getPathSegments().get(1)
            + (TextUtils.isEmpty(where) ? "" : " AND (" + where + ")");
        result = database.delete("uploads", queryString, whereArgs);
        break;

      default:
        throw new IllegalArgumentException("Unsupported URI " + uri);
    }

    // Observers are notified even when no row was deleted.
    getContext().getContentResolver().notifyChange(uri, null);
    return result;
  }

  @Override
  public String getType(Uri uri) {
    switch (uriMatcher.match(uri)) {
      case 1:
        return "vnd.android.cursor.dir/vnd.google.upload";
      case 2:
        return "vnd.android.cursor.item/vnd.google.upload";
      default:
        throw new IllegalArgumentException("Unsupported URI " + uri);
    }
  }

  @Override
  public Uri insert(Uri uri, ContentValues initialValues) {
    switch (uriMatcher.match(uri)) {
      case 1:
        // SQLiteDatabase.insert returns -1 on failure, which becomes an SQLException instead of a
        // URI.
        long id = database.insert("uploads", null, initialValues);
        if (id != -1) {
          Uri uploadUri = ContentUris.withAppendedId(contentUri, id);
          getContext().getContentResolver().notifyChange(uri, null);
          return uploadUri;
        } else {
          throw new SQLException("Failed to insert row into " + uri);
        }
      default:
        throw new IllegalArgumentException("Unsupported URI " + uri);
    }
  }

  @Override
  public boolean onCreate() {
    dbHelper = new UploadDatabaseHelper(getContext(), "uploads.db", null, 5);
    // The database is opened writable once here and shared by all later calls. onCreate reports
    // failure when no database came back.
    database = dbHelper.getWritableDatabase();
    return database != null;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection,
      String[] selectionArgs, String sortOrder) {
    SQLiteQueryBuilder qBuilder = new SQLiteQueryBuilder();
    qBuilder.setTables("uploads");
    switch (uriMatcher.match(uri)) {
      case 1:
        break;
      case 2:
        qBuilder.appendWhere("_id=" + uri.getPathSegments().get(1));
        break;
      default:
        throw new IllegalArgumentException("Unsupported URI " + uri);
    }

    Cursor cursor = qBuilder.query(database, projection, selection,
        selectionArgs, null, null, sortOrder);
    // Registering the URI lets the notifyChange calls in delete, insert and update reach this
    // cursor's observers.
    cursor.setNotificationUri(getContext().getContentResolver(), uri);

    return cursor;
  }

  @Override
  public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
    int ret = 0;
    switch (uriMatcher.match(uri)) {
      case 1:
        ret = database.update("uploads", values, where, whereArgs);
        break;
      case 2:
        String queryString = "_id="
            + uri.getPathSegments().get(1)
            + (TextUtils.isEmpty(where) ? "" : (" AND (" + where + ")"));
        ret = database.update("uploads", values, queryString, whereArgs);
        break;
      default:
        throw new IllegalArgumentException("Unsupported URI " + uri);
    }

    // Progress-only updates do not notify observers.
    boolean notifyObservers = !(values.size() == 1 && values
        .get("bytes_uploaded") != null);
    // Example: values holding only bytes_uploaded have size 1 and skip the notice, while values
    // with bytes_uploaded and a state notify.
    if (notifyObservers) {
      getContext().getContentResolver().notifyChange(uri, null);
    }
    return ret;
  }
}
