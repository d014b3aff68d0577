/*
 * Holds process-wide upload state, built lazily on first request and kept for the life of the
 * process. This covers the upload database, uploader, notifier, event dispatcher, per-token-type
 * sessions and thumbnail cache. For the newer upload path it also holds a queue, notices, a server
 * log, and connectors and sign-in providers keyed by uploader type. onCreate reads the non-WiFi
 * size limit shared by isOverLimit and the database, and publishes the instance for getInstance.
 * initMasf connects the request multiplexer once, with version, device and distribution channel,
 * and onTerminate disconnects it and flushes pending events. The newer-path getters are
 * synchronized and the older ones are not.
 */
package com.google.android.apps.uploader;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;

import com.google.android.apps.uploader.common.AuthorizationProvider;
import com.google.android.apps.uploader.common.MasfConfig;
import com.google.android.apps.uploader.common.UploadsNotificationManager;
import com.google.android.apps.uploader.common.UploadsQueue;
import com.google.android.apps.uploader.common.network.UploadConnector;
import com.google.android.apps.uploader.panoramio.network.MasfPanoramioConnector;
import com.google.android.apps.uploader.picasa.PicasaAuthorizationProvider;
import com.google.android.apps.uploader.picasa.network.MasfPicasaConnector;
import com.google.android.apps.uploader.serverlog.MasfServerLog;
import com.google.android.apps.uploader.youtube.YouTubeAuthorizationProvider;
import com.google.android.apps.uploader.youtube.network.MasfYouTubeConnector;

import unnamed.AppEnvironment;
import unnamed.BaseConfig;
import unnamed.Connection;
import unnamed.UploadEventQueue;
import unnamed.Uris;

/**
 * An application that maintains global upload-related state variables and methods.
 */
public class UploaderApplication extends PicasaApplication {

  /** The identifier for upload-related logging statements. */
  public static final String LOG_TAG = "MediaUploader";

  /** The time between progress checks, in milliseconds. */
  public static final int PROGRESS_CHECK_INTERVAL = 60 * 1000;

  /** The period without progress after which a network failure is assumed, in milliseconds. */
  public static final int UPLOAD_PROGRESS_TIMEOUT = 60 * 1000;

  /** The default maximum upload size without WiFi, in bytes. */
  private static final int MAX_NON_WIFI_SIZE = (Build.VERSION.SDK_INT > 7 ? 20 : 3) * 1024 * 1024;

  /** The Google Account type accepted by Android AccountManager. */
  /* package */ static final String GOOGLE_ACCOUNT_TYPE = "com.google";

  /** The shared preferences name */
  static final String PREF_KEY = "MediaUploader";

  /** The shared preferences key telling whether the cleanup was explained */
  static final String PREF_KEY_EXPLAINED_CLEANUP = "explainedCleanup";

  /**
   * Size in bytes above which an upload waits for WiFi. It is read in onCreate from the
   * "uploader_nonwifi_limit" setting, with 20 MiB (20971520 bytes) on SDK levels above 7 and 3 MiB
   * (3145728 bytes) otherwise passed as the fallback.
   */
  private int nonWifiLimit;
  /**
   * Created on the first put, so lookups before that find nothing.
   */
  private HashMap<Long, Bitmap> thumbnails;

  /**
   * One AuthProvider per auth token type, created on first use by the factory and reused
   * afterwards.
   */
  private HashMap sessions;
  private ClientFactory handlerFactory;
  private UploadDatabase queue;
  private Uploader uploader;
  private UploadNotifier notifier;
  private String channel;
  private UploadEventQueue dispatcher;
  /**
   * Kept so that isUnlimited can tell whether the setting changed the limit.
   */
  private int defaultLimit;

  /** The second version's uploads, notices, event log, connectors and sign-in, by uploader type. */
  private static UploaderApplication instance;
  private UploadsQueue uploadsQueue;
  private UploadsNotificationManager notificationManager;
  private MasfServerLog serverLog;
  private final HashMap<String, UploadConnector> connectors = new HashMap<String, UploadConnector>();
  private final HashMap<String, AuthorizationProvider> authorizationProviders =
      new HashMap<String, AuthorizationProvider>();

  /**
   * Returns a cached thumbnail.
   */
  public final Bitmap getThumbnail(long id) {
    // Null when nothing was stored for this id, or when no thumbnail has been stored at all.
    Bitmap thumbnail = null;
    if (thumbnails != null) {
      thumbnail = thumbnails.get(id);
    }
    return thumbnail;
  }

