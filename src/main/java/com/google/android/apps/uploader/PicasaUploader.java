package com.google.android.apps.uploader;

import com.google.android.apps.uploader.network.PicasaConnector;

/**
 * Provides an interface for the PicasaUploader Application to implement.
 */
public interface PicasaUploader {
  /**
   * Activities cast the Application to this interface to reach the shared connector.
   */
  public PicasaConnector getPicasaConnector();
  public void closePicasaConnector();
}
