/*
 * Runs manual photo uploads as a started Android service that stays in the foreground while work
 * is queued. onStartCommand shows a startup notification and goes foreground. It then either
 * stores new upload requests on a worker thread, which posts START_THREAD, or asks MyHandler to
 * start a sync thread for an account. Progress-report intents are turned into notifications on
 * another background thread and posted back as PROGRESS_REPORT. Worker threads reach the main
 * thread only through handler messages and the volatile mNewBatch and mStalled flags. When a sync
 * thread ends with nothing queued, the handler leaves the foreground and stops the service after a
 * delay.
 */
package com.google.android.picasasync;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.android.gallery3d.common.Utils;
import com.google.android.apps.uploader.PicasaUploadSummaryActivity;
import com.google.android.apps.uploader.R;

import java.util.ArrayList;

public final class PicasaUploadService extends Service {
    private static final String KEY_ACCOUNT = "com.google.android.uploader.extra.ACCOUNT";
    private static final String TAG = "PicasaUploadService";
    private static final String KEY_REQUESTS =
            "com.google.android.uploader.extra.REQUESTS";
    private static final String ACTION_START_UPLOAD =
            "com.google.android.uploader.START_UPLOAD";
    private static final String ACTION_NEW_REQUESTS =
            "com.google.android.uploader.NEW_REQUESTS";
    private static final String ACTION_CANCEL_NOTIFICATION =
            "com.google.android.uploader.CANCEL_NOTIFICATION";

    private static final int NOTIFICATION_UPLOADING = 1;
    private static final int NOTIFICATION_STALLED = 2;

    // Delay before the service stops itself after leaving the foreground.
    private static final long SELF_STOP_DELAY = 10L * 1000L; // 10 seconds

    private static final String[] PROJECTION_COUNT = new String[] {"COUNT(*)"};

