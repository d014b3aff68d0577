/*
 * Supplies a shared NotificationManagerWrapper whose cancel and notify calls go, by default,
 * straight to the system NotificationManager fetched from the first Context given.
 * setNotificationManager swaps in any other implementation, and every later getNotificationManager
 * call returns it. Setting null makes the next call build the system-backed wrapper again.
 */
package com.google.android.apps.uploader.env;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

/**
 * Allows people to create Notification Manager's that delegate to someone
 * besides the OS.
 * 
 */
public class NotificationManagerFactory {

  public interface NotificationManagerWrapper {
    public void cancel(int id);

    public void notify(int id, Notification not);
  }

  private static NotificationManagerWrapper notificationManager;

  public static NotificationManagerWrapper getNotificationManager(Context ctx) {
    // The service is looked up once; contexts passed on later calls don't change the stored
    // wrapper.
    if (notificationManager == null) {
      notificationManager = new RealNotificationManager((NotificationManager) ctx
          .getSystemService(Context.NOTIFICATION_SERVICE));
    }

    return notificationManager;
  }

  public static void setNotificationManager(
      NotificationManagerWrapper newManager) {
    notificationManager = newManager;
  }

  private static class RealNotificationManager implements
      NotificationManagerWrapper {
    private final NotificationManager nm;

    public RealNotificationManager(NotificationManager nm) {
      this.nm = nm;
    }

    @Override
    public void cancel(int id) {
      nm.cancel(id);
    }

    @Override
    public void notify(int id, Notification notification) {
      nm.notify(id, notification);
    }
  }
}
