package com.google.android.apps.uploader.picasa;

import android.net.Uri;

public class PicasaConfig {
    public static final String FINE_LONG_NAME = "picasa_fine";

    /**
     * Possible values: <br>
     * REAL - talks to the real Picasa server<br>
     * FAKE - talks to local fake server, you may configure it to let it behave
     * different ways<br>
     */
    public static final NetworkMode networkMode = NetworkMode.REAL;
    /**
     * Selects the FakeMode behaviour. It describes the fake server, while networkMode above is
     * REAL.
     */
    public static final FakeMode picasaMode = FakeMode.SUCCESS;

    /**
     * Used for common network configs, e.g. simulate different kind of errors.
     */
    public enum FakeMode {
        /** Simulates normal cases. */
        SUCCESS,
        /** Makes all requests go SLOW. */
        SLOW,
        /** Simulates an empty list of albums. */
        EMPTY,
        /** Simulates a network error. */
        FAIL,
        /** Simulates a response error. */
        APPLICATION_FAIL,
        /** Simulates SLOW, FAIL cases. */
        SLOW_FAIL,
        /** Simulates server rejects authentication token. */
        UN_AUTH
    }

    /**
     * Used for simple debugging purpose.
     */
    public enum NetworkMode {
        /** Picasa libraries talk to real server with real HTTP(S) request. */
        REAL,
        /** Picasa libraries talk to fake server with fake HTTP(S) request. */
        FAKE
    }

    public static final String ALBUM_ID = "com.google.photos.android.uploader.ALBUM_ID";
    /**
     * Must match the provider's authority. AlbumProvider registers its "albums" path under it, and
     * CONTENT_URI is built from it.
     */
    public static final String AUTHORITY = "com.google.android.apps.uploader.picasa.Album";
    /**
     * AlbumProvider.getType returns this for every URI.
     */
    public static final String ALBUM_LIST_TYPE = "vnd.android.cursor.dir/vnd.google.photos.album";
    public static final String ALBUM_TYPE = "vnd.android.cursor.item/vnd.google.photos.album";

    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/albums");

    /**
     * Preferences file holding the last album choices. STATE_LAST_ALBUM_ACCESS stores a radio
     * button resource id.
     */
    public static final String PREFS_NAME = "PicasaPrefs";
    public static final String STATE_LAST_SELECTED_ALBUM = "last_album";
    public static final String STATE_LAST_ALBUM_ACCESS = "last_album_access";

    public static final String PHOTO_CAPTION = "com.google.photos.android.uploader.PHOTO_CAPTION";
}
