/*
 * Stands in for the network connector with canned results chosen by a PicasaConfig.FakeMode,
 * calling each listener synchronously on the caller's thread. Every call appends a string to
 * requestLog, so callers can check which requests were made and in what order. A ConditionVariable
 * lets haltPicasaConnector hold uploads: while it is closed, makeUploadRequest blocks until it is
 * opened again.
 */
package com.google.android.apps.uploader.picasa.network;

import android.os.ConditionVariable;
import android.util.Log;

import com.google.android.apps.uploader.common.AuthorizationProvider;
import com.google.android.apps.uploader.common.UploadInfo;
import com.google.android.apps.uploader.common.network.ApplicationException;
import com.google.android.apps.uploader.common.network.NetworkException;
import com.google.android.apps.uploader.common.network.UploadConnector;
import com.google.android.apps.uploader.Album;
import com.google.android.apps.uploader.picasa.PicasaConfig;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class FakePicasaConnector implements PicasaConnector {

  /**
   * Holds entries such as "upload: name", "getAlbums", "createAlbum", "cancel" and "destroy" in
   * call order; getRequestLog returns this list itself.
   */
  private List<String> requestLog = new ArrayList<String>();
  private ConditionVariable block;
  private PicasaConfig.FakeMode fakeMode;
  private AuthorizationProvider authProvider;
  
  public FakePicasaConnector() {
    // Starts open, so uploads do not wait until haltPicasaConnector(true) is called.
    block = new ConditionVariable(true);
    // The mode is read from the static PicasaConfig.picasaMode at construction; later changes need
    // setFakeMode.
    fakeMode = PicasaConfig.picasaMode;
  }
  
  public FakePicasaConnector(PicasaConfig.FakeMode mode) {
    block = new ConditionVariable(true);
    fakeMode = mode;
  }
  
  public void haltPicasaConnector(boolean stop) {
    if (stop) {
      block.close();
    } else {
      block.open();
    }
  }
  
  @Override
  public void setAuthorizationProvider(AuthorizationProvider authProvider) {
    this.authProvider = authProvider;
  }

  @Override
  public AuthorizationProvider getAuthorizationProvider() {
    return authProvider;
  }
  
  public void setFakeMode(PicasaConfig.FakeMode mode) {
    fakeMode = mode;
  }

  public List<String> getRequestLog() {
    return requestLog;
  }

  @Override
  public void makeUploadRequest(final UploadInfo upload, InputStream photo,
      final UploadConnector.UploadListener listener, boolean isSecondChance) {
    // Waits here while the connector is halted; getAlbums and createAlbum ignore the block.
    block.block();
    Log.d("MediaUploader", "Uploading " + upload.getName());
    requestLog.add("upload: " + upload.getName());
    // Modes with no case here, such as EMPTY, call no listener method.
    switch (fakeMode) {
    case SUCCESS:
      listener.uploadComplete();
      break;
    case SLOW:
      pause();
      listener.uploadComplete();
      break;
    case SLOW_FAIL:
      pause();
      listener.networkFailure(
          "fake ticket", new NetworkException("Fake network failure."));
      break;
    case FAIL:
      listener.networkFailure(
          "fake ticket", new NetworkException("Fake network failure."));
      break;
    case APPLICATION_FAIL:
      listener.applicationFailure(
          new ApplicationException("FAKE", null));
      break;
    // UN_AUTH asks the listener to retry instead of reporting a failure.
    case UN_AUTH:
      listener.retry();
      break;
    }
  }

  private void pause() {
    try {
      // SLOW modes sleep 10 seconds on the calling thread; an interrupt just ends the pause early.
      Thread.sleep(10000);
    } catch (InterruptedException ex) {
    }
  }

  @Override
  public void getAlbums(OnAlbumChangeListener listener) {
    requestLog.add("getAlbums");
    List<Album> albums = new ArrayList<Album>(5);
    albums.add(new Album("1", "Album 1"));
    albums.add(new Album("2", "Album 2"));
    albums.add(new Album("3", "Album 3"));
    albums.add(new Album("4", "Album 4"));
    albums.add(new Album("5", "Album 5"));
    // SLOW does not pause here.
    switch (fakeMode) {
      case SUCCESS:
        listener.albumsChanged(albums);
        break;
      case SLOW:
        listener.albumsChanged(albums);
        break;
      case UN_AUTH:
        // Here UN_AUTH is reported as a failed fetch, unlike makeUploadRequest, which calls retry.
        listener.failed(
            new ApplicationException("Fake authentication failure", true, 4));
        break;
      case EMPTY:
        listener.albumsChanged(new ArrayList<Album>());
        break;
      default:
        listener.failed(
            new ApplicationException("Fake application failure", null));
        break;
    }
  }

  @Override
  public void createAlbum(String name, String description, 
      OnAlbumChangeListener listener) {
    requestLog.add("createAlbum");
    List<Album> albums = new ArrayList<Album>();
    albums.add(new Album("1", "Album 1"));
    // Only SUCCESS and SLOW succeed, returning the single album "1"; here SLOW does pause.
    switch (fakeMode) {
      case SUCCESS:
        listener.albumsChanged(albums);
        break;
      case SLOW:
        pause();
        listener.albumsChanged(albums);
        break;
      default: 
        listener.failed(
            new ApplicationException("Fake connector in fail mode.", null));
    }
  }

  public void destroy() {
    requestLog.add("destroy");
  }

  @Override
  public void cancelCurrentUploadRequest() {
    requestLog.add("cancel");
  }
}
