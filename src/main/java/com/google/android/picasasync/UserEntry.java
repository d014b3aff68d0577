package com.google.android.picasasync;

/**
 * An account as the album feed sees it: its name and the etag of its last album list.
 */
public class UserEntry {
    public String account;
    public String albumsEtag;
}
