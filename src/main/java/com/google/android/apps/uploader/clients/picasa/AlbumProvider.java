/*
 * Stores album rows in the SQLite table from AlbumDatabaseHelper and exposes them through a single
 * URI. bulkInsert replaces all rows of one account at once, insert adds a single row, and query
 * reads rows with any filter and watches the given URI for changes. Update and delete are refused.
 * dropBoxTitle is shared static state, which onCreate fills from resources before any database
 * work.
 */
package com.google.android.apps.uploader.clients.picasa;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import com.google.android.apps.uploader.R;

/**
 * A simple content provider to store album information.
 */
public class AlbumProvider extends ContentProvider {
    /**
     * Title of 'default' album. There will only be one of these.
     */
    static String dropBoxTitle;

    /**
     * Content URI of the albums table, for callers outside this provider.
     */
    public static final Uri albumsUri = Uri.parse(
            "content://com.google.photos.provider.Album/albums");
    /**
     * Code 1 is the only match. bulkInsert and insert reject any other URI, while query does not
     * check the URI at all.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        uriMatcher.addURI("com.google.photos.provider.Album", "albums", 1);
    }

    /**
     * Helper to create database if it does not exist.
     */
    private AlbumDatabaseHelper dbHelper;

    @Override
    public boolean onCreate() {
        dbHelper = new AlbumDatabaseHelper(getContext());
        // onCreate in AlbumDatabaseHelper reads this title when it seeds the drop-box row. This
        // works because SQLiteOpenHelper opens the database lazily, so the title is already set
        // when the first query or insert runs.
        dropBoxTitle = getContext().getString(R.string.drop_box_name);
        return true;
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        // An empty or null batch returns 0 before the URI check, so even an unknown URI gets no
        // exception then.
        if (values == null || values.length == 0 ) {
            return 0;
        }
        int match = uriMatcher.match(uri);
        if (match != 1) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        int numInserted = 0;
        // The account of the first row decides which rows get deleted, so each batch should hold
        // albums of one account. A batch with an empty or null account on its first row inserts
        // nothing, sends no notification and returns 0.
        String account = values[0].getAsString("account");
        if (!TextUtils.isEmpty(account)) {
            // Clear all albums before each successive fetch. We'll replace
            // these with fresh album data.
            db.delete("albums", "account=?", new String[]{account});

            for (ContentValues entry : values) {
                // Server entries whose title matches the drop-box title are skipped, so the seeded
                // row with _id "0" stays the only one with that title.
                if (dropBoxTitle == null || !dropBoxTitle.equals(
                        entry.getAsString("title"))) {
                    // SQLiteDatabase.insert returns -1 on failure, so a failed row, such as a
                    // duplicate _id, is left out of the count without aborting the batch.
                    if (db.insert("albums", "_id", entry) > 0) {
                        numInserted++;
                    }
                }
            }
            // Cursors registered through query on this URI get notified, which lets open spinners
            // see the new rows.
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return numInserted;
    }

    @Override
    public int delete(Uri uri, String where, String[] args) {
        throw new UnsupportedOperationException("Delete not supported");
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.dir/vnd.google.photos.album";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int match = uriMatcher.match(uri);
        if (match != 1) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        long rowId = db.insert("albums", "_id", values);
        // A failed insert returns -1, which is reported as an SQLException instead of a null Uri.
        // On success the returned Uri ends with the SQLite rowid, not the album's text _id.
        if (rowId > 0) {
            Uri insertedUri = ContentUris.withAppendedId(albumsUri, rowId);
            getContext().getContentResolver().notifyChange(insertedUri, null);
            return insertedUri;
        }
        throw new SQLException("Error inserting album.");
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String where,
            String[] selectionArgs, String order) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor = db.query(
                "albums", projection, where, selectionArgs, null, null, order);
        // The cursor watches the URI the caller queried, so notifyChange on albumsUri from
        // bulkInsert reaches cursors opened on albumsUri.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        throw new UnsupportedOperationException("Update not supported");
    }
}
