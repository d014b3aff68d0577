/*
 * Application object that holds one PicasaConnector shared across the process. getPicasaConnector
 * builds it through ConnectorFactory on first use. closePicasaConnector destroys it and clears the
 * field, so the next call to get builds a fresh one.
 */
package com.google.android.apps.uploader;

import android.app.Application;
import android.util.Log;

import com.google.android.apps.uploader.network.ConnectorFactory;
import com.google.android.apps.uploader.network.PicasaConnector;

/**
 * The android Application for the PicasaUploader
 */
public class PicasaApplication extends Application implements PicasaUploader {
  private PicasaConnector picasa = null;
  
  @Override
  public void onCreate() {
    super.onCreate();
    Log.d("picasa", "Created PicasaApplication");
  }
  
  public PicasaConnector getPicasaConnector() {
    if (picasa == null) {
      picasa = ConnectorFactory.getPicasaConnector(this);
    }

    return picasa;
  }
  
  public void closePicasaConnector() {
    this.picasa.destroy();
    this.picasa = null;
  }
}
