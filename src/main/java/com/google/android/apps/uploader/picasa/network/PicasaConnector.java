/*
 * Extends the upload connector contract with album listing and creation, both reporting through
 * OnAlbumChangeListener with either a list of albums or an ApplicationException.
 */
package com.google.android.apps.uploader.picasa.network;

import com.google.android.apps.uploader.common.network.ApplicationException;
import com.google.android.apps.uploader.common.network.UploadConnector;
import com.google.android.apps.uploader.Album;

import java.util.List;

public interface PicasaConnector extends UploadConnector {
  
  public void getAlbums(OnAlbumChangeListener listener);
  
  public void createAlbum(String name,String description, 
      OnAlbumChangeListener listener);
  
  public interface OnAlbumChangeListener {
    public void albumsChanged(List<Album> albums);
    public void failed(ApplicationException error);
  }
}
