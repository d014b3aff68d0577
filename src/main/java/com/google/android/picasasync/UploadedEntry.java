/*
 * Maps a row of the upload_records table that UploadsManager.finish writes when a task ends. It
 * keeps the task's columns except type, receiver and progress, and adds the final state and the
 * end time.
 */
package com.google.android.picasasync;

import android.database.Cursor;

import com.android.gallery3d.common.Entry;
import com.android.gallery3d.common.EntrySchema;

/**
 * A finished upload task, kept as history: what was sent, where, and how it ended.
 */
@Entry.Table("upload_records")
public class UploadedEntry extends Entry {
    public static final EntrySchema SCHEMA = new EntrySchema(UploadedEntry.class);

    @Column(value = "account", indexed = true)
    public String account;

    @Column("content_uri")
    public String contentUri;

    @Column("album_id")
    public String albumId;

    @Column("album_title")
    public String albumTitle;

    @Column("caption")
    public String caption;

    @Column("display_name")
    public String displayName;

    @Column("state")
    public int state;

    @Column("bytes_total")
    public long bytesTotal;

    @Column("thumbnail")
    public byte[] thumbnail;

    /**
     * Milliseconds since the epoch, set by finish for every final state, not only success.
     */
    @Column("uploaded_time")
    public long uploadedTime;

    public static UploadedEntry fromCursor(Cursor cursor) {
        return SCHEMA.cursorToObject(cursor, new UploadedEntry());
    }
}
