package com.google.android.apps.uploader;

import android.net.Uri;

/**
 * Static configuration.
 */
public class Config {

  /**
   * Application name.
   */
  public static final String APP_NAME = "MediaUploader";

  /**
   * Set to true to enable log of requests content.
   */
  public static final boolean LOG_CONTENT = false;

  /**
   * Set to true to log progress events.
   */
  public static final boolean LOG_PROGRESS = false;

  /**
   * Set to true to log serverlog events.
   */
  public static final boolean LOG_SERVER_LOG = false;

  /**
   * The first version's albums, in its AlbumProvider.
   */
  public static final Uri CONTENT_URI =
      Uri.parse("content://com.google.android.apps.uploader.provider.Album/albums");
}