  public final AuthProvider getSession(String authTokenType) {
    // Example: the first call for a destination creates the map, the factory and a client, and
    // stores the client under that token type. Every later call with that type returns the same
    // object.
    if (sessions == null) {
      sessions = new HashMap();
    }
    AuthProvider session = (AuthProvider) sessions.get(authTokenType);
    if (session == null) {
      if (handlerFactory == null) {
        handlerFactory = new ClientFactory();
      }
      session = handlerFactory.createClient(this, authTokenType);
      sessions.put(authTokenType, session);
    }
    return session;
  }

  public final void initMasf() {
    // A non-null Connection instance means an earlier call already connected, so the multiplexer
    // is set up only once.
    if (Connection.getInstance() == null) {
      Log.d(LOG_TAG, "Initializing MASF.");

      BaseConfig.setInstance(new AppEnvironment(this));

      String version = getAppVersion();
      // Device model and build fingerprint, each in brackets, with commas turned into hyphens.
      String platform = String.format("[%s][%s]", Build.MODEL, Build.FINGERPRINT).replaceAll(",", "-");
      String distributionChannel;

      // The channel is looked up once per process and cached in the field, so later calls reuse
      // it.
      if (channel != null) {
        distributionChannel = channel;
      } else {
        // Starts as "organic" and is replaced only when the partner settings return a row with a
        // non-empty value column. A missing provider, no row, a missing column or an empty value
        // all leave "organic".
        channel = "organic";

        // Read the distribution channel from the partner settings.
        final Cursor cursor = getContentResolver().query(Uri.parse("content://com.google.settings/partner"),
            new String[] { "value" }, "name='client_id'", null, null);
        if (cursor != null && cursor.moveToFirst()) {
          final int index = cursor.getColumnIndex("value");
          if (index != -1) {
            channel = cursor.getString(index);
            if (TextUtils.isEmpty(channel)) {
              channel = "organic";
            }
          }
        }
        // The cursor is closed whether or not it had a row.
        if (cursor != null) {
          cursor.close();
        }
        Log.v(LOG_TAG, "Distribution channel " + channel);
        distributionChannel = channel;
      }

      Connection.connect(MasfConfig.MASF_PROXY_URL, MasfConfig.MASF_APP_NAME, version, platform,
          distributionChannel);
    }
  }

  /**
   * Stores the given thumbnail with the given resource identifier.
   */
  public final void putThumbnail(long id, Bitmap thumbnail) {
    if (thumbnails == null) {
      thumbnails = new HashMap<Long, Bitmap>();
    }
    thumbnails.put(id, thumbnail);
  }

  /**
   * Stored as "wakeUp" in the same preferences file, and commit writes synchronously.
   * UploadService sets it true when uploads are queued, and false when a run that uploaded
   * something ends with nothing pending.
   */
  public final void setWakeUp(boolean value) {
    final SharedPreferences prefs = getSharedPreferences(PREF_KEY, MODE_PRIVATE);
    final SharedPreferences.Editor editor = prefs.edit();
    editor.putBoolean("wakeUp", value);
    editor.commit();
  }

  /**
   * The comparison is strictly greater. With a 20971520-byte limit, a file of exactly 20971520
   * bytes may upload without WiFi, and one of 20971521 bytes may not.
   */
  public final boolean isOverLimit(UploadItem upload) {
    return upload.getBytesTotal() > nonWifiLimit;
  }

  public final UploadDatabase getQueue() {
    if (queue == null) {
      // The database receives the limit value current when it is created.
      queue = new UploadDatabase(getContentResolver(), nonWifiLimit);
    }
    return queue;
  }

  /**
   * Returns the uploader.
   */
  public final Uploader getUploader() {
    if (uploader == null) {
      // UploadService takes this Uploader2, built on this application, as its uploader.
      uploader = new Uploader2(this);
    }
    return uploader;
  }

  public static UploaderApplication getInstance() {
    // Null until onCreate has run.
    return instance;
  }

  /** The second version's queue, beside the program's own (getQueue). */
  public final synchronized UploadsQueue getUploadsQueue() {
    // Created on first request under this object's lock, so concurrent callers share one instance.
    if (uploadsQueue == null) {
      uploadsQueue = new UploadsQueue(this);
    }
    return uploadsQueue;
  }

  public final synchronized UploadsNotificationManager getNotificationManager() {
    if (notificationManager == null) {
      notificationManager = new UploadsNotificationManager(this);
    }
    return notificationManager;
  }

  /** The second version's event log; it sends through the multiplexer, so that is connected first. */
  public final synchronized MasfServerLog getServerLog() {
    if (serverLog == null) {
      MasfConfig.initMasf(this);
      serverLog = new MasfServerLog();
    }
    return serverLog;
  }

