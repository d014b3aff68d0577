/*
 * Rebuilds UploadItem objects from Parcels for Parcelable.CREATOR and allocates typed UploadItem
 * arrays.
 */
package com.google.android.apps.uploader;

import android.os.Parcel;
import android.os.Parcelable;

final class UploadItemCreator implements Parcelable.Creator {
  @Override
  public final Object createFromParcel(Parcel parcel) {
    return new UploadItem(parcel);
  }

  @Override
  public final Object[] newArray(int size) {
    return new UploadItem[size];
  }
}
