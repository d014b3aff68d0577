package com.google.android.apps.uploader.network;

import android.content.Context;

import com.google.android.apps.uploader.Config;

public class ConnectorFactory {

  public static PicasaConnector getPicasaConnector(Context ctx) {
    switch (Config.networkMode) {
    case REAL:
      return new MASFPicasaConnector(ctx);
    case FAKE:
      return new FakePicasaConnector();
    }
    // Any network mode other than REAL or FAKE gets null.
    return null;
  }
}
