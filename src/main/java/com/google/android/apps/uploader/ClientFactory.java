package com.google.android.apps.uploader;

import android.content.Context;

public class ClientFactory {

  /**
   * Only "lh2" and "youtube" get preset scopes; any other account type gets an empty scope list.
   */
  public AuthProvider createClient(Context context, String accountType) {
    if ("lh2".equals(accountType)) {
      return new ScopedAuthClient(context, "lh2", ScopedAuthClient.LH2_SCOPES);
    }
    if ("youtube".equals(accountType)) {
      return new ScopedAuthClient(context, "youtube", ScopedAuthClient.YOUTUBE_SCOPES);
    }
    return new ScopedAuthClient(context, accountType, new String[0]);
  }
}
