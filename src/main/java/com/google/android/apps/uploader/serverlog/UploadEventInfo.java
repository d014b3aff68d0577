package com.google.android.apps.uploader.serverlog;

/**
 * Field tags and enum values of the UploadEventInfo message. Records are persisted and sent with
 * these numbers, so existing values must not be changed or reused.
 */
public interface UploadEventInfo {
  /**
   * action - event type. 
   */
  static final int ACTION = 1;
  
  /**
   * uploader - uploader type. 
   */
  static final int UPLOADER = 2;

  /**
   * guid - the unique id of the upload. 
   */
  static final int GUID = 3;

  /**
   * size - the number of bytes for this upload. 
   */
  static final int SIZE = 4;

  /**
   * reason - failure reason. (optional) 
   */
  static final int REASON = 5;

  /**
   * total time ms - total time elapses in ms.(optional) 
   */
  static final int TOTAL_TIME_MS = 6;


  /**
   * Action Type 
   */
  static final int ACTION_TYPE_UPLOAD_QUEUED = 1;
  static final int ACTION_TYPE_UPLOAD_STARTED = 2;
  static final int ACTION_TYPE_UPLOAD_CANCELED = 3;
  static final int ACTION_TYPE_UPLOAD_COMPLETED = 4;
  static final int ACTION_TYPE_UPLOAD_FAILED = 5;

  /**
   * Uploader Type 
   */
  static final int UPLOADER_TYPE_YOUTUBE_UPLOADER = 1;
  static final int UPLOADER_TYPE_PICASA_UPLOADER = 2;
  static final int UPLOADER_TYPE_PANORAMIO_UPLOADER = 3;

  /**
   * Failure Reason Type 
   */
  static final int FAILURE_REASON_TYPE_FAILED_FILE = 1;
  static final int FAILURE_REASON_TYPE_FAILED_RESPONSE = 2;
  static final int FAILURE_REASON_TYPE_FAILED_NETWORK = 3;
  static final int FAILURE_REASON_TYPE_FAILED_AUTHENTICATION = 4;
}
