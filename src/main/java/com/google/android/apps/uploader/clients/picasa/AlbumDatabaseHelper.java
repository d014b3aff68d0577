/*
 * Creates and versions the SQLite database behind AlbumProvider, which holds one albums table
 * keyed by a text _id with title and account columns. onUpgrade throws away every stored row and
 * rebuilds the table through onCreate, so the table serves as a local cache that later album
 * fetches fill again.
 */
package com.google.android.apps.uploader.clients.picasa;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Helper for storing and updating album database.
 */
final class AlbumDatabaseHelper extends SQLiteOpenHelper {
    public AlbumDatabaseHelper(Context context) {
        // Bumping the version drops and recreates the albums table.
        super(context, "picasa", null, 3);
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        Log.d("MediaUploader", "Creating db.");
        db.execSQL("CREATE TABLE albums ("
                + "_id" + " TEXT PRIMARY KEY, "
                + "title" + " TEXT, "
                + "account" + " TEXT"
                + ");");
        // Add default drop box album.
        AccountInfo defaultAlbum = new AccountInfo(null, "0", AlbumProvider.dropBoxTitle);
        // The seed row is built with a null account, so AlbumProvider.bulkInsert's per-account
        // delete never removes it, and refreshAlbums still finds it through its _id="0" clause.
        // AlbumProvider.onCreate sets dropBoxTitle right after it builds this helper, and onCreate
        // here runs only when a database is first opened.
        db.insert("albums", "_id", defaultAlbum.toContentValues());
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS albums");
        onCreate(db);
    }
}
