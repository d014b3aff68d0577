/*
 * Common contract for reaching Picasa. Results arrive only through listener callbacks, while
 * uploadPhoto returns a size at once: PicasaRequest's payload size or -1 in the MASF connector,
 * and 1000 in the fake.
 */
package com.google.android.apps.uploader.network;

import com.google.android.apps.uploader.Album;
import com.google.android.apps.uploader.UploadEvent;

import java.io.InputStream;
import java.util.List;

/**
 * Allows us to use different mechanisms to talk to Picasa.
 * 
 */
public interface PicasaConnector {
  public void destroy();

  public void cancelCurrentUpload();

  void setAuthToken(String newAuthToken);

  String getAuthToken();
  
  void createAlbum(String displayName, String privacy,
      OnAlbumChangeListener listener);

  void getAlbums(OnAlbumChangeListener listener);

  public int uploadPhoto(UploadEvent photo, InputStream is, UploadListener listener);

  public interface OnAlbumChangeListener {
    public void albumsChanged(List<Album> albums);

    public void failed(Exception e);
  }

  /**
   * In the MASF connector, retry means a fresh token was stored and the upload should be started
   * again.
   */
  public interface UploadListener {
    public void uploadComplete(String ticketId);

    public void applicationFailure(Exception ex);

    public void retry();

    public void networkFailure(String ticketId, Exception ex);

    /**
     * The MASF connector passes the bytes sent so far here.
     */
    public void progressUpdate(long bytesRemaining);
  }
}
