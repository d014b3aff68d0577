package com.google.android.apps.uploader.clients.picasa;

import com.google.android.apps.uploader.UploadException;

import java.util.List;

/**
 * AlbumRequest and NewAlbumRequest report response parse errors through onFailure, not as thrown
 * exceptions.
 */
public interface AlbumCallback {
    /**
     * Called with the albums parsed from a server response. The list may be
     * null or empty.
     *
     * @param albums The list of {@link AccountInfo} albums in the response.
     */
    void onSuccess(List albums);

    /**
     * Called when the request fails.
     */
    void onFailure(UploadException error);
}
