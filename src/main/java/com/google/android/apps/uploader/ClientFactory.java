package com.google.android.apps.uploader;

import android.content.Context;

public class ClientFactory {

  /**
   * Only "lh2" and "youtube" get preset scopes; any other token type gets an empty scope list.
   */
  public AuthProvider createClient(Context context, String authTokenType) {
    if ("lh2".equals(authTokenType)) {
      return new ScopedAuthClient(context, "lh2", ScopedAuthClient.LH2_SCOPES);
    }
    if ("youtube".equals(authTokenType)) {
      return new ScopedAuthClient(context, "youtube", ScopedAuthClient.YOUTUBE_SCOPES);
    }
    return new ScopedAuthClient(context, authTokenType, new String[0]);
  }
}
