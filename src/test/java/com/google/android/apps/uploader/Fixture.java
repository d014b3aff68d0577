package com.google.android.apps.uploader;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import host.ServiceHost;
import host.ShadowSignIn;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;

import unnamed.Connection;
import unnamed.StandInProxy;
import unnamed.WorkerThread;

/**
 * The stand-in proxy on loopback, the service host, mounted storage and a signed-in account, for
 * each test.
 */
public final class Fixture extends ExternalResource {
  static final String ACCOUNT = "alice@example.com";
  static final String PHOTO_URL =
      "http://picasaweb.google.com/data/feed/api/user/default/albumid/default";
  static final String TEMPLATE = "Authorization: GoogleLogin auth=%=_auth_token_=%\r\n"
      + "%=_boundary_line_=&Content-Type: application/atom+xml\r\n\r\n"
      + "<entry xmlns='http://www.w3.org/2005/Atom'><title>pic</title></entry>"
      + "%=_boundary_line_=&Content-Type: image/jpeg\r\n\r\n%=_binary_=&";

  public Application app;
  public ServiceHost host;
  public StandInProxy proxy;
  private Set<Thread> threads;

  @Override
  protected void before() throws IOException {
    threads = new HashSet<>(Thread.getAllStackTraces().keySet());
    app = RuntimeEnvironment.getApplication();
    host = new ServiceHost(app);
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    proxy = new StandInProxy().start();
    System.setProperty(Connection.PROXY_PROPERTY, proxy.url());
    Account account = new Account(ACCOUNT, "com.google");
    shadowOf(AccountManager.get(app)).addAccount(account);
    shadowOf(AccountManager.get(app)).setFeatures(account, new String[] { "service_lh2", "service_youtube" });
  }

  /** Puts in the signed-in account's place one whose lh2 token is stale and whose sign-in fails. */
  Account refusedAccount() {
    Account refused = new Account("refused@example.com", "com.google");
    ShadowSignIn.refuse(refused.name);
    AccountManager accounts = AccountManager.get(app);
    accounts.removeAccountExplicitly(new Account(ACCOUNT, "com.google"));
    shadowOf(accounts).addAccount(refused);
    accounts.setAuthToken(refused, "lh2", "stale");
    return refused;
  }

  /** How many listeners hear the device's data-connection state. */
  int dataStateListeners() throws ReflectiveOperationException {
    Method listeners = ShadowTelephonyManager.class.getDeclaredMethod("getListenersForFlags",
        int.class);
    listeners.setAccessible(true);
    int count = 0;
    for (Object listener : (Iterable<?>) listeners.invoke(shadowOf((TelephonyManager)
        app.getSystemService(Context.TELEPHONY_SERVICE)),
        PhoneStateListener.LISTEN_DATA_CONNECTION_STATE)) {
      count++;
    }
    return count;
  }

  /** A file of the given size; sparse, so large ones cost nothing. */
  public static File file(String name, int size) throws IOException {
    File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
    try (FileOutputStream out = new FileOutputStream(file)) {
      if (size <= 1 << 20) {
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++) {
          data[i] = (byte) (i * 31 + size);
        }
        out.write(data);
      } else {
        out.getChannel().truncate(0);
        out.getChannel().position(size - 1);
        out.write(0);
      }
    }
    return file;
  }

  /** The intent another app sends to have its files uploaded as photos. */
  static Intent uploadIntent(File... files) {
    Intent intent = new Intent(files.length == 1 ? "com.google.android.apps.uploader.action.UPLOAD"
        : "com.google.android.apps.uploader.action.UPLOAD_MULTIPLE");
    intent.setClass(RuntimeEnvironment.getApplication(), ManagerActivity.class);
    intent.setType("image/jpeg");
    putStreams(intent, files);
    intent.putExtra("com.google.android.apps.uploader.extra.url", PHOTO_URL);
    intent.putExtra("com.google.android.apps.uploader.extra.requestTemplate", TEMPLATE);
    intent.putExtra("com.google.android.apps.uploader.extra.account", ACCOUNT);
    intent.putExtra("com.google.android.apps.uploader.extra.authTokenType", "lh2");
    intent.putExtra("com.google.android.apps.uploader.extra.destination", "lh2");
    return intent;
  }

  /** The files as the intent's stream: one Uri, or a list of them. */
  public static void putStreams(Intent intent, File... files) {
    ArrayList<Uri> uris = new ArrayList<>();
    for (File file : files) {
      uris.add(Uri.fromFile(file));
    }
    if (files.length == 1) {
      intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
    } else {
      intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
    }
  }

  /** Lets the main looper, the services and the app's threads run until the condition holds. */
  public void await(String what, BooleanSupplier condition) {
    long end = System.currentTimeMillis() + 30000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) {
        fail("Timed out waiting for " + what);
      }
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
      host.pump();
      try {
        Thread.sleep(20);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** The stored state of the item with that file name, or null. */
  UploadItem item(String fileName) {
    try (Cursor cursor = app.getContentResolver().query(
        UploadsContentProvider.contentUri, null, null, null, null)) {
      while (cursor.moveToNext()) {
        UploadItem item = UploadDatabase.readUpload(cursor);
        if (item.getFileName().equals(fileName)) {
          return item;
        }
      }
    }
    return null;
  }

  /** The stored state of the item with that file name, or null. */
  UploadState state(String fileName) {
    UploadItem item = item(fileName);
    return item == null ? null : item.getState();
  }

  /**
   * Stops what the test started: the app's own threads end (not the JVM's or the framework's; the
   * multiplexer's are left to the disconnect), the main looper takes what they posted, then the
   * connection and the proxy close.
   */
  @Override
  protected void after() {
    for (Thread thread : Thread.getAllStackTraces().keySet()) {
      if (!threads.contains(thread) && !(thread instanceof WorkerThread)
          && thread.getThreadGroup() == Thread.currentThread().getThreadGroup()
          && !thread.getName().matches("(Connection|StandInProxy|HTTP-|pool-|.*AsyncTask|"
              + "idle-timeout|Keep-Alive|Cleaner|queued-work|WifiManager|SharedPreferences).*")) {
        try {
          thread.join(10000);
        } catch (InterruptedException e) {
          throw new AssertionError(e);
        }
      }
    }
    for (int i = 0; i < 3; i++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
      try {
        Thread.sleep(50);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
    Connection.disconnect();
    proxy.stop();
  }
}
