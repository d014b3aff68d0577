/*
 * Stand-in for an Android device: boots Robolectric with the app's manifest and resources, starts
 * one declared activity or service with an intent named on the command line, replays simple user
 * steps and prints what the screen shows after each one. It starts the stand-in proxy first and
 * points the app at it. Sign-in is a plain stand-in: --account adds a com.google account, which
 * is signed in at once (its tokens are printed, for another app to hand in) and gets a fresh token
 * on request; NAME=TOKEN gives it a stale token instead. --refused-account adds one whose token is
 * stale and whose sign-in is refused. In extras, \r and \n stand for CR and LF.
 *
 *   Device [--account NAME[=TOKEN] | --refused-account NAME] COMPONENT [--action A] [--type T] [--stream FILE]...
 *          [--extra KEY=VALUE]... [STEP]...
 *
 * Steps: type:ID=TEXT, click:ID, clicktext:TEXT, menu:TITLE, context:POSITION=TITLE,
 * spinner:ID=POSITION, back, wait:SECONDS, png:FILE, network:wifi|mobile|none (the device starts
 * on mobile), setting:KEY=VALUE (an upload setting of the sync version, as the device's settings
 * would change it), open:COMPONENT (over the current screen, as the launcher would), notification (a tap
 * on the first notification: its content intent opens).
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import com.google.android.picasasync.PicasaFacade;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import server.MediaServices;
import unnamed.Connection;
import unnamed.StandInProxy;

@RunWith(RobolectricTestRunner.class)
public class Device {
  private static final String ARGS = "device.args";
  private static final String[] TOKEN_TYPES = { "lh2", "youtube" };
  /** The pinned native runtime draws on Linux x86_64 only; elsewhere the screen is not drawn. */
  private static final boolean NATIVE_GRAPHICS =
      System.getProperty("os.arch").matches("amd64|x86_64");

  private Application app;
  private ServiceHost host;
  private Activity activity;
  private final ArrayDeque<Object[]> back = new ArrayDeque<>();
  private StandInProxy proxy;
  private int toastCount;

  public static void main(String[] args) {
    System.setProperty(ARGS, String.join("\u0000", args));
    System.setProperty("robolectric.graphicsMode", NATIVE_GRAPHICS ? "NATIVE" : "LEGACY");
    Result result = JUnitCore.runClasses(Device.class);
    for (Failure failure : result.getFailures()) {
      System.err.println(failure.getTrace());
    }
    // Robolectric's threads are not daemons.
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  @Test
  public void run() throws Exception {
    List<String> args = new ArrayList<>(Arrays.asList(System.getProperty(ARGS, "").split("\u0000")));
    args.removeIf(String::isEmpty);
    app = RuntimeEnvironment.getApplication();
    host = new ServiceHost(app);
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    proxy = new StandInProxy().start();
    proxy.eventLog = System.out;
    dataState(true);
    System.setProperty(Connection.PROXY_PROPERTY, proxy.url());
    System.out.println("server: " + proxy.url());
    if (!args.isEmpty() && args.get(0).equals("--account")) {
      args.remove(0);
      addAccount(args.remove(0));
    } else if (!args.isEmpty() && args.get(0).equals("--refused-account")) {
      args.remove(0);
      ShadowSignIn.refuse(args.get(0));
      addAccount(args.remove(0) + "=refused");
    }
    Intent intent = new Intent();
    String component = args.isEmpty() ? ".ManagerActivity" : args.remove(0);
    Class<?> target = Class.forName(component.startsWith(".") ? app.getPackageName() + component : component);
    intent.setClass(app, target);
    ArrayList<Uri> streams = new ArrayList<>();
    while (!args.isEmpty() && args.get(0).startsWith("--")) {
      String option = args.remove(0);
      String value = args.remove(0);
      switch (option) {
        case "--action": intent.setAction(value); break;
        case "--type": intent.setType(value); break;
        case "--stream": streams.add(Uri.fromFile(new File(value).getAbsoluteFile())); break;
        case "--extra":
          int split = value.indexOf('=');
          intent.putExtra(value.substring(0, split),
              value.substring(split + 1).replace("\\r", "\r").replace("\\n", "\n"));
          break;
        default: throw new IllegalArgumentException("Unknown option " + option);
      }
    }
    if (streams.size() > 1 || String.valueOf(intent.getAction()).endsWith("MULTIPLE")) {
      intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, streams);
    } else if (streams.size() == 1) {
      intent.putExtra(Intent.EXTRA_STREAM, streams.get(0));
    }
    start(target, intent);
    show("start " + component);
    for (String step : args) {
      step(step);
      show(step);
    }
  }

  /**
   * The device's active network becomes wifi, mobile or none. As on Android, the network it leaves
   * is broadcast as disconnected (with EXTRA_NO_CONNECTIVITY when none is left) and the one it
   * joins as connected; the phone's data state follows the mobile network, and with no network
   * the proxy drops the app's traffic.
   */
  private void network(String type) throws ReflectiveOperationException {
    ConnectivityManager connectivity =
        (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo left = connectivity.getActiveNetworkInfo();
    NetworkInfo info = type.equals("none") ? null : ShadowNetworkInfo.newInstance(
        NetworkInfo.DetailedState.CONNECTED, type.equals("wifi") ? ConnectivityManager.TYPE_WIFI
            : ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
    shadowOf(connectivity).setActiveNetworkInfo(info);
    proxy.setOnline(info != null);
    if (left != null && (info == null || left.getType() != info.getType())) {
      app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
          .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(
              NetworkInfo.DetailedState.DISCONNECTED, left.getType(), 0, true,
              NetworkInfo.State.DISCONNECTED))
          .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, info == null));
    }
    if (info != null) {
      app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
          .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info));
    }
    dataState(info != null && info.getType() == ConnectivityManager.TYPE_MOBILE);
  }

  /** The phone's data state; its listeners hear of a change. */
  private void dataState(boolean connected) throws ReflectiveOperationException {
    TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
    int state = connected ? TelephonyManager.DATA_CONNECTED : TelephonyManager.DATA_DISCONNECTED;
    if (telephony.getDataState() == state) {
      return;
    }
    shadowOf(telephony).setDataState(state);
    Method listeners = ShadowTelephonyManager.class.getDeclaredMethod("getListenersForFlags",
        int.class);
    listeners.setAccessible(true);
    for (Object listener : (Iterable<?>) listeners.invoke(shadowOf(telephony),
        PhoneStateListener.LISTEN_DATA_CONNECTION_STATE)) {
      ((PhoneStateListener) listener).onDataConnectionStateChanged(state);
    }
  }

  private void addAccount(String spec) throws Exception {
    int split = spec.indexOf('=');
    String name = split < 0 ? spec : spec.substring(0, split);
    Account account = new Account(name, "com.google");
    AccountManager accounts = AccountManager.get(app);
    shadowOf(accounts).addAccount(account);
    shadowOf(accounts).setFeatures(account, new String[] { "service_lh2", "service_youtube" });
    for (String type : TOKEN_TYPES) {
      if (split < 0) {
        System.out.println("account " + name + ": " + type + " token "
            + accounts.blockingGetAuthToken(account, type, false));
      } else {
        accounts.setAuthToken(account, type, spec.substring(split + 1));
      }
    }
  }

  private void start(Class<?> target, Intent intent) {
    if (Service.class.isAssignableFrom(target)) {
      app.startService(intent);
    } else {
      activity = launch(target.asSubclass(Activity.class), intent);
    }
    settle(1500);
  }

  private void step(String step) throws Exception {
    int colon = step.indexOf(':');
    String verb = colon < 0 ? step : step.substring(0, colon);
    String arg = colon < 0 ? "" : step.substring(colon + 1);
    String[] pair = arg.split("=", 2);
    switch (verb) {
      case "type":
        ((EditText) view(pair[0])).setText(pair[1]);
        break;
      case "click":
        if (view(arg).isEnabled()) {
          view(arg).performClick();
        } else {
          System.out.println(arg + " is disabled");
        }
        break;
      case "clicktext":
        View button = findByText(arg);
        if (button == null) {
          throw new IllegalArgumentException("Nothing shows " + arg);
        }
        button.performClick();
        break;
      case "menu":
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        activity.onOptionsItemSelected(item(menu, arg));
        break;
      case "context":
        contextItem(Integer.parseInt(pair[0]), pair[1]);
        break;
      case "spinner":
        ((Spinner) view(pair[0])).setSelection(Integer.parseInt(pair[1]));
        break;
      case "back":
        activity.onBackPressed();
        break;
      case "wait":
        settle((long) (Double.parseDouble(arg) * 1000));
        return;
      case "network":
        network(arg);
        break;
      case "png":
        png(new File(arg));
        return;
      case "setting":
        ContentValues setting = new ContentValues();
        setting.put(pair[0], pair[1]);
        app.getContentResolver().update(PicasaFacade.settingsUri, setting, null, null);
        break;
      case "open":
        open(new Intent().setClassName(app, app.getPackageName() + arg));
        break;
      case "notification":
        NotificationManager notifications =
            (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        open(shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent)
            .getSavedIntent());
        break;
      default:
        throw new IllegalArgumentException("Unknown step " + step);
    }
    settle(1500);
  }

  /** Long-presses a list row and chooses an item of its context menu. */
  private void contextItem(int position, String title) {
    AdapterView<?> list = (AdapterView<?>) activity.findViewById(android.R.id.list);
    View row = list.getChildAt(position - list.getFirstVisiblePosition());
    ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(row, position,
        list.getItemIdAtPosition(position));
    ContextMenuBuilder menu = new ContextMenuBuilder(activity);
    menu.setCurrentMenuInfo(info);
    activity.onCreateContextMenu(menu, list, info);
    activity.onContextItemSelected(item(menu, title));
  }

  private static MenuItem item(Menu menu, String title) {
    for (int i = 0; i < menu.size(); i++) {
      MenuItem item = menu.getItem(i);
      if (item.isVisible() && title.contentEquals(item.getTitle())) {
        return item;
      }
    }
    throw new IllegalArgumentException("No menu item " + title);
  }

  private View view(String idName) {
    int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
    Dialog dialog = dialog();
    View view = id == 0 || dialog == null ? null : dialog.findViewById(id);
    if (view == null && id != 0) {
      view = activity.findViewById(id);
    }
    if (view == null) {
      throw new IllegalArgumentException("No view " + idName);
    }
    return view;
  }

  /** The newest dialog showing over the current activity, or null. */
  private Dialog dialog() {
    List<Dialog> shown = ShadowDialog.getShownDialogs();
    for (int i = shown.size() - 1; i >= 0; i--) {
      Dialog dialog = shown.get(i);
      if (dialog.isShowing()
          && (dialog.getOwnerActivity() == null || dialog.getOwnerActivity() == activity)) {
        return dialog;
      }
    }
    return null;
  }

  private View findByText(String text) {
    Dialog dialog = dialog();
    if (dialog != null) {
      View found = findByText(dialog.getWindow().getDecorView(), text);
      if (found != null) {
        return found;
      }
    }
    return findByText(activity.getWindow().getDecorView(), text);
  }

  private static View findByText(View view, String text) {
    if (view.getVisibility() != View.VISIBLE) {
      return null;
    }
    if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
      return view;
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        View found = findByText(group.getChildAt(i), text);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  /**
   * Starts the activity that the current one started, if it is the app's own; another app's
   * activity is only printed. Returns to the previous activity when the current one finishes,
   * with its result.
   */
  private void switchActivities() {
    ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
    if (started != null) {
      Intent intent = started.intent;
      ResolveInfo resolved = app.getPackageManager().resolveActivity(intent, 0);
      if (resolved == null || !app.getPackageName().equals(resolved.activityInfo.packageName)) {
        System.out.println("opened: " + intent);
      } else {
        open(resolved.activityInfo.name, intent, started);
      }
    } else if (activity.isFinishing() && !back.isEmpty()) {
      Object[] previous = back.pop();
      ShadowActivity finished = shadowOf(activity);
      activity = (Activity) previous[0];
      ShadowActivity.IntentForResult request = (ShadowActivity.IntentForResult) previous[1];
      if (request.requestCode >= 0) {
        shadowOf(activity).receiveResult(request.intent, finished.getResultCode(),
            finished.getResultIntent());
      }
    }
  }

  /** Opens the app's activity for the intent over the current one, as the launcher would. */
  private void open(Intent intent) {
    open(intent.getComponent().getClassName(), intent,
        new ShadowActivity.IntentForResult(intent, -1));
  }

  /**
   * Opens the app's activity over the current one; back returns to that one, with a result when
   * the request asked for it.
   */
  private void open(String className, Intent intent, ShadowActivity.IntentForResult request) {
    try {
      Class<? extends Activity> target = Class.forName(className).asSubclass(Activity.class);
      if (activity != null) {
        back.push(new Object[] { activity, request });
      }
      activity = launch(target, intent);
    } catch (ClassNotFoundException e) {
      throw new IllegalArgumentException(className, e);
    }
  }

  /**
   * Starts an activity once the upload service it binds to is there: its own version's, or the
   * program's.
   */
  private Activity launch(Class<? extends Activity> target, Intent intent) {
    Class<? extends Service> service = com.google.android.apps.uploader.UploadService.class;
    try {
      service = Class.forName(target.getPackage().getName() + ".UploadService")
          .asSubclass(Service.class);
    } catch (ClassNotFoundException e) {
      // The activity belongs to the program, or its version has no service of its own.
    }
    host.bindable(service);
    ActivityController<? extends Activity> controller = Robolectric.buildActivity(target, intent).create();
    // An activity that finishes in onCreate goes no further, as on a device.
    return controller.get().isFinishing() ? controller.get()
        : controller.start().postCreate(null).resume().visible().get();
  }

  /** Lets the main looper, the services and the app's own threads run for a while. */
  private void settle(long millis) {
    long end = System.currentTimeMillis() + millis;
    do {
      // The app's clock runs with the wall clock, so delayed work falls due.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
      host.pump();
      if (activity != null) {
        switchActivities();
      }
      try {
        Thread.sleep(20);
      } catch (InterruptedException e) {
        return;
      }
    } while (System.currentTimeMillis() < end);
    shadowOf(Looper.getMainLooper()).idle();
  }

  private void show(String step) {
    StringBuilder screen = new StringBuilder("== after ").append(step).append('\n');
    if (activity != null) {
      screen.append(activity.isFinishing() ? "screen: finished " : "screen: ")
          .append(activity.getClass().getSimpleName()).append('\n');
      texts(activity.getWindow().getDecorView(), "  ", screen);
      Menu menu = new RoboMenu(activity);
      if (!activity.isFinishing() && activity.onCreateOptionsMenu(menu) && menu.size() > 0) {
        activity.onPrepareOptionsMenu(menu);
        screen.append("menu:");
        for (int i = 0; i < menu.size(); i++) {
          MenuItem item = menu.getItem(i);
          screen.append(' ').append(item.getTitle()).append(item.isVisible() ? "" : " (hidden)")
              .append(i < menu.size() - 1 ? "," : "");
        }
        screen.append('\n');
      }
    }
    Dialog dialog = dialog();
    if (dialog != null) {
      screen.append("dialog:\n");
      texts(dialog.getWindow().getDecorView(), "  ", screen);
    }
    if (ShadowToast.shownToastCount() != toastCount) {
      toastCount = ShadowToast.shownToastCount();
      screen.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
    }
    NotificationManager notifications =
        (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    for (Notification notification : shadowOf(notifications).getAllNotifications()) {
      screen.append("notification: ").append(notification.extras.getCharSequence(Notification.EXTRA_TITLE))
          .append(" | ").append(notification.extras.getCharSequence(Notification.EXTRA_TEXT))
          .append('\n');
    }
    for (MediaServices.Upload upload : proxy.services.uploads) {
      screen.append("server holds: ").append(upload.contentType).append(", ")
          .append(upload.data.length).append(" bytes in ").append(upload.album)
          .append(upload.metadata == null ? "" : ", with " + upload.metadata.replaceAll("\\s+", " "))
          .append('\n');
    }
    System.out.print(screen);
    System.out.flush();
  }

  private static void texts(View view, String indent, StringBuilder out) {
    if (view.getVisibility() != View.VISIBLE) {
      return;
    }
    if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
      out.append(indent).append(view instanceof EditText ? "[" : "")
          .append(((TextView) view).getText()).append(view instanceof EditText ? "]" : "")
          .append('\n');
    } else if (view instanceof EditText) {
      CharSequence hint = ((EditText) view).getHint();
      out.append(indent).append("[").append(hint == null ? "" : hint).append("]\n");
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        texts(group.getChildAt(i), indent, out);
      }
    }
  }

  private void png(File file) throws IOException {
    if (!NATIVE_GRAPHICS) {
      System.out.println("png: not drawn, native graphics can't load on "
          + System.getProperty("os.arch"));
      return;
    }
    View root = activity.getWindow().getDecorView();
    int width = root.getWidth() > 0 ? root.getWidth() : 480;
    int height = root.getHeight() > 0 ? root.getHeight() : 800;
    root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
    root.layout(0, 0, width, height);
    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(bitmap));
    try (FileOutputStream out = new FileOutputStream(file)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("png: " + file);
  }
}
