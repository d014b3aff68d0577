/*
 * Holds one album entry tied to a login account: id, title and account, plus a photo count and
 * album type that are set separately. toContentValues copies only id, title and account into a
 * ContentValues row, with the id under the "_id" key.
 */
package com.google.android.apps.uploader.clients.picasa;

import android.content.ContentValues;

/**
 * Contains enough information to represent an account, namely its album ID,
 * title and associated Google login.
 */
public final class AccountInfo {
    private String account;
    private String id;
    private String title;
    /**
     * Like albumType, kept only in memory: toContentValues writes neither of them.
     */
    private int photoCount;
    private String albumType;

    public AccountInfo(String account) {
        this.account = account;
    }

    public AccountInfo(String account, String id, String title) {
        this.account = account;
        this.id = id;
        this.title = title;
    }

    @Override
    public final String toString() {
        // Yields "title (account)"; after the one-argument constructor the title is null, so the
        // text starts with "null".
        return title + " (" + account + ")";
    }

    public final String getId() {
        return id;
    }

    public final void setId(String id) {
        this.id = id;
    }

    public final ContentValues toContentValues() {
        final ContentValues values = new ContentValues();

        values.put("_id", id);
        values.put("title", title);
        values.put("account", account);

        return values;
    }

    public final void setTitle(String title) {
        this.title = title;
    }

    public final int getPhotoCount() {
        return photoCount;
    }

    public final void setPhotoCount(int photoCount) {
        this.photoCount = photoCount;
    }

    public final String getAlbumType() {
        return albumType;
    }

    public final void setAlbumType(String albumType) {
        this.albumType = albumType;
    }

}
