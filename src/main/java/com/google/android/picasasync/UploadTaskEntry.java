/*
 * Maps one row of the upload_tasks table to fields through Column annotations, and SCHEMA, built
 * from this class, supplies the table, projection and cursor conversion that UploadsManager uses.
 * createNew turns request values into a fresh queued entry, and fromCursor rebuilds a stored one.
 * UploadsManager fills the size, thumbnail and progress fields as it queues and uploads.
 */
package com.google.android.picasasync;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.android.gallery3d.common.Entry;
import com.android.gallery3d.common.EntrySchema;

/**
 * A queued upload: the file, where it goes, its state and how far it has come. The upload request
 * that PicasaUploadHelper builds holds the same columns.
 */
@Entry.Table("upload_tasks")
public class UploadTaskEntry extends Entry {
    public static final EntrySchema SCHEMA = new EntrySchema(UploadTaskEntry.class);

    @Column(value = "account", indexed = true)
    public String account;

    @Column("content_uri")
    public String contentUri;

    @Column("mime_type")
    public String mimeType;

    @Column("album_id")
    public String albumId;

    @Column("album_title")
    public String albumTitle;

    @Column("caption")
    public String caption;

    @Column("display_name")
    public String displayName;

    /** The receiver that hears of the upload's progress, flattened. */
    @Column("component_name")
    public String componentName;

    @Column("state")
    public int state;

    @Column("bytes_total")
    public long bytesTotal;

    @Column("bytes_uploaded")
    public long bytesUploaded;

    @Column("thumbnail")
    public byte[] thumbnail;

    /**
     * Sets no id, size, thumbnail or progress; addManualUpload fills size and thumbnail before
     * inserting. A key absent from the values gives a null field.
     */
    public static UploadTaskEntry createNew(ContentValues values) {
        UploadTaskEntry entry = new UploadTaskEntry();
        entry.account = values.getAsString("account");
        entry.contentUri = values.getAsString("content_uri");
        entry.mimeType = values.getAsString("mime_type");
        entry.albumId = values.getAsString("album_id");
        entry.albumTitle = values.getAsString("album_title");
        entry.caption = values.getAsString("caption");
        entry.displayName = values.getAsString("display_name");
        entry.componentName = values.getAsString("component_name");
        entry.state = UploadsManager.STATE_QUEUED;
        return entry;
    }

    public static UploadTaskEntry fromCursor(Cursor cursor) {
        return SCHEMA.cursorToObject(cursor, new UploadTaskEntry());
    }

    public Uri getContentUri() {
        return Uri.parse(contentUri);
    }

    public int getState() {
        return state;
    }

    public String getAccount() {
        return account;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getAlbumTitle() {
        return albumTitle;
    }

    public long getBytesTotal() {
        return bytesTotal;
    }

    public byte[] getThumbnail() {
        return thumbnail;
    }

    /**
     * Whole percent sent, truncated, or 0 when the size is unknown or zero, which also avoids
     * dividing by zero. For example, 750 of 1000 bytes gives 75, and 999 of 1000 gives 99.
     */
    public int getPercentageUploaded() {
        return bytesTotal > 0 ? (int) (bytesUploaded * 100 / bytesTotal) : 0;
    }
}
