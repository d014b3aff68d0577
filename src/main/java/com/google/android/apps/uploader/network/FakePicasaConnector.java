/*
 * Stands in for the network connector, answering each request from canned data on the calling
 * thread and appending each call's name to requestLog. fakeMode, taken from
 * PicasaConfig.picasaMode unless passed in, picks which listener callback fires.
 * haltPicasaConnector can hold uploads at a ConditionVariable until they are released.
 */
package com.google.android.apps.uploader.network;

import android.os.ConditionVariable;
import android.util.Log;

import com.google.android.apps.uploader.Album;
import com.google.android.apps.uploader.picasa.PicasaConfig;
import com.google.android.apps.uploader.UploadEvent;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.auth.AuthenticationException;

public class FakePicasaConnector implements PicasaConnector {
  // Toggle this if you want fake picasa accounts to fail, etc.
  private PicasaConfig.FakeMode fakeMode;
  /**
   * Starts open, so uploads pass through until haltPicasaConnector(true) closes it.
   */
  private ConditionVariable block = new ConditionVariable(true);
  /**
   * Entries such as "upload: name", "getAlbums" and "cancel" in call order; getRequestLog returns
   * this same list and it is never cleared.
   */
  private List<String> requestLog = new ArrayList<String>();
  private String authToken;

  public FakePicasaConnector() {
    fakeMode = PicasaConfig.picasaMode;
  }

  public FakePicasaConnector(PicasaConfig.FakeMode mode) {
    fakeMode = mode;
  }

  public void haltPicasaConnector(boolean halted) {
    if (halted) {
      block.close();
    } else {
      block.open();
    }
  }

  public void setAuthToken(String authToken) {
    this.authToken = authToken;
  }

  public String getAuthToken() {
    return authToken;
  }

  public void setFakeMode(PicasaConfig.FakeMode fakeMode) {
    this.fakeMode = fakeMode;
  }

  public List<String> getRequestLog() {
    return requestLog;
  }

  @Override
  public int uploadPhoto(final UploadEvent photo, final InputStream in,
      final UploadListener listener) {
    // While halted, the caller waits here, and both the log entry and the callback come only after
    // haltPicasaConnector(false).
    block.block();
    Log.d("picasa", "Uploading " + photo.name);
    requestLog.add("upload: " + photo.name);

    // Slow modes sleep ten seconds before answering. A mode not listed, such as EMPTY, fires no
    // callback, yet 1000 is still returned.
    switch (fakeMode) {
    case SUCCESS:
      listener.uploadComplete("FAKE UPLOADED");
      break;
    case SLOW:
      pause();
      listener.uploadComplete("FAKE UPLOADED");
      break;
    case SLOW_FAIL:
      pause();
      listener.networkFailure("fake ticket", new NetworkException(
          "Fake network failure."));
      break;
    case FAIL:
      listener.networkFailure("fake ticket", new NetworkException(
          "Fake network failure."));
      break;
    case APPLICATION_FAIL:
      listener.applicationFailure(new ApplicationException("FAKE"));
      break;
    case UN_AUTH:
      listener.retry();
      break;
    }
    return 1000;
  }

  /**
   * Sleeps 10000 ms; an interrupt just ends the wait early and the caller carries on.
   */
  private void pause() {
    try {
      Thread.sleep(10000);
    } catch (InterruptedException e) {
    }
  }

  @Override
  public void getAlbums(final OnAlbumChangeListener listener) {
    requestLog.add("getAlbums");
    List<Album> albums = new ArrayList<Album>(5);
    albums.add(new Album("1", "Album 1"));
    albums.add(new Album("2", "Album 2"));
    albums.add(new Album("3", "Album 3"));
    albums.add(new Album("4", "Album 4"));
    albums.add(new Album("5", "Album 5"));
    // SLOW does not pause in this method.
    switch (fakeMode) {
    case SUCCESS:
      listener.albumsChanged(albums);
      break;
    case SLOW:
      listener.albumsChanged(albums);
      break;
    case UN_AUTH:
      listener.failed(new AuthenticationException("Auth error"));
      break;
    case EMPTY:
      // EMPTY reports success with an empty list rather than a failure.
      listener.albumsChanged(new ArrayList<Album>());
      break;
    // FAIL, SLOW_FAIL, APPLICATION_FAIL and any other unlisted mode end here with an
    // ApplicationException.
    default:
      listener
          .failed(new ApplicationException("Fake connector in fail mode."));
    }
  }

  @Override
  public void createAlbum(String displayName, String privacy,
      final OnAlbumChangeListener listener) {
    requestLog.add("createAlbum");
    List<Album> albums = new ArrayList<Album>();
    albums.add(new Album("1", "Album 1"));

    // displayName and privacy are ignored and success always returns the same single album.
    // UN_AUTH falls to the default failure here instead of an auth error.
    switch (fakeMode) {
    case SUCCESS:
      listener.albumsChanged(albums);
      break;
    case SLOW:
      pause();
      listener.albumsChanged(albums);
      break;
    default:
      listener
          .failed(new ApplicationException("Fake connector in fail mode."));
      break;
    }
  }

  @Override
  public void destroy() {
    requestLog.add("destroy");
  }

  @Override
  public void cancelCurrentUpload() {
    requestLog.add("cancel");
  }
}
