/*
 * Holds one upload as a Parcelable: the file's uri, mime type, uploader type, destination, guid,
 * name, size, thumbnail and settings map, plus the bytes uploaded so far and a state with optional
 * detail text. Identity rests on the guid alone: equals, hashCode and the upload ticket all come
 * from it. The Parcel constructor reads fields in exactly the order writeToParcel writes them, and
 * the state travels as its enum ordinal. The predicates group states: COMPLETED and FAILED are
 * resolved, UPLOADING and WAITING_TO_RETRY are current, and WAITING_TO_RETRY and FAILED should be
 * retried.
 */
package com.google.android.apps.uploader.common;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.apps.uploader.R;

import java.util.HashMap;
import java.util.Map;

public class UploadInfo implements Parcelable {
  public static final Parcelable.Creator<UploadInfo> CREATOR = new Parcelable.Creator<UploadInfo>() {
    @Override
    public UploadInfo createFromParcel(Parcel in) {
      return new UploadInfo(in);
    }

    @Override
    public UploadInfo[] newArray(int size) {
      return new UploadInfo[size];
    }
  };
  
  // Uploads larger than this wait for Wi-Fi.
  public static final int WIFI_SIZE_LIMIT = 3 * 1024 * 1024;

  // Upload state change information
  public enum UploadState {
    /**
     * NEW has no case of its own in toStringId, so it shows the same text as QUEUED.
     */
    NEW,
    UPLOADING,
    WAITING_TO_RETRY,
    QUEUED,
    WAITING_FOR_WIFI,
    COMPLETED,
    FAILED;

    public int toStringId() {
      int id;
      switch (this) {
        case WAITING_TO_RETRY:
          id = R.string.state_waiting_retry;
          break;
        case WAITING_FOR_WIFI:
          id = R.string.state_waiting_wifi;
          break;
        case UPLOADING:
          id = R.string.state_uploading;
          break;
        case COMPLETED:
          id = R.string.state_completed;
          break;
        case FAILED:
          id = R.string.state_failed;
          break;
        case QUEUED:
        default:
          id = R.string.state_queued;
      }
      return id;
    }
  }

  // Constructor parameters.
  private Uri fileUri;
  private String mimeType;
  private String uploaderType;
  private String destination;
  private long guid;
  private String name;
  private byte[] thumbnail;
  private long bytesTotal;
  private Map<String, String> settings;

  // Initialized in the constructor; used during retries, etc.
  private long bytesUploaded;
  private UploadState state;
  private String stateDetail;

  /**
   * A new upload starts with zero bytes uploaded, state NEW and a null detail; the settings map is
   * stored as passed, not copied.
   */
  public UploadInfo(Uri fileUri, String mimeType, String uploaderType, String destination,
      long guid, String name, long fileSize, byte[] thumbnail, Map<String, String> settings) {
    this.fileUri = fileUri;
    this.mimeType = mimeType;
    this.uploaderType = uploaderType;
    this.destination = destination;
    this.guid = guid;
    this.name = name;
    this.bytesTotal = fileSize;
    this.thumbnail = thumbnail;
    this.settings = settings;
    
    setBytesUploaded(0);
    setState(UploadState.NEW);
  }
  
  public UploadInfo(Uri fileUri, String mimeType, String uploaderType, String destination,
      String name, long fileSize, byte[] thumbnail, Map<String, String> settings) {
    // The guid of 0 is replaced at once by generateGuid, which needs a non-null fileUri.
    this(fileUri, mimeType, uploaderType, destination, 0,
        name, fileSize, thumbnail, settings);
    generateGuid();
  }
  
  /**
   * The hash part is the top 15 bits of an int, so it runs from 0 to 32767; a hash of -1 gives
   * 32767, and 0x7FFFFFFF gives 16383.
   */
  private void generateGuid() {
    // The timestamp is shifted left to leave room for 15 low bits, with the
    // sign bit cleared so the guid is never negative. The low 15 bits come
    // from the top of the uri's hashcode.
    guid = (System.currentTimeMillis() << 16 >>> 1)
         | (fileUri.hashCode() >>> 17);
  }
  
