package com.google.android.apps.uploader.clients.picasa;

import com.google.android.apps.uploader.AuthProvider;

/**
 * Fetches or creates albums for an account, with results delivered asynchronously to an
 * AlbumCallback.
 */
public interface AlbumService {
    void fetchAlbums(String acctName, AuthProvider authProvider, AlbumCallback callback);

    void createAlbum(String acctName, AuthProvider authProvider, String albumName,
            String accessName, AlbumCallback callback);
}
