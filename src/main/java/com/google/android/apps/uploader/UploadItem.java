/*
 * Describes one upload: fixed source and target details set at construction, plus mutable
 * progress, state and state detail. Identity is the numeric id alone, used by equals and hashCode.
 * Instances travel as Parcels, written by writeToParcel and read back by the Parcel constructor in
 * the same field order, with the state stored as its enum ordinal.
 */
package com.google.android.apps.uploader;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

public final class UploadItem implements Parcelable {
  public static final Parcelable.Creator CREATOR = new UploadItemCreator();

  // Original values
  private Uri fileUri;
  private String mimeType;
  private String account;
  private String destination;
  private String url;
  private String requestTemplate;
  private String name;
  private long id;
  private String fileName;
  private long bytesTotal;
  private byte[] thumbnail;

  // Mutable values
  private long bytesUploaded;
  private UploadState state;
  private String stateDetail;

  public UploadItem(long id, Uri fileUri, String mimeType, String account, String destination,
      String url, String requestTemplate, String name, String fileName, long bytesTotal,
      byte[] thumbnail) {
    this.id = id;
    this.fileUri = fileUri;
    this.mimeType = mimeType;
    this.account = account;
    this.destination = destination;
    this.url = url;
    this.requestTemplate = requestTemplate;
    this.name = name;
    this.fileName = fileName;
    this.bytesTotal = bytesTotal;
    this.thumbnail = thumbnail;
    this.bytesUploaded = 0;
    // Every new item starts in NEW with no detail and zero bytes uploaded.
    setState(UploadState.NEW);
  }

  public UploadItem(Uri fileUri, String mimeType, String account, String destination,
      String url, String requestTemplate, String name, String fileName, long bytesTotal,
      byte[] thumbnail) {
    this(0, fileUri, mimeType, account, destination, url, requestTemplate,
        name, fileName, bytesTotal, thumbnail);
    String combined = fileUri.toString() + fileName;

    // Upper bits from the current time, lower 32 bits from the hash made non-negative.
    this.id = System.currentTimeMillis() << 33 >>> 1;
    this.id |= combined.hashCode() - (long) Integer.MIN_VALUE;
  }

  /**
   * Reads fields in exactly the order writeToParcel writes them, so changing one side without the
   * other misreads every later field. The state is restored by ordinal, so reordering UploadState
   * constants changes what stored parcels decode to.
   */
  public UploadItem(Parcel parcel) {
    this.fileUri = Uri.CREATOR.createFromParcel(parcel);
    this.mimeType = parcel.readString();
    this.account = parcel.readString();
    this.destination = parcel.readString();
    this.url = parcel.readString();
    this.requestTemplate = parcel.readString();
    this.name = parcel.readString();
    this.id = parcel.readLong();
    this.fileName = parcel.readString();
    this.bytesTotal = parcel.readLong();
    this.bytesUploaded = parcel.readLong();
    this.thumbnail = parcel.createByteArray();
    this.state = UploadState.values()[parcel.readInt()];
    this.stateDetail = parcel.readString();
  }

  public final UploadState getState() {
    return state;
  }

  public final void setBytesUploaded(long bytesUploaded) {
    this.bytesUploaded = bytesUploaded;
  }

  public final void setState(UploadState requestState) {
    setState(requestState, null);
  }

  public final void setState(UploadState requestState, String detail) {
    this.state = requestState;
    this.stateDetail = detail;
  }

  public final String getStateDetail() {
    return stateDetail;
  }

  public final Uri getFileUri() {
    return fileUri;
  }

  public final String getMimeType() {
    return mimeType;
  }

  @Override
  public final int describeContents() {
    return 0;
  }

  public final String getAccount() {
    return account;
  }

  @Override
  public final boolean equals(Object thatItem) {
    return (thatItem instanceof UploadItem) && (id == ((UploadItem)thatItem).id);
  }

  @Override
  public final int hashCode() {
    return Long.hashCode(id);
  }

  public final String getDestination() {
    return destination;
  }

  public final String getUrl() {
    return url;
  }

  public final String getRequestTemplate() {
    return requestTemplate;
  }

  public final String getName() {
    return name;
  }

  public final long getId() {
    return id;
  }

  public final String getFileName() {
    return fileName;
  }

  public final byte[] getThumbnail() {
    return thumbnail;
  }

  public final long getBytesTotal() {
    return bytesTotal;
  }

  public final long getBytesUploaded() {
    return bytesUploaded;
  }

  /**
   * Rounds to the nearest percent and caps at 100, and a zero total or zero uploaded count gives
   * 0. For example, 1 of 3 bytes gives 33.33, which rounds to 33.
   */
  public final int getProgressPercent() {
    int progress =
        bytesTotal == 0 || bytesUploaded == 0 ? 0 : (int) Math.round(bytesUploaded / (float) bytesTotal * 100.0);
    if (progress > 100) {
      progress = 100;
    }
    return progress;
  }

  public final String getIdString() {
    return String.valueOf(id);
  }

  /**
   * COMPLETED and FAILED are the only finished states; any other state counts as active.
   */
  public final boolean isFinished() {
    return state == UploadState.COMPLETED || state == UploadState.FAILED;
  }

  public final boolean isActive() {
    return !isFinished();
  }

  /**
   * WAITING_TO_RETRY counts both as in progress and as retryable, while FAILED is retryable but
   * not in progress.
   */
  public final boolean isInProgress() {
    return state == UploadState.UPLOADING || state == UploadState.WAITING_TO_RETRY;
  }

  public final boolean isRetryable() {
    return state == UploadState.WAITING_TO_RETRY || state == UploadState.FAILED;
  }

  @Override
  public final String toString() {
    return id + " (" + fileName + ")";
  }

  @Override
  public final void writeToParcel(Parcel parcel, int flags) {
    fileUri.writeToParcel(parcel, flags);
    parcel.writeString(mimeType);
    parcel.writeString(account);
    parcel.writeString(destination);
    parcel.writeString(url);
    parcel.writeString(requestTemplate);
    parcel.writeString(name);
    parcel.writeLong(id);
    parcel.writeString(fileName);
    parcel.writeLong(bytesTotal);
    parcel.writeLong(bytesUploaded);
    parcel.writeByteArray(thumbnail);
    // The state is written as its ordinal, so it must be set, which every constructor ensures.
    parcel.writeInt(state.ordinal());
    parcel.writeString(stateDetail);
  }
}
