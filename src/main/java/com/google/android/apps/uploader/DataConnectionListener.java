package com.google.android.apps.uploader;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

/**
 * Keeps uploadService.dataConnected equal to whether mobile data is connected, and calls
 * throttle.cancel() whenever it turns true, which ends any retry wait.
 */
final class DataConnectionListener extends PhoneStateListener {

  private TelephonyManager telephonyManager;
  private UploadService uploadService;

  DataConnectionListener(UploadService service) {
    this.uploadService = service;
  }

  public final void startListening() {
    // listens for data connection changes
    Log.d("MediaUploader", "Registering DataConnectionStateListener");
    telephonyManager = (TelephonyManager) uploadService.getSystemService(
        Context.TELEPHONY_SERVICE);
    telephonyManager.listen(this, PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);

    // records whether a data connection is up right now
    uploadService.dataConnected =
      telephonyManager.getDataState() == TelephonyManager.DATA_CONNECTED;
  }

  /** Stops listening on the manager that startListening registered with. */
  public final void stopListening() {
    telephonyManager.listen(this, PhoneStateListener.LISTEN_NONE);
  }

  /**
   * Tracks the data connectivity of the phone and resumes uploads when the
   * connection comes back.
   */
  @Override
  public void onDataConnectionStateChanged(int state) {
    boolean connected = (state == TelephonyManager.DATA_CONNECTED);
    // Locks the service so the check and the update of dataConnected happen as one step.
    synchronized (uploadService) {
      // Acts only on a change, so a repeated report of the same state never resumes twice.
      if (connected != uploadService.dataConnected) {
        uploadService.dataConnected = connected;

        if (uploadService.dataConnected) {
          // data is back, give it another go
          Log.i("MediaUploader", "Data connection came back, resuming");
          uploadService.throttle.cancel();
        } else {
          // data isn't here
          Log.i("MediaUploader", "Data connection dropped");
        }
      }
    }
  }
}
