/*
 * Shows upload status as a single status-bar notification with id 1 that opens ManagerActivity
 * when tapped. Every show first cancels all of the app's notifications, so this class leaves at
 * most one visible. Per-item status and paused notices are ongoing and cannot be cleared, while
 * the finished notice clears when tapped. In silent mode, finishing just removes everything.
 */
package com.google.android.apps.uploader;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public final class UploadNotifier {
  private NotificationManager notificationManager;
  private PendingIntent contentIntent;
  private Context context;
  private boolean silent;

  public UploadNotifier(Context context) {
    this.context = context;
    this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
  }

  private void showNotification(int icon, String tickerText,
      String contentTitle, String contentText, boolean ongoing) {
    // The PendingIntent is built once and reused for every later notification.
    if (this.contentIntent == null) {
      Intent intent = new Intent(context, ManagerActivity.class);
      this.contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
    Notification notification = new Notification(icon, tickerText, System.currentTimeMillis());
    notification.setLatestEventInfo(context, contentTitle, contentText, this.contentIntent);
    if (ongoing) {
      notification.flags = Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
    } else {
      notification.flags = Notification.FLAG_AUTO_CANCEL;
    }
    this.notificationManager.cancelAll();
    this.notificationManager.notify(1, notification);
  }

  public final void notifyFinished() {
    if (this.silent) {
      this.notificationManager.cancelAll();
    } else {
      showNotification(R.drawable.stat_uploads_finished,
          context.getString(R.string.notify_resolved),
          context.getString(R.string.notify_uploads),
          context.getString(R.string.notify_resolved), false);
    }
  }

  /**
   * The ticker and title are both the state's label and the text is the file name. FAILED,
   * WAITING_TO_RETRY and WAITING_FOR_WIFI use the warning icon, and other states use the system
   * upload icon.
   */
  public final void notifyRequestStatus(UploadItem request) {
    UploadState requestState = request.getState();
    String tickerText = context.getString(requestState.getStateLabel());
    String fileName = request.getFileName();
    int iconId = android.R.drawable.stat_sys_upload;
    if (requestState == UploadState.FAILED || requestState == UploadState.WAITING_TO_RETRY
        || requestState == UploadState.WAITING_FOR_WIFI) {
      iconId = R.drawable.stat_upload_warning;
    }
    showNotification(iconId, tickerText, tickerText, fileName, true);
  }

  /**
   * Only notifyFinished reads this flag; status and paused notices are shown regardless.
   */
  public final void setSilent(boolean silence) {
    this.silent = silence;
  }

  public final void notifyPaused() {
    showNotification(R.drawable.stat_uploads_paused,
        context.getString(R.string.notify_paused),
        context.getString(R.string.notify_uploads),
        context.getString(R.string.notify_paused), true);
  }

  public final void cancelNotifications() {
    this.notificationManager.cancelAll();
  }
}