  /**
   * Reads fields in the same order writeToParcel writes them; the settings are read into a new
   * HashMap.
   */
  public UploadInfo(Parcel in) {
    fileUri = Uri.CREATOR.createFromParcel(in);
    mimeType = in.readString();
    uploaderType = in.readString();
    destination = in.readString();
    guid = in.readLong();
    name = in.readString();
    bytesTotal = in.readLong();
    bytesUploaded = in.readLong();
    thumbnail = in.createByteArray();
    settings = new HashMap<String, String>();
    in.readMap(settings, getClass().getClassLoader());
    // A stored ordinal outside the enum's range throws ArrayIndexOutOfBoundsException.
    state = UploadState.values()[in.readInt()];
    stateDetail = in.readString();
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    fileUri.writeToParcel(dest, flags);
    dest.writeString(mimeType);
    dest.writeString(uploaderType);
    dest.writeString(destination);
    dest.writeLong(guid);
    dest.writeString(name);
    dest.writeLong(bytesTotal);
    dest.writeLong(bytesUploaded);
    dest.writeByteArray(thumbnail);
    dest.writeMap(settings);
    // Stored by ordinal, so reordering the enum changes how already parceled states are read back.
    dest.writeInt(state.ordinal());
    dest.writeString(stateDetail);
  }

  @Override
  public int describeContents() {
    return 0;
  }
  
  /**
   * Each state change replaces the detail; the one-argument form clears it to null.
   */
  public void setState(UploadState state, String stateDetail) {
    this.state = state;
    this.stateDetail = stateDetail;
  }

  public void setState(UploadState state) {
    setState(state, null);
  }

  public UploadState getState() {
    return state;
  }

  public String getStateDetail() {
    return stateDetail;
  }

  public Uri getFileUri() {
    return fileUri;
  }

  public String getMimeType() {
    return mimeType;
  }

  public String getUploaderType() {
    return uploaderType;
  }

  public String getDestination() {
    return destination;
  }

  public long getGuid() {
    return guid;
  }

  public String getName() {
    return name;
  }

  public byte[] getThumbnail() {
    return thumbnail;
  }

  public long getBytesTotal() {
    return bytesTotal;
  }

  public long getBytesUploaded() {
    return bytesUploaded;
  }

  public void setBytesUploaded(long bytesUploaded) {
    this.bytesUploaded = bytesUploaded;
  }

  public Map<String, String> getSettings() {
    return settings;
  }

  /**
   * Returns 0 when either count is zero, which also avoids dividing by zero. For 1,572,864 of
   * 3,145,728 bytes the ratio is 0.5, giving 50; if more bytes than the total were counted, the
   * result is capped at 100.
   */
  public int getPercentageUploaded() {
    int bytesPercent = 0;

    if (bytesTotal != 0 && bytesUploaded != 0) {
      bytesPercent = (int) Math.round(((float) bytesUploaded / bytesTotal) * 100.0);

      // Never report more than 100%
      if (bytesPercent > 100) {
        bytesPercent = 100;
      }
    }

    return bytesPercent;
  }
  
  /**
   * The ticket is the guid written in decimal.
   */
  public String getUploadTicket() {
    return String.valueOf(getGuid());
  }

  public boolean isResolved() {
    return (state == UploadState.COMPLETED || state == UploadState.FAILED);
  }

  /**
   * Pending covers every unresolved state, NEW included.
   */
  public boolean isPending() {
    return !isResolved();
  }

  public boolean isCurrent() {
    return (state == UploadState.UPLOADING
        || state == UploadState.WAITING_TO_RETRY);
  }

  /**
   * FAILED counts both as resolved and as needing a retry.
   */
  public boolean shouldRetry() {
    return (state == UploadState.WAITING_TO_RETRY
        || state == UploadState.FAILED);
  }

  /**
   * The limit is 3,145,728 bytes, so a file of exactly that size does not need Wi-Fi, but one byte
   * more does.
   */
  public boolean needsWifi() {
    return (bytesTotal > WIFI_SIZE_LIMIT);
  }

  @Override
  public boolean equals(Object that) {
    // Two uploads with the same guid are equal whatever their other fields hold; hashCode uses the
    // same guid, so the two stay consistent.
    if (that instanceof UploadInfo) {
      return getGuid() == ((UploadInfo) that).getGuid();
    }
    return false;
  }

  @Override
  public int hashCode() {
    return Long.valueOf(guid).hashCode();
  }

  @Override
  public String toString() {
    return guid + " (" + name + ")";
  }
}
