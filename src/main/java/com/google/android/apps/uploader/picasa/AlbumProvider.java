/*
 * Keeps album id/title rows in an SQLite table behind a content provider whose only matched URI is
 * the albums list. The database helper creates the table with a fixed dropbox row whose id is "0".
 * It drops and rebuilds the table on any version change. bulkInsert replaces every album except
 * that row, while insert adds one row and query reads the table with the caller's selection.
 * DROPBOX_NAME is a static set in onCreate and read by bulkInsert to skip incoming dropbox
 * entries. Delete and update always throw.
 */
package com.google.android.apps.uploader.picasa;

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
import android.provider.BaseColumns;
import android.util.Log;

import com.google.android.apps.uploader.Album;
import com.google.android.apps.uploader.R;

/**
 * A ContentProvider that stores and retrieves information about Albums.
 */
public class AlbumProvider extends ContentProvider {
    private static final String DB_NAME = "picasa_albums";
    private static final String ALBUMS_TABLE = "albums";
    private static final int ALBUMS = 1;
    /**
     * Keeps only the dropbox row, whose _id is the text "0", when bulkInsert clears the table.
     */
    private static final String WHERE_NOT_DROPBOX_ID = "_id <> \"0\"";
    /**
     * Null until onCreate runs; while null, bulkInsert skips no rows by title.
     */
    private static String DROPBOX_NAME = null;
    private static final int DB_VERSION = 2;
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        uriMatcher.addURI(PicasaConfig.AUTHORITY, "albums", ALBUMS);
    }
    private DatabaseOpener databaseOpener;

    private static class DatabaseOpener extends SQLiteOpenHelper {
        private final Context context;

        public DatabaseOpener(Context context) {
            super(context, DB_NAME, null /* cursor factory */, DB_VERSION);
            this.context = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.d("MediaUploader", "Creating db.");
            db.execSQL("CREATE TABLE albums (_id TEXT PRIMARY KEY, title TEXT);");
            Log.d("MediaUploader", "Inserting dropbox.");
            // Seeds the dropbox row with id "0" and the localized dropbox name, which is the same
            // string onCreate stores in DROPBOX_NAME.
            db.insert(ALBUMS_TABLE, BaseColumns._ID,
                    new Album("0", context.getString(R.string.drop_box_name)).toContentValues());
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Any version change discards every stored album, so only the dropbox row is left
            // until the next bulkInsert.
            db.execSQL("DROP TABLE IF EXISTS albums");
            onCreate(db);
        }
    }

    @Override
    public boolean onCreate() {
        databaseOpener = new DatabaseOpener(getContext());
        DROPBOX_NAME = getContext().getString(R.string.drop_box_name);
        return true;
    }

    @Override
    public int delete(Uri url, String where, String[] whereArgs) {
        throw new UnsupportedOperationException("Delete not supported");
    }

    @Override
    public String getType(Uri uri) {
        // Returns the list type for any URI, including ones the matcher rejects.
        return PicasaConfig.ALBUM_LIST_TYPE;
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        int matched = uriMatcher.match(uri);
        int inserted = 0;
        switch (matched) {
            case ALBUMS:
                // Insert the given albums into the db.
                SQLiteDatabase sqlDb = databaseOpener.getWritableDatabase();
                // Clear every album except the dropbox.
                sqlDb.delete(ALBUMS_TABLE, WHERE_NOT_DROPBOX_ID, null);
                // Incoming values whose title equals the dropbox name are skipped, so the kept
                // dropbox row is not added a second time.
                for (ContentValues value : values) {
                    // ignore inserting the dropbox, if present
                    if (DROPBOX_NAME == null || !(DROPBOX_NAME.equals(value.getAsString("title")))) {
                        long id = sqlDb.insert(ALBUMS_TABLE, BaseColumns._ID, value);
                        // insert returns the SQLite row id, or -1 on error such as a duplicate
                        // _id, so only rows actually written are counted.
                        if (id > 0) {
                            ++inserted;
                        }
                    }
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // One change notice is sent for the whole batch, even when no rows were inserted.
        getContext().getContentResolver().notifyChange(uri, null);
        return inserted;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int matched = uriMatcher.match(uri);
        long id = -1;
        switch (matched) {
            case ALBUMS:
                SQLiteDatabase sqlDb = databaseOpener.getWritableDatabase();
                // The returned id is the table's integer row id, not the album's text _id.
                id = sqlDb.insert(ALBUMS_TABLE, BaseColumns._ID, values);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }


        // If there is a failure, throw an exception, otherwise notify the DB sirens.
        if (id > 0) {
            // The new item's URI ends in that integer row id, so it does not contain the album id.
            Uri newItem = ContentUris.withAppendedId(PicasaConfig.CONTENT_URI, id);
            getContext().getContentResolver().notifyChange(newItem, null);
            return newItem;
        } else {
            // A failed insert, for example a duplicate _id, reaches here with id -1.
            throw new SQLException("Error inserting album.");
        }
    }

    @Override
    public Cursor query(
            Uri uri,
            String[] projection,
            String selection,
            String[] selectionArgs,
            String sortOrder) {
        // The URI is not matched here: any URI reads the albums table and is used only to register
        // for change notices.
        SQLiteDatabase sqlDb = databaseOpener.getWritableDatabase();
        Cursor result = sqlDb.query(ALBUMS_TABLE, projection, selection, selectionArgs, null, null,
                sortOrder);
        result.setNotificationUri(getContext().getContentResolver(), uri);
        return result;
    }

    @Override
    public int update(
            Uri uri,
            ContentValues values,
            String where,
            String[] whereArgs) {
        throw new UnsupportedOperationException("Update not supported");
    }
}
