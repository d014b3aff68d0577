/*
 * Stand-in for the Android host's part in running services under Robolectric: it creates the
 * bound services, answers bindService with their binders and hands each startService intent to
 * its service, creating the service on the first start. It registers the manifest's receivers
 * again with their whole filters, data included, as a device matches them: Robolectric registers
 * them with their actions alone.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

public final class ServiceHost {
  private final Application app;
  private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
  private int startId;

  public ServiceHost(Application app) {
    this.app = app;
    for (ShadowApplication.Wrapper wrapper
        : new ArrayList<>(shadowOf(app).getRegisteredReceivers())) {
      List<IntentFilter> filters;
      try {
        filters = shadowOf(app.getPackageManager()).getIntentFiltersForReceiver(
            new ComponentName(app, wrapper.broadcastReceiver.getClass()));
      } catch (IllegalArgumentException e) {
        continue; // registered by the program, not by the manifest
      }
      app.unregisterReceiver(wrapper.broadcastReceiver);
      for (IntentFilter filter : filters) {
        app.registerReceiver(wrapper.broadcastReceiver, filter);
      }
    }
  }

  /** Creates the service now, so that a bindService finds its binder. */
  public <T extends Service> T bindable(Class<T> serviceClass) {
    Intent intent = new Intent(app, serviceClass);
    T service = serviceClass.cast(controller(serviceClass.getName()).get());
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
        intent, new ComponentName(app, serviceClass), service.onBind(intent));
    return service;
  }

  /** Hands every started-service intent to its service. */
  public void pump() {
    Intent intent;
    while ((intent = shadowOf(app).getNextStartedService()) != null) {
      controller(intent.getComponent().getClassName()).withIntent(intent).startCommand(0, ++startId);
    }
  }

  public Service get(Class<? extends Service> serviceClass) {
    ServiceController<? extends Service> controller = services.get(serviceClass.getName());
    return controller == null ? null : controller.get();
  }

  private ServiceController<? extends Service> controller(String className) {
    ServiceController<? extends Service> controller = services.get(className);
    if (controller == null) {
      try {
        controller = Robolectric.buildService(Class.forName(className).asSubclass(Service.class));
      } catch (ClassNotFoundException e) {
        throw new IllegalArgumentException(className, e);
      }
      controller.create();
      services.put(className, controller);
    }
    return controller;
  }
}
