/*
 * Keeps a single status notification for uploads: every show method builds one that opens
 * ManagerActivity, cancels all of the app's notifications, then posts under NOTIFICATION_ID.
 * Per-upload and paused notifications are ongoing and can't be swiped away, while the finished one
 * auto-cancels when tapped. When the manager screen is marked on top, showFinished clears instead
 * of posting.
 */
package com.google.android.apps.uploader.common;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.apps.uploader.R;

/**
 * Notification manager that displays the state of uploads.
 */
public class UploadsNotificationManager {

  private static final int NOTIFICATION_ID = 1;
  private NotificationManager notificationManager;
  private Context context;
  private PendingIntent managerIntent;
  /**
   * Set through setOnTop; read only by showFinished.
   */
  private boolean onTop;

  public UploadsNotificationManager(Context context) {
    this.context = context;
    notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
  }

  public void showUploadState(UploadInfo uploadInfo) {
    UploadInfo.UploadState uploadState = uploadInfo.getState();
    String stateString = context.getString(uploadState.toStringId());
    String fileName = uploadInfo.getName();
    int icon = android.R.drawable.stat_sys_upload;
    // Failed and waiting states get the warning icon; all others keep the system upload icon.
    if (uploadState == UploadInfo.UploadState.FAILED
        || uploadState == UploadInfo.UploadState.WAITING_TO_RETRY
        || uploadState == UploadInfo.UploadState.WAITING_FOR_WIFI) {
      icon = R.drawable.stat_upload_warning;
    }
    // The state text serves as both ticker and title, and the file name as body text.
    showNotification(icon, stateString, stateString, fileName, true);
  }

  public void showFinished() {
    // Skips the finished notice while the manager screen is on top, since clear removes the last
    // status there.
    if (onTop) {
      clear();
    } else {
      showNotification(
          R.drawable.stat_uploads_finished,
          context.getString(R.string.notify_resolved),
          context.getString(R.string.notify_uploads),
          context.getString(R.string.notify_resolved),
          false);
    }
  }

  public void showPaused() {
    showNotification(
        R.drawable.stat_uploads_paused,
        context.getString(R.string.notify_paused),
        context.getString(R.string.notify_uploads),
        context.getString(R.string.notify_paused),
        true);
  }

  private void showNotification(int icon, String tickerText, String title,
      String text, boolean ongoing) {
    // Created on first use and reused; FLAG_UPDATE_CURRENT updates an existing matching
    // PendingIntent rather than making a new one.
    if (managerIntent == null) {
      Intent intent = new Intent(context, ManagerActivity.class);
      managerIntent = PendingIntent.getActivity(context, 0, intent,
          PendingIntent.FLAG_UPDATE_CURRENT);
    }
    Notification notification = new Notification(icon, tickerText, System.currentTimeMillis());
    notification.setLatestEventInfo(context, title, text, managerIntent);
    if (ongoing) {
      notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
    } else {
      notification.flags = Notification.FLAG_AUTO_CANCEL;
    }
    // cancelAll runs before every notify, so only the new notification remains shown.
    clear();
    notificationManager.notify(NOTIFICATION_ID, notification);
  }

  public void clear() {
    notificationManager.cancelAll();
  }

  /**
   * Sets whether the uploads manager is on top or not.
   * @param onTop true if the uploads manager is on top
   */
  public void setOnTop(boolean onTop) {
    this.onTop = onTop;
  }
}
