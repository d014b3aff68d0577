package com.google.android.apps.uploader.common;

import android.util.Log;

import com.google.android.apps.uploader.UploaderApplication;
import com.cyterel.masf.MobileServiceMux;

public class MasfConfig {
  public static final String MASF_APP_NAME = "media_uploader";
  public static final String MASF_PROXY_URL = "https://www.google.com/m/appreq/mobilevideo";
  
  public static void initMasf(UploaderApplication application) {
    // Initialization runs only while no mux singleton exists, so repeated calls keep the existing
    // mux and config.
    if (MobileServiceMux.getSingleton() == null) {
      Log.d("MediaUploader", "Initializing MASF.");
      // The program's own initMasf sets the configuration, works out the version, platform and
      // distribution channel, and connects.
      application.initMasf();
    }
  }
  
  /**
   * Tears down the mux unconditionally; a later initMasf call finds no singleton and builds a new
   * one.
   */
  public static void deinitMasf() {
    Log.d("MediaUploader", "Deinitializing MASF.");
    MobileServiceMux.deInitialize();
  }
}
