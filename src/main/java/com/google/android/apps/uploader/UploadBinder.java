/*
 * Binder that hands bound clients a direct reference to the running UploadService.
 */
package com.google.android.apps.uploader;

import android.os.Binder;

public final class UploadBinder extends Binder {
  final UploadService service;

  public UploadBinder(UploadService service) {
    this.service = service;
  }
}
