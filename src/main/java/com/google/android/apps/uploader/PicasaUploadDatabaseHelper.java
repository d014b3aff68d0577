/*
 * Keeps a small SQLite cache for the upload flow: one table of albums per account and one table of
 * album-feed etags per account. Both table layouts come from the annotated AccountInfo and
 * AlbumInfo classes through EntrySchema. getEtag and setEtag read and write a single account's
 * etag. Any change in the stored database version drops and recreates both tables, so the cached
 * rows are discarded rather than migrated.
 */
package com.google.android.apps.uploader;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.android.gallery3d.common.Entry;
import com.android.gallery3d.common.EntrySchema;
import com.android.gallery3d.common.Utils;

/**
 * The helper class used to defines database in picasa upload.
 */
class PicasaUploadDatabaseHelper extends SQLiteOpenHelper {

    public static final String ALBUM_TABLE = AlbumInfo.SCHEMA.getTableName();
    private static final String ACCOUNT_TABLE = AccountInfo.SCHEMA.getTableName();

    private static final String[] PROJECTION_ETAG = {
        AccountInfo.COLUMN_ETAG
    };

    public PicasaUploadDatabaseHelper(Context context) {
        // Version 3. A stored database at any other version goes through onUpgrade or onDowngrade,
        // and both leave the tables empty.
        super(context.getApplicationContext(), "picasa.albums.for.upload.db", null, 3);
    }

    public String getEtag(String account) {
        String etag = null;
        // The final "1" is the row limit, so at most one etag is read. An account with no row
        // yields null.
        Cursor cursor = getReadableDatabase().query(
                ACCOUNT_TABLE, PROJECTION_ETAG,
                AccountInfo.COLUMN_ACCOUNT + "=?", new String[] { account }, null, null, "1");
        try {
            if (cursor != null && cursor.moveToFirst()) {
                etag = cursor.getString(0);
            }
        } finally {
            Utils.closeSilently(cursor);
        }
        return etag;
    }

    public void setEtag(String account, String etag) {
        AccountInfo.SCHEMA.insertOrReplace(
                getWritableDatabase(), new AccountInfo(account, etag));
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        AlbumInfo.SCHEMA.createTables(db);
        AccountInfo.SCHEMA.createTables(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        AlbumInfo.SCHEMA.dropTables(db);
        AccountInfo.SCHEMA.dropTables(db);
        onCreate(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Downgrades reuse the rebuild path, so a database from a newer version is wiped instead
        // of causing the open to fail.
        onUpgrade(db, oldVersion, newVersion);
    }

    /**
     * The helper class to save or remove etag in database. This etag is used to
     * decide if the Picasa object is modified or not.
     */
    @Entry.Table(AccountInfo.TABLE_NAME)
    private static class AccountInfo extends Entry {
        public static final EntrySchema SCHEMA = new EntrySchema(AccountInfo.class);
        static final String TABLE_NAME = "accounts";
        static final String COLUMN_ACCOUNT = "account";
        static final String COLUMN_ETAG = "etag";

        /**
         * Declared unique and indexed, so the account lookup in getEtag matches at most one row.
         */
        @Entry.Column(value = COLUMN_ACCOUNT, unique = true, indexed = true)
        public String account;

        @Entry.Column(COLUMN_ETAG) public String etag;

        AccountInfo(String account, String etag) {
            this.account = account;
            this.etag = etag;
        }
    }

    /**
     * The helper class whose table contains the local picasa albums which can
     * be used to upload.
     */
    @Entry.Table(AlbumInfo.TABLE_NAME)
    public static class AlbumInfo extends Entry {
        /**
         * Supplies the table name and projection used for album queries, as well as the create and
         * drop steps.
         */
        public static final EntrySchema SCHEMA = new EntrySchema(AlbumInfo.class);
        static final String TABLE_NAME = "albums";

        @Entry.Column(value = "account", indexed = true)
        public String account;

        @Entry.Column("title")
        public String title;

        @Entry.Column("photo_count")
        public int photoCount;

        /**
         * Holds 1 for albums whose server type is "Default" and 0 otherwise.
         */
        @Entry.Column("is_default")
        public int isDefault;
    }
}