    /**
     * Account waiting for the running upload thread to finish; only one is held, and while it is
     * set, further start requests are dropped.
     */
    private String mUploadAccountRequested;
    private MyHandler mHandler;
    /**
     * Read and written only on the main thread: set in startUploadThreadInternal and cleared by
     * THREAD_FINISHED, so at most one upload thread runs at a time.
     */
    private boolean mThreadRunning;
    private boolean mForeground;
    /**
     * Set each time the service enters the foreground and cleared by the cancel action; while
     * false, progress reports only cancel notifications.
     */
    private boolean mShowNotification;
    /**
     * Volatile because the main thread sets it and the upload thread reads and clears it.
     */
    private volatile boolean mNewBatch;
    /**
     * Written by the upload thread after I/O errors, and read and reset on the main thread.
     */
    private volatile boolean mStalled;
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients can only start this service with intents, never bind to it.
        return null;
    }

    @Override
    public void onCreate() {
        // Created on the main thread, so every message is handled there; this is what keeps the
        // unsynchronized fields consistent.
        mHandler = new MyHandler();
    }

    /**
     * Serializes every change to foreground, thread and notification state onto the main thread.
     */
    private class MyHandler extends Handler {
        private static final int STOP_FOREGROUND = 1;
        private static final int START_THREAD = 2;
        private static final int THREAD_FINISHED = 3;
        private static final int STOP_SERVICE = 4;
        private static final int PROGRESS_REPORT = 5;

        /**
         * Kept so STOP_FOREGROUND can re-post the latest progress under the stalled id after the
         * foreground notification is gone.
         */
        private Notification mLastNotification = null;

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case STOP_FOREGROUND:
                    mForeground = false;
                    // Keeps the foreground notification when notifications are still wanted. The
                    // call below, running with mForeground now false, then re-posts the last
                    // progress under the stalled id.
                    stopForeground(!mShowNotification);
                    showOrCancelNotification(mLastNotification);
                    Log.d(TAG, "stopForground");
                    // onStartCommand removes this pending message when new work arrives, so a
                    // start command within the delay keeps the service alive.
                    mHandler.sendEmptyMessageDelayed(STOP_SERVICE, SELF_STOP_DELAY);
                    break;
                case PROGRESS_REPORT:
                    showOrCancelNotification((Notification) msg.obj);
                    break;
                case START_THREAD:
                    startUploadThread((String) msg.obj);
                    break;
                case STOP_SERVICE:
                    Log.d(TAG, "stop service");
                    stopSelf();
                    break;
                case THREAD_FINISHED:
                    Utils.assertTrue(mThreadRunning);
                    mThreadRunning = false;

                    // A stalled run drops the queued account and sends no STOP_FOREGROUND, so the
                    // service stays foreground with no thread until a later start request clears
                    // mStalled.
                    if (mStalled) {
                        mUploadAccountRequested = null;
                    } else if (mUploadAccountRequested != null) {
                        startUploadThreadInternal(mUploadAccountRequested);
                        mUploadAccountRequested = null;
                    } else {
                        mHandler.sendEmptyMessage(STOP_FOREGROUND);
                    }
                    break;
            }
        }

        /**
         * For example, with a thread running for account A, a request for B is queued; a request
         * for C is then ignored; when A finishes, THREAD_FINISHED starts B.
         */
        void startUploadThread(String account) {
            mStalled = false;
            if (mUploadAccountRequested == null) {
                if (!mThreadRunning) {
                    startUploadThreadInternal(account);
                } else {
                    mUploadAccountRequested = account;
                }
            }
        }

        // Should be called in the main service thread only
        void showOrCancelNotification(Notification notification) {
            mLastNotification = notification;
            // While in the foreground, the uploading id is the foreground notification, so notify
            // just updates it in place. A null notification, as when no progress was reported,
            // only reaches the cancel branch.
            if (mShowNotification && notification != null) {
                if (mForeground) {
                    NotificationManager nm =
                            (NotificationManager)
                            getSystemService(Context.NOTIFICATION_SERVICE);
                    nm.notify(NOTIFICATION_UPLOADING, notification);
                } else {
                    // Leave the foreground and post the notification under the stalled id.
                    stopForeground(true);
                    NotificationManager nm =
                            (NotificationManager)
                            getSystemService(Context.NOTIFICATION_SERVICE);
                    nm.notify(NOTIFICATION_STALLED, notification);
                }
            } else {
                // Reached after the cancel action or a null notification; it also drops the
                // foreground notification, even when mForeground is still true.
                stopForeground(true);
                NotificationManager nm =
                        (NotificationManager)
                        getSystemService(Context.NOTIFICATION_SERVICE);
                nm.cancel(NOTIFICATION_STALLED);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            // A sticky restart: the queued uploads of every account go on.
            intent = new Intent(ACTION_START_UPLOAD);
        }
        String action = intent.getAction();
        if (ACTION_CANCEL_NOTIFICATION.equals(action)) {
            // Progress reports that arrive later go to the cancel branch until the next start
            // command brings the service back to the foreground.
            mShowNotification = false;
            mHandler.showOrCancelNotification(null);
        } else if ("com.google.android.uploader.manual_upload_report".equals(action)) {
            // Handled off the main thread because building the notification queries the uploads
            // content provider.
            handleUploadProgressReport(intent);
        } else {
            // Only the first start command of a foreground run builds the startup notification and
            // decides mNewBatch. A NEW_REQUESTS intent that arrives while already foreground
            // therefore does not reset sync states.
            if (!mForeground) {
                Log.d(TAG, "startForeground");
                mForeground = true;

                mShowNotification = true;
                mNewBatch = ACTION_NEW_REQUESTS.equals(action);
                Context context = getApplicationContext();
                Notification notification;
                Intent item = new Intent(context, PicasaUploadSummaryActivity.class);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    notification = getStartupNotificationApi11OrLater(context);
                } else {
                    notification = getStartupNotificationApi10(context);
                }
                notification.contentIntent = PendingIntent.getActivity(
                        context, 0, item, PendingIntent.FLAG_UPDATE_CURRENT);

                // Clear any stalled notification before going foreground.
                NotificationManager nm =
                        (NotificationManager)
                        getSystemService(Context.NOTIFICATION_SERVICE);
                nm.cancel(NOTIFICATION_STALLED);

                startForeground(NOTIFICATION_UPLOADING, notification);

                // Cancels a pending leave-foreground or self-stop from an earlier run, so the new
                // work is not cut short.
                mHandler.removeMessages(MyHandler.STOP_FOREGROUND);
                mHandler.removeMessages(MyHandler.STOP_SERVICE);
            }

            if (ACTION_NEW_REQUESTS.equals(action)) {
                ArrayList<Parcelable> list =
                        intent.getParcelableArrayListExtra(KEY_REQUESTS);
                // The upload thread is not started here; the insert thread posts START_THREAD once
                // the requests are stored.
                insertUploadRequests(list);
            } else if (ACTION_START_UPLOAD.equals(action)) {
                // The extra may be absent, in which case null is passed on as the account, just as
                // for a sticky restart.
                String account = intent.getStringExtra(KEY_ACCOUNT);
                mHandler.startUploadThread(account);
            }
        }
        // Sticky, so the system restarts the service with a null intent, which the check at the
        // top turns into a start-upload request.
        return Service.START_STICKY;
    }

    private void startUploadThreadInternal(final String account) {
        // Set on the main thread before the thread starts, so start requests made in the meantime
        // are queued instead of starting a second thread.
        mThreadRunning = true;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Random value used only to tell this run's log lines apart from those of other
                // runs.
                double id = Math.random();
                PicasaSyncManager syncMgr = PicasaSyncManager.get(PicasaUploadService.this);
                SyncResult syncResult = new SyncResult();
                PicasaSyncManager.SyncSession session = syncMgr.createSession(account, syncResult);
                // Only the first thread after a NEW_REQUESTS start resets sync states, because it
                // clears the flag here.
                if (mNewBatch) {
                    Log.d(TAG, "new upload batch");
                    mNewBatch = false;
                    syncMgr.resetSyncStates();
                }
                syncMgr.requestAccountSync();
                try {
                    Log.d(TAG, "" + id + ": start upload");
                    syncMgr.performSync(session);
                } catch (Exception e) {
                    Log.e(TAG, "performSync error", e);
                } finally {
                    if (session.isSyncCancelled()) {
                        Log.d(TAG, "" + id + ": sync cancelled");
                    } else {
                        Log.d(TAG, "" + id + ": sync finished");
                    }
                    // The run counts as stalled only when I/O errors happened while the network or
                    // external storage is unavailable. Otherwise mStalled keeps the false value
                    // set by startUploadThread.
                    if (syncResult.stats.numIoExceptions > 0) {
                        mStalled = !PicasaFacade.hasNetworkConnectivity(PicasaUploadService.this)
                                || !PicasaFacade.isExternalStorageMounted();
                    }
                    mHandler.sendEmptyMessage(MyHandler.THREAD_FINISHED);
                }
            }
        }, "media-uploader-upload-thread");
        thread.start();
    }

    private void insertUploadRequests(final ArrayList<Parcelable> requests) {
        // Runs off the main thread because adding uploads goes through UploadsManager storage.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                UploadsManager manager = UploadsManager.getInstance(PicasaUploadService.this);
                UploadTaskEntry firstEntry = null;
                for (Parcelable p : requests) {
                    // Parcelables that are not ContentValues are skipped; if none are valid, no
                    // upload thread is requested.
                    if (p instanceof ContentValues) {
                        UploadTaskEntry e = UploadTaskEntry.createNew((ContentValues) p);
                        manager.addManualUpload(e);
                        if (firstEntry == null) firstEntry = e;
                    }
                }
                if (firstEntry != null) {
                    // The thread is started for the first stored entry's account only.
                    mHandler.obtainMessage(
                            MyHandler.START_THREAD, firstEntry.getAccount()).sendToTarget();
                }
            }
        }, "media-uploader-upload-process-thread");
        thread.start();
    }

    @SuppressWarnings("deprecation")
    private static Notification getStartupNotificationApi10(Context context) {
        String text = context.getString(R.string.picasa_upload_prepare);
        Notification n = new Notification(
                android.R.drawable.stat_sys_upload, text, System.currentTimeMillis());
        n.setLatestEventInfo(context, text, null, null);
        return n;
    }

    @TargetApi(11)
    private static Notification getStartupNotificationApi11OrLater(Context context) {
        Notification.Builder nb = new Notification.Builder(context);
        nb.setSmallIcon(android.R.drawable.stat_sys_upload);
        nb.setContentTitle(context.getString(R.string.picasa_upload_prepare));
        // getNotification is the older name for Notification.Builder.build on these API levels.
        return nb.getNotification();
    }

    private void handleUploadProgressReport(final Intent intent) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                handleUploadProgressReportInBackground(intent);
            }
        }, "upload-progress-report-thread").start();
    }

    private void handleUploadProgressReportInBackground(Intent intent) {
        int uploaderState = intent.getIntExtra(
                "manual_upload_uploader_state", 0);
        int currentProgress = intent.getIntExtra("manual_upload_progress", 0);
        String currentFile = intent.getStringExtra(
                "manual_upload_display_name");
        long contentId = intent.getLongExtra("manual_upload_record_id", 0L);
        // A record id of 0 means no item is in progress; the item's fields are then not read, and
        // they are only ever used for logging.
        boolean isUploading = contentId != 0;
        if (isUploading) {
            Parcelable contentUri = intent.getParcelableExtra(
                    "manual_upload_content_uri");
            int itemState = intent.getIntExtra(
                    "manual_upload_state", 0);
            long libraryId = intent.getLongExtra(
                    "manual_upload_upload_id", 0L);
            Log.v(TAG, "got upload result: " + uploaderState + "/" + itemState + "/"
                    + currentProgress + "% " + Utils.maskDebugInfo(contentUri)
                    + " " + libraryId + "/" + contentId);
        }

        int numItemleft = 0;
        // The COUNT(*) projection returns a single row with the number of pending uploads.
        // numItemleft stays 0 if the cursor is null or empty, which produces the done
        // notification.
        Cursor cursor = getContentResolver().query(PicasaFacade.uploadsUri,
                PROJECTION_COUNT, null, null, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                numItemleft = cursor.getInt(0);
                if (isUploading) {
                    Log.v(TAG, "pending uploads=" + numItemleft);
                }
            }
        } finally {
            Utils.closeSilently(cursor);
        }

        Notification notification;
        Context context = getApplicationContext();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            notification = getProgressNotificationApi11OrLater(
                    context, uploaderState, numItemleft, currentFile, currentProgress);
        } else {
            notification = getProgressNotificationApi10(
                    context, uploaderState, numItemleft, currentFile, currentProgress);
        }
        notification.contentIntent = PendingIntent.getActivity(
                context, 0, new Intent(context, PicasaUploadSummaryActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT);
        // Handed to the main thread because showOrCancelNotification must run there.
        mHandler.obtainMessage(MyHandler.PROGRESS_REPORT, notification).sendToTarget();
    }

    @TargetApi(11)
    private static Notification getProgressNotificationApi11OrLater(Context context,
            int uploaderState, int numItemLeft, String currentFile, int progress) {
        Notification.Builder nb = new Notification.Builder(context);
        // No pending items gives an auto-cancelling done notification. Otherwise the title is
        // formatted with the count, for example 3 for three items left, and the notification is
        // ongoing.
        if (numItemLeft == 0) {
            nb.setSmallIcon(android.R.drawable.stat_sys_upload_done);
            nb.setContentTitle(context.getString(R.string.picasa_upload_done));
            nb.setAutoCancel(true);
        } else {
            nb.setSmallIcon(android.R.drawable.stat_sys_upload);
            nb.setContentTitle(context.getString(
                    R.string.picasa_upload_uploading_to, numItemLeft));
            nb.setOngoing(true);
            // Without a current file name, the notification shows only the title and count.
            if (currentFile != null) {
                // State 1 means the uploader is actively uploading
                if (uploaderState == UploadsManager.UPLOADER_STATE_UPLOADING) {
                    nb.setContentText(currentFile);
                    // The bar's maximum is 100, so progress is treated as a percentage, matching
                    // the "%" in the log line.
                    nb.setProgress(100, progress, false);
                } else {
                    nb.setContentText(context.getString(getPauseMessage(uploaderState)));
                }
            }
        }
        return nb.getNotification();
    }

    /**
     * Older platforms get their progress bar from a custom RemoteViews layout instead of
     * Notification.Builder.
     */
    @SuppressWarnings("deprecation")
    private static Notification getProgressNotificationApi10(Context context, int uploaderState,
            int numItemLeft, String currentFile, int progress) {
        Notification n;
        if (numItemLeft == 0) {
            String text = context.getString(R.string.picasa_upload_done);
            n  = new Notification(android.R.drawable.stat_sys_upload_done,
                    text, System.currentTimeMillis());
            n.setLatestEventInfo(context, text, null, null);
            n.flags |= Notification.FLAG_AUTO_CANCEL;
        } else {
            String text = context.getString(R.string.picasa_upload_uploading_to, numItemLeft);
            RemoteViews content = new RemoteViews(
                    context.getPackageName(), R.layout.picasa_upload_notification);
            content.setTextViewText(R.id.notification_title, text);
            content.setImageViewResource(
                    R.id.notification_icon, android.R.drawable.stat_sys_upload);
            if (currentFile != null) {
                // State 1 means the uploader is actively uploading
                if (uploaderState == UploadsManager.UPLOADER_STATE_UPLOADING) {
                    content.setTextViewText(R.id.notification_text, currentFile);
                    content.setProgressBar(R.id.notification_progress, 100, progress, false);
                } else {
                    content.setTextViewText(R.id.notification_text,
                            context.getString(getPauseMessage(uploaderState)));
                    // The bar is hidden while paused, so only the pause message shows under the
                    // title.
                    content.setViewVisibility(R.id.notification_progress, View.GONE);
                }
            }
            n  = new Notification(android.R.drawable.stat_sys_upload,
                    text, System.currentTimeMillis());
            n.flags |= Notification.FLAG_ONGOING_EVENT;
            n.contentView = content;
        }
        return n;
    }

    /**
     * Maps the uploader state to the string resource for a paused notification; any state not
     * listed gets the generic paused text.
     */
    private static int getPauseMessage(int uploaderState) {
        switch (uploaderState) {
            case UploadsManager.UPLOADER_STATE_MISSING_STORAGE:
                return R.string.picasa_upload_paused_missing_sdcard;
            case UploadsManager.UPLOADER_STATE_NETWORK:
                return R.string.picasa_upload_paused_network;
            case UploadsManager.UPLOADER_STATE_AUTH:
                return R.string.picasa_upload_paused_auth;
            case 9:
                return R.string.picasa_upload_paused_quota_exceeded;
            case UploadsManager.UPLOADER_STATE_SERVER_ERROR:
                return R.string.picasa_upload_paused_server_error;
            default:
                return R.string.picasa_upload_paused;
        }
    }
}
