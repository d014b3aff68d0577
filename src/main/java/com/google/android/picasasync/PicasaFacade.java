/*
 * Static helpers for the uploader: content URIs for the uploads, upload records and settings
 * routes under one fixed authority, a builder for a single upload's URI, a network connectivity
 * check and an external storage check.
 */
package com.google.android.picasasync;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;

/**
 * This class provides simple methods used to access sync / upload / download
 * service functionalities.
 */
public class PicasaFacade {
    private static final String PHOTO_AUTHORITY =
            "com.google.android.apps.uploader.PicasaUploadProvider";

    public static final Uri uploadsUri =
            Uri.withAppendedPath(Uri.parse("content://" + PHOTO_AUTHORITY), "uploads");
    public static final Uri uploadRecordsUri =
            Uri.withAppendedPath(Uri.parse("content://" + PHOTO_AUTHORITY), "upload_records");
    public static final Uri settingsUri =
            Uri.withAppendedPath(Uri.parse("content://" + PHOTO_AUTHORITY), "settings");

    public static Uri getUploadUri(long id) {
        return uploadsUri.buildUpon().appendPath(String.valueOf(id)).build();
    }

    public static boolean hasNetworkConnectivity(Context context) {
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connManager.getActiveNetworkInfo();
        // With no active network getActiveNetworkInfo returns null, which yields false.
        return info != null && info.isConnected();
    }

    /**
     * @return true if external storage is mounted; false otherwise
     */
    static boolean isExternalStorageMounted() {
        String diskState = Environment.getExternalStorageState();
        // A read-only mount also counts as mounted.
        return (diskState.equals(Environment.MEDIA_MOUNTED) ||
                diskState.equals(Environment.MEDIA_MOUNTED_READ_ONLY));
    }
}
