package com.google.android.picasasync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SyncResult;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.apps.uploader.UploaderApplication;

/**
 * Runs the upload engine for the service's upload thread, one session per run, and starts the
 * service again when queued tasks may go on: after a settings change or a network change.
 */
public class PicasaSyncManager {
    private static PicasaSyncManager sInstance;

    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private volatile SyncSession mCurrentSession;
    private final Runnable mUpdateTasks = new Runnable() {
        @Override
        public void run() {
            updateTasksInternal();
        }
    };

    /** One run of the engine: the account whose tasks it uploads (all when null). */
    public static class SyncSession {
        final String account;
        final SyncResult result;
        private volatile boolean mSyncCancelled;

        SyncSession(String account, SyncResult result) {
            this.account = account;
            this.result = result;
        }

        public boolean isSyncCancelled() {
            return mSyncCancelled;
        }
    }

    /** One per application. */
    public static synchronized PicasaSyncManager get(Context context) {
        Context app = context.getApplicationContext();
        if (sInstance == null || sInstance.mContext != app) {
            sInstance = new PicasaSyncManager(app);
        }
        return sInstance;
    }

    private PicasaSyncManager(Context context) {
        mContext = context;
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updateTasks(0);
            }
        }, newUpdateFilter());
    }

    /** A change of network or power may let queued tasks upload, or make them wait. */
    private static IntentFilter newUpdateFilter() {
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(Intent.ACTION_POWER_CONNECTED);
        filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        return filter;
    }

    public SyncSession createSession(String account, SyncResult result) {
        return new SyncSession(account, result);
    }

    public void resetSyncStates() {
        UploadsManager.getInstance(mContext).resetTasks();
    }

    /** Readies the transport of the account's run: the program's multiplexer. */
    public void requestAccountSync() {
        UploaderApplication.getInstance().initMasf();
    }

    public void performSync(SyncSession session) {
        mCurrentSession = session;
        try {
            UploadsManager.getInstance(mContext).performUploads(session);
        } finally {
            mCurrentSession = null;
        }
    }

    /**
     * After the delay, looks again at the queued tasks: a run that may no longer upload is
     * cancelled, and one that may is started when none runs.
     */
    public void updateTasks(long delay) {
        mHandler.removeCallbacks(mUpdateTasks);
        mHandler.postDelayed(mUpdateTasks, delay);
    }

    private void updateTasksInternal() {
        UploadsManager manager = UploadsManager.getInstance(mContext);
        if (manager.getNextTask(null) == null) {
            return;
        }
        UploadTaskEntry task = manager.getNextAllowedTask(null);
        SyncSession session = mCurrentSession;
        if (task == null) {
            if (session != null) {
                session.mSyncCancelled = true;
            }
        } else if (session == null) {
            mContext.startService(new Intent(mContext, PicasaUploadService.class)
                    .setAction("com.google.android.uploader.START_UPLOAD")
                    .putExtra("com.google.android.uploader.extra.ACCOUNT", task.account));
        }
    }
}
