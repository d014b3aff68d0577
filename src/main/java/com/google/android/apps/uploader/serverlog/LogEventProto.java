package com.google.android.apps.uploader.serverlog;

/**
 * Logging event proto type constants.
 */
public interface LogEventProto {

  /**
   * The upload event proto type.
   */
  public static final int UPLOAD_EVENT_INFO = 24;
}