  /**
   * The sign-in for an uploader type, kept for the life of the app; panoramio has none.
   */
  public final synchronized AuthorizationProvider getAuthorizationProvider(String uploaderType) {
    AuthorizationProvider provider = authorizationProviders.get(uploaderType);
    // A type with no provider, such as panoramio or an unknown type, stores null. Each later call
    // for it looks again and again gets null.
    if (provider == null) {
      if ("com.google.android.apps.uploader.picasa".equals(uploaderType)) {
        provider = new PicasaAuthorizationProvider(this);
      } else if ("com.google.android.apps.uploader.youtube".equals(uploaderType)) {
        provider = new YouTubeAuthorizationProvider(this);
      }
      authorizationProviders.put(uploaderType, provider);
    }
    return provider;
  }

  /**
   * The connector for an uploader type, with its sign-in; the multiplexer is connected first.
   */
  public final synchronized UploadConnector getUploadConnector(String uploaderType) {
    UploadConnector connector = connectors.get(uploaderType);
    // One connector is created per known type and cached. An unknown type returns null and caches
    // nothing.
    if (connector == null) {
      MasfConfig.initMasf(this);
      if ("com.google.android.apps.uploader.picasa".equals(uploaderType)) {
        connector = new MasfPicasaConnector(this);
      } else if ("com.google.android.apps.uploader.youtube".equals(uploaderType)) {
        connector = new MasfYouTubeConnector(this);
      } else if ("com.google.android.apps.uploader.panoramio".equals(uploaderType)) {
        connector = new MasfPanoramioConnector(this);
      } else {
        return null;
      }
      // Each connector gets the provider that getAuthorizationProvider caches, so a type's
      // connector and sign-in stay paired. For panoramio that provider is null.
      connector.setAuthorizationProvider(getAuthorizationProvider(uploaderType));
      connectors.put(uploaderType, connector);
    }
    return connector;
  }

  /** Cancels what the connectors are sending and forgets them. */
  public final synchronized void closeUploaders() {
    for (UploadConnector connector : connectors.values()) {
      connector.cancelCurrentUploadRequest();
    }
    // Clearing the map makes the next getUploadConnector build fresh connectors. Sign-in providers
    // are kept.
    connectors.clear();
  }

  public final UploadNotifier getNotifier() {
    if (notifier == null) {
      notifier = new UploadNotifier(this);
    }
    return notifier;
  }

  /**
   * Returns the application version number.
   *
   * @return the version string provided by the application manifest.
   */
  public final String getAppVersion() {
    String version = null;
    try {
      PackageInfo packageInfo;
      packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
      // Returns null if the package lookup fails. The failure is only logged, so callers such as
      // initMasf pass the null on.
      version = packageInfo.versionName;
    } catch (Exception ex) {
      Log.w(UploaderApplication.LOG_TAG, ex);
    }
    return version;
  }

  public final UploadEventQueue getDispatcher() {
    if (dispatcher == null) {
      dispatcher = new UploadEventQueue();
    }
    return dispatcher;
  }

  /** Returns true if WiFi is connected. */
  public final boolean isWifiConnected() {
    ConnectivityManager connectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo connection = connectivity.getActiveNetworkInfo();
    if (connection != null) {
      int type = connection.getType();
      // Only an active WiFi or WiMAX network counts, and no active network gives false.
      return (type == ConnectivityManager.TYPE_WIFI) || (type == ConnectivityManager.TYPE_WIMAX);
    }
    return false;
  }

  public final boolean isUnlimited() {
    // True when the limit still equals the default, which includes a setting that holds the same
    // value as the default.
    return nonWifiLimit == defaultLimit;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Published first, so getInstance works for anything the rest of onCreate triggers.
    instance = this;
    Log.d(LOG_TAG, "UploaderApplication.onCreate");

    defaultLimit = MAX_NON_WIFI_SIZE;
    nonWifiLimit = Uris.getInt(getContentResolver(), "uploader_nonwifi_limit", defaultLimit);
    Log.d(LOG_TAG, "nonWifiLimit=" + nonWifiLimit + ", default=" + defaultLimit);
  }

  @Override
  public void onTerminate() {
    Log.d(LOG_TAG, "Deinitializing MASF.");
    // The connection is closed first, and then the dispatcher, if one was ever created, flushes
    // its queued events.
    Connection.disconnect();

    if (dispatcher != null) {
      dispatcher.flush();
    }

    super.onTerminate();
  }
}
