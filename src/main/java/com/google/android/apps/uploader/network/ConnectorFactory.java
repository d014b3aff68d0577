/*
 * Picks the connector for PicasaConfig.networkMode: the MASF-backed one for REAL, the in-memory
 * fake for FAKE.
 */
package com.google.android.apps.uploader.network;

import android.content.Context;

import com.google.android.apps.uploader.picasa.PicasaConfig;

public class ConnectorFactory {

  public static PicasaConnector getPicasaConnector(Context ctx) {
    switch (PicasaConfig.networkMode) {
    case REAL:
      return new MASFPicasaConnector(ctx);
    case FAKE:
      return new FakePicasaConnector();
    }
    // Any other mode yields null.
    return null;
  }
}
