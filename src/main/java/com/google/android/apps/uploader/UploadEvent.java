package com.google.android.apps.uploader;

import android.net.Uri;

/**
 * An object to represent an upload event in the queue.
 *
 * @see UploadService
 */
public class UploadEvent {
  /**
   * An enumeration of the upload states of this photo.
   */
  public static enum State { WAITING, UPLOADING, SUCCESS, FAILED };

  /**
   * Starts as WAITING. UploadQueue moves it to UPLOADING and then to SUCCESS or FAILED.
   */
  private State state;
  private Throwable exception;

  /**
   * Starts true. setHasRetried clears it and nothing sets it back, so an event gets at most one
   * retry.
   */
  private boolean canRetry;

  private String resumeTicket;
  private long bytesUploaded;
  private long bytesTotal;

  /**
   * External representation of the Android media provider's URI for the file.
   */
  public final Uri uri;

  public final String name;
  public final String mimeType;
  
  /**
   * An upload event's optional variables: the photo caption and the ID of the
   * album to upload to.
   */
  public final String photoCaption;
  public final String albumId;

  /**
   * Upload a new gallery item without a photo caption or associating it with
   * an album.
   */
  public UploadEvent(String name, String mimeType, Uri uri) {
    this.state = State.WAITING;
    this.name = name;
    this.mimeType = mimeType;
    this.uri = uri;
    this.canRetry = true;
    this.exception = null;
    this.resumeTicket = null;
    this.bytesUploaded = 0;
    this.bytesTotal = 0;
    this.photoCaption = null;
    this.albumId = null;
  }

  public UploadEvent(String name, String albumId, String photoCaption,
      String mimeType, Uri uri) {
    this.state = State.WAITING;
    this.name = name;
    this.mimeType = mimeType;
    this.uri = uri;
    this.canRetry = true;
    this.exception = null;
    this.resumeTicket = null;
    this.bytesUploaded = 0;
    this.bytesTotal = 0;
    this.photoCaption = photoCaption;
    this.albumId = albumId;
  }

  /**
   * @return The state of the upload at this time.
   */
  public State getState() {
    return state;
  }

  public void setState(State state) {
    this.state = state;
  }

  public void setState(State state, Throwable e) {
    this.state = state;
    this.exception = e;
  }

  /**
   * @return The exception that caused this request to fail, or null if none
   *         was recorded.
   */
  public Throwable getException() {
    return exception;
  }

  /**
   * @return true if this request may be retried
   */
  public boolean canRetry() {
    return canRetry;
  }

  public void setHasRetried() {
    this.canRetry = false;
  }

  @Override
  public String toString() {
    // Requires a non-null uri.
    return uri.toString();
  }

  public void setResumeTicket(String resumeTicket) {
    this.resumeTicket = resumeTicket;
  }

  public String getResumeTicket() {
    return resumeTicket;
  }

  public void setBytesUploaded(long bytesUploaded) {
    this.bytesUploaded = bytesUploaded;
  }

  public void setTotalBytes(long bytesTotal) {
    this.bytesTotal = bytesTotal;
  }

  /**
   * Returns 0 until both counters are set, which also avoids dividing by zero.
   */
  public int getPercentageUploaded() {
    if (bytesTotal == 0 || bytesUploaded == 0) {
      return 0;
    }

    // Float division, then rounding: 2 of 3 bytes gives 66.67, reported as 67. If the uploaded
    // count exceeds the total, the result is capped at 100.
    int progress = (int) Math.round(((float)bytesUploaded / bytesTotal) * 100.0);

    return progress > 100 ? 100 : progress;
  }
}
