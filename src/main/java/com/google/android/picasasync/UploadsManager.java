/*
 * Keeps queued upload tasks and finished records in a local SQLite database and uploads the tasks
 * one at a time during a sync run. performUploads picks each queued task that the settings and
 * device state allow. upload opens the task's file, hands it to an Attempt, and blocks until a
 * callback ends it; it then turns the outcome into a record, a retry or a paused run. mCurrent,
 * guarded by this object's lock, links the upload thread with cancelTask and onProgress. Each
 * state change notifies the uploads URIs and, for tasks naming a receiver, broadcasts a report.
 */
package com.google.android.picasasync;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.ConditionVariable;
import android.text.TextUtils;
import android.util.Log;

import com.android.gallery3d.common.Utils;
import com.google.android.apps.uploader.NetworkException;
import com.google.android.apps.uploader.RetryPolicy;
import com.google.android.apps.uploader.UploadException;
import com.google.android.apps.uploader.UploadFileInfo;
import com.google.android.apps.uploader.UploadItem;
import com.google.android.apps.uploader.UploadListener;
import com.google.android.apps.uploader.Uploader2;
import com.google.android.apps.uploader.UploaderApplication;
import com.google.android.apps.uploader.clients.picasa.CreateAlbumCallback;
import com.google.android.apps.uploader.picasa.network.PicasaRequest;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;

/**
 * The upload engine: keeps the queued upload tasks and the finished records, and uploads the
 * tasks one at a time with the program's multipart upload (Uploader2) and retry rules
 * (RetryPolicy). Each step is reported to the task's progress receiver.
 */
public class UploadsManager {
    private static final String TAG = "UploadsManager";

    // Task and record states, as the summary screen shows them.
    static final int STATE_UPLOADING = 1;
    static final int STATE_UPLOADED = 2;
    static final int STATE_QUEUED = 3;
    static final int STATE_FAILED = 5;
    static final int STATE_CANCELLED = 8;
    static final int STATE_UNAUTHORIZED = 9;
    static final int STATE_MISSING_FILE = 13;

    // The uploader's states in a progress report, as the service's notification shows them.
    static final int UPLOADER_STATE_UPLOADING = 1;
    static final int UPLOADER_STATE_AUTH = 10;
    static final int UPLOADER_STATE_MISSING_STORAGE = 11;
    static final int UPLOADER_STATE_ROAMING = 12;
    static final int UPLOADER_STATE_BATTERY = 13;
    static final int UPLOADER_STATE_NETWORK = 14;
    static final int UPLOADER_STATE_SERVER_ERROR = 15;

    private static final String TASK_TABLE = UploadTaskEntry.SCHEMA.getTableName();
    private static final String RECORD_TABLE = UploadedEntry.SCHEMA.getTableName();
    /**
     * Read by position in reloadSystemSettings, where indexes 0 to 3 fill mWifiOnly,
     * mVideoWifiOnly, mOnRoaming and mOnBattery, so this order must stay in step with that code.
     */
    private static final String[] SETTINGS_PROJECTION = {
        "sync_on_wifi_only", "video_upload_wifi_only", "sync_on_roaming", "sync_on_battery"
    };

    private static UploadsManager sInstance;

    private final Context mContext;
    private final SQLiteOpenHelper mDbHelper;
    /**
     * One policy shared by all tasks: a success, a new batch or a give-up resets it, and each
     * network failure that still has connectivity advances it.
     */
    private final RetryPolicy mRetryPolicy = new RetryPolicy();
    /**
     * The attempt now uploading, or null. It is read and written only under this object's lock, so
     * cancelTask and onProgress can tell whether an attempt is still the live one.
     */
    private Attempt mCurrent;
    /**
     * Volatile so that a reload on one thread is seen by getPauseState on another.
     */
    private volatile boolean mWifiOnly;
    private volatile boolean mVideoWifiOnly;
    private volatile boolean mOnRoaming;
    private volatile boolean mOnBattery;

    /** One per application. */
    public static synchronized UploadsManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        // A different application context gets a new manager with its own database helper.
        if (sInstance == null || sInstance.mContext != app) {
            sInstance = new UploadsManager(app);
        }
        return sInstance;
    }

    private UploadsManager(Context context) {
        mContext = context;
        // onCreate makes both tables on the first open; the version is 1 and onUpgrade has no
        // steps.
        mDbHelper = new SQLiteOpenHelper(context, "picasa_uploads.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                UploadTaskEntry.SCHEMA.createTables(db);
                UploadedEntry.SCHEMA.createTables(db);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        // Loaded only here; later changes are seen only when reloadSystemSettings is called again.
        reloadSystemSettings();
    }

    public SQLiteOpenHelper getUploadsDatabaseHelper() {
        return mDbHelper;
    }

    /** Reads the upload settings from the provider, which holds their defaults. */
    public void reloadSystemSettings() {
        Cursor cursor = mContext.getContentResolver().query(
                PicasaFacade.settingsUri, SETTINGS_PROJECTION, null, null, null);
        try {
            // With no cursor or no row, the old values stay, and on the first load these are all
            // false. A column is on only when its text is exactly 1; null or any other text means
            // off.
            if (cursor != null && cursor.moveToFirst()) {
                mWifiOnly = "1".equals(cursor.getString(0));
                mVideoWifiOnly = "1".equals(cursor.getString(1));
                mOnRoaming = "1".equals(cursor.getString(2));
                mOnBattery = "1".equals(cursor.getString(3));
            }
        } finally {
            Utils.closeSilently(cursor);
        }
    }

    /**
     * Queues the task, with its file's size and thumbnail, and its type from its name when the
     * sender gave none, and returns its id.
     */
    public long addManualUpload(UploadTaskEntry task) {
        if (task.mimeType == null) {
            // Guesses from the name's extension, and the result stays null for names it does not
            // know.
            task.mimeType = URLConnection.guessContentTypeFromName(getDisplayName(task));
        }
        // The item is built here only to learn the size and thumbnail. An unreadable source still
        // queues the task, but with bytesTotal 0, so its progress reports 0.
        UploadItem item = toUploadItem(task);
        if (item != null) {
            task.bytesTotal = item.getBytesTotal();
            task.thumbnail = item.getThumbnail();
        }
        task.state = STATE_QUEUED;
        // The returned row id is the one that cancelTask takes.
        long id = UploadTaskEntry.SCHEMA.insertOrReplace(mDbHelper.getWritableDatabase(), task);
        mContext.getContentResolver().notifyChange(PicasaFacade.uploadsUri, null);
        return id;
    }

    /** Stops the task if it is uploading, and records it as cancelled. */
    public void cancelTask(long id) {
        // Under this lock, the check of mCurrent and the move to records cannot interleave with
        // upload, which rechecks the row under the same lock before starting an attempt.
        synchronized (this) {
            if (mCurrent != null && mCurrent.mTask.id == id) {
                // For the live attempt this only flags and wakes it; the upload thread then sees
                // mCancelled and calls finish itself, so the row moves only once.
                mCurrent.mCancelled = true;
                mCurrent.mUploader.cancel();
                mCurrent.mDone.open();
                return;
            }
            UploadTaskEntry task = getTask("_id=?", new String[] { String.valueOf(id) });
            // A finished task is gone from this table, so a late or repeated cancel finds nothing
            // and does nothing.
            if (task != null) {
                finish(task, STATE_CANCELLED);
            }
        }
    }

    /** A new batch: tasks that the last run left uploading or unauthorized are queued again. */
    void resetTasks() {
        mRetryPolicy.reset();
        ContentValues values = new ContentValues();
        values.put("state", STATE_QUEUED);
        values.put("bytes_uploaded", 0);
        // Every row not queued (uploading or unauthorized) is queued again with its progress
        // cleared; finished tasks are not here, because finish deletes them.
        mDbHelper.getWritableDatabase().update(TASK_TABLE, values, "state!=?",
                new String[] { String.valueOf(STATE_QUEUED) });
    }

    /** The first queued task, of the account or of any account when it is null. */
    UploadTaskEntry getNextTask(String account) {
        // The limit of 1 returns the oldest queued task, whatever the settings say.
        return first(queryQueued(account, "1"));
    }

    /** The first queued task, of the account or of any, that the settings let upload now, or null. */
    UploadTaskEntry getNextAllowedTask(String account) {
        Cursor cursor = queryQueued(account, null);
        try {
            // Oldest first, and only the mime type changes the answer per task. With video set to
            // Wi-Fi only and a mobile network, for example, a queued video is skipped and a photo
            // queued after it is returned.
            while (cursor.moveToNext()) {
                UploadTaskEntry task = UploadTaskEntry.fromCursor(cursor);
                if (getPauseState(task) == 0) {
                    return task;
                }
            }
            return null;
        } finally {
            cursor.close();
        }
    }

    /** The queued tasks, of the account or of any account when it is null, in queue order. */
    private Cursor queryQueued(String account, String limit) {
        String queued = String.valueOf(STATE_QUEUED);
        // Sorted by _id so callers see the queue oldest first; a null limit returns every queued
        // row.
        return mDbHelper.getReadableDatabase().query(TASK_TABLE,
                UploadTaskEntry.SCHEMA.getProjection(),
                account == null ? "state=?" : "state=? AND account=?",
                account == null ? new String[] { queued } : new String[] { queued, account },
                null, null, "_id", limit);
    }

    private UploadTaskEntry getTask(String where, String[] whereArgs) {
        return first(mDbHelper.getReadableDatabase().query(TASK_TABLE,
                UploadTaskEntry.SCHEMA.getProjection(), where, whereArgs, null, null, "_id", "1"));
    }

    /** The cursor's first task, or null; the cursor is closed. */
    private static UploadTaskEntry first(Cursor cursor) {
        try {
            return cursor.moveToFirst() ? UploadTaskEntry.fromCursor(cursor) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * 0 when the network, roaming and battery settings let the task upload now; else the
     * uploader's state that says why it waits.
     */
    int getPauseState(UploadTaskEntry task) {
        NetworkInfo network = ((ConnectivityManager) mContext.getSystemService(
                Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // No active network, or one that is not connected, always means waiting for the network.
        if (network == null || !network.isConnected()) {
            return UPLOADER_STATE_NETWORK;
        }
        // Only a type starting with video/ counts as video; a null type is handled as a photo.
        boolean video = task.mimeType != null && task.mimeType.startsWith("video/");
        // The global Wi-Fi setting, or the video one for a video, makes any non-Wi-Fi network a
        // network wait. For example, a video on mobile with only mVideoWifiOnly set gets
        // UPLOADER_STATE_NETWORK, while a photo passes.
        if ((mWifiOnly || (video && mVideoWifiOnly))
                && network.getType() != ConnectivityManager.TYPE_WIFI) {
            return UPLOADER_STATE_NETWORK;
        }
        if (network.isRoaming() && !mOnRoaming) {
            return UPLOADER_STATE_ROAMING;
        }
        if (!mOnBattery) {
            // A null receiver returns the last sticky battery intent without subscribing.
            // EXTRA_PLUGGED is 0 on battery power, so an unplugged device, or a missing intent,
            // waits.
            Intent battery = mContext.registerReceiver(
                    null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            return battery != null && battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0
                    ? 0 : UPLOADER_STATE_BATTERY;
        }
        return 0;
    }

    /**
     * Uploads the session's queued tasks that may upload now, in queue order, until none is left,
     * the run pauses or is cancelled; the first task's reason to wait pauses it.
     */
    void performUploads(PicasaSyncManager.SyncSession session) {
        // Checked only between tasks, so a cancel set by PicasaSyncManager does not stop an upload
        // already under way.
        while (!session.isSyncCancelled()) {
            UploadTaskEntry task = getNextAllowedTask(session.account);
            if (task == null) {
                // When queued tasks exist but all must wait, this counts as an I/O error for the
                // sync and reports the oldest task's reason. With nothing queued, the run simply
                // ends.
                UploadTaskEntry waiting = getNextTask(session.account);
                if (waiting != null) {
                    session.result.stats.numIoExceptions++;
                    report(waiting, getPauseState(waiting), 0);
                }
                return;
            }
            // False means device state or credentials block every further task, so the run ends
            // instead of trying the next one.
            if (!upload(task, session)) {
                return;
            }
        }
    }

    /** Uploads one task; false when the run must pause. */
    private boolean upload(UploadTaskEntry task, PicasaSyncManager.SyncSession session) {
        UploaderApplication app = UploaderApplication.getInstance();
        app.initMasf();
        // Built once per task; each pass of the loop below reopens the stream but reuses this
        // item.
        UploadItem item = toUploadItem(task);
        boolean refreshed = false;
        // Loops again only after onRetry; every other outcome returns.
        while (true) {
            InputStream in = null;
            try {
                in = item == null ? null : mContext.getContentResolver()
                        .openInputStream(task.getContentUri());
            } catch (IOException e) {
                Log.w(TAG, "cannot open " + Utils.maskDebugInfo(task.contentUri), e);
            }
            if (in == null) {
                // Unmounted storage pauses the whole run, because the files may return later. With
                // storage present, the file is gone, and only this task ends, as missing.
                if (!PicasaFacade.isExternalStorageMounted()) {
                    session.result.stats.numIoExceptions++;
                    report(task, UPLOADER_STATE_MISSING_STORAGE, 0);
                    return false;
                }
                finish(task, STATE_MISSING_FILE);
                return true;
            }
            Attempt attempt = new Attempt(task);
            synchronized (this) {
                // A cancel that came after this task was picked has already moved the row to
                // records, so the task is skipped. Once mCurrent is set, later cancels go through
                // the attempt.
                if (getTask("_id=?", new String[] { String.valueOf(task.id) }) == null) {
                    Utils.closeSilently(in);
                    return true;  // cancelled meanwhile
                }
                mCurrent = attempt;
            }
            // Every attempt, a retry included, starts from byte 0, and the row is saved as
            // uploading for readers of the uploads URI.
            task.bytesUploaded = 0;
            setState(task, STATE_UPLOADING);
            report(task, UPLOADER_STATE_UPLOADING, 0);
            // The uploader answers through the attempt's callbacks; refreshed is true only on the
            // pass after onRetry.
            attempt.mUploader.upload(item, in, app.getSession(item.getDestination()), refreshed, attempt);
            // The upload thread waits here until a callback or cancelTask opens the condition.
            attempt.mDone.block();
            synchronized (this) {
                // Cleared under the lock, so onProgress and cancelTask stop treating this attempt
                // as live.
                mCurrent = null;
            }
            Utils.closeSilently(in);
            // Checked first, so a cancel wins even when a callback also set an outcome.
            if (attempt.mCancelled) {
                finish(task, STATE_CANCELLED);
                return true;
            } else if (attempt.mComplete) {
                mRetryPolicy.reset();
                finish(task, STATE_UPLOADED);
                return true;
            } else if (attempt.mRetry) {
                refreshed = true;  // a new token: once more from the start
            } else if (attempt.mFailure != null) {
                // Error code 4 pauses the run and leaves the task in the table as unauthorized, so
                // resetTasks queues it again for the next batch. Any other application error
                // records the task as failed.
                if (attempt.mFailure.getErrorCode() == 4) {
                    session.result.stats.numAuthExceptions++;
                    setState(task, STATE_UNAUTHORIZED);
                    report(task, UPLOADER_STATE_AUTH, 0);
                    return false;
                }
                // finish sends no report for failed tasks, so the failure is reported here with
                // the record's id.
                long recordId = finish(task, STATE_FAILED);
                report(task, UPLOADER_STATE_SERVER_ERROR, recordId);
                return true;
            } else {
                // No flag was set, which means onNetworkFailure ended the attempt.
                session.result.stats.numIoExceptions++;
                // Without connectivity, the task stays queued and the run pauses without spending
                // a retry.
                if (!PicasaFacade.hasNetworkConnectivity(mContext)) {
                    setState(task, STATE_QUEUED);
                    report(task, UPLOADER_STATE_NETWORK, 0);
                    return false;
                }
                // Once the policy gives up, the task is recorded as failed and the policy is reset
                // for the next task. Otherwise the task is queued again, the thread waits as the
                // policy says, and performUploads picks the oldest allowed task, which may be this
                // one.
                if (!mRetryPolicy.advance()) {
                    mRetryPolicy.reset();
                    long recordId = finish(task, STATE_FAILED);
                    report(task, UPLOADER_STATE_NETWORK, recordId);
                    return true;
                }
                setState(task, STATE_QUEUED);
                report(task, UPLOADER_STATE_NETWORK, 0);
                mRetryPolicy.waitForRetry();
                return true;
            }
        }
    }

    /** The program's upload item for the task: its album's URL and the multipart template. */
    private UploadItem toUploadItem(UploadTaskEntry task) {
        Uri uri = task.getContentUri();
        UploadFileInfo info = new UploadFileInfo(mContext);
        String name = getDisplayName(task);
        // A source that setSource rejects gives null, and callers treat that as an unreadable
        // file.
        if (!info.setSource(uri, task.mimeType)) {
            return null;
        }
        // An empty, null or "0" album id uploads to the default album; for example, "0" gives
        // POST_TO_ALBUM followed by "default".
        String albumId = TextUtils.isEmpty(task.albumId) || "0".equals(task.albumId)
                ? "default" : task.albumId;
        return info.createUpload(task.account, "lh2", PicasaRequest.POST_TO_ALBUM + albumId,
                CreateAlbumCallback.buildAlbumBody(name, task.caption, info.getMimeType()), name);
    }

    /** The task's name, or its file's when it has none. */
    private static String getDisplayName(UploadTaskEntry task) {
        // For example, a content URI ending in /media/42 with no display name gives 42.
        return TextUtils.isEmpty(task.displayName) ? task.getContentUri().getLastPathSegment()
                : task.displayName;
    }

    private void setState(UploadTaskEntry task, int state) {
        task.state = state;
        // Saves every column of the task, so a caller's bytesUploaded is stored along with the
        // state.
        UploadTaskEntry.SCHEMA.insertOrReplace(mDbHelper.getWritableDatabase(), task);
        mContext.getContentResolver().notifyChange(PicasaFacade.uploadsUri, null);
    }

    /** Moves the task to the records with its final state, and returns the record's id. */
    private long finish(UploadTaskEntry task, int state) {
        UploadedEntry record = new UploadedEntry();
        record.account = task.account;
        record.contentUri = task.contentUri;
        record.albumId = task.albumId;
        record.albumTitle = task.albumTitle;
        record.caption = task.caption;
        record.displayName = task.displayName;
        record.bytesTotal = task.bytesTotal;
        record.thumbnail = task.thumbnail;
        record.state = state;
        record.uploadedTime = System.currentTimeMillis();
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        // Delete and insert share one transaction, so a task is never both queued and recorded,
        // nor lost between the two.
        db.beginTransaction();
        try {
            db.delete(TASK_TABLE, "_id=?", new String[] { String.valueOf(task.id) });
            UploadedEntry.SCHEMA.insertOrReplace(db, record);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // Set after the move, so the report below carries the final state.
        task.state = state;
        mContext.getContentResolver().notifyChange(PicasaFacade.uploadsUri, null);
        mContext.getContentResolver().notifyChange(PicasaFacade.uploadRecordsUri, null);
        // The caller reports failed tasks with the error's uploader state. Any other end is
        // reported here as uploading, with the record id, and the final state goes in the state
        // extra.
        if (state != STATE_FAILED) {
            report(task, UPLOADER_STATE_UPLOADING, record.id);
        }
        return record.id;
    }

    /** Tells the task's progress receiver, if it has one, where the upload stands. */
    private void report(UploadTaskEntry task, int uploaderState, long uploadId) {
        if (task.componentName == null) {
            return;
        }
        // Sent only to the flattened component. The task id goes in the record id extra, and
        // uploadId holds the finished record's id, or 0 while the upload is in progress.
        mContext.sendBroadcast(new Intent("com.google.android.uploader.manual_upload_report")
                .setComponent(ComponentName.unflattenFromString(task.componentName))
                .putExtra("manual_upload_uploader_state", uploaderState)
                .putExtra("manual_upload_progress", task.getPercentageUploaded())
                .putExtra("manual_upload_display_name", getDisplayName(task))
                .putExtra("manual_upload_record_id", task.id)
                .putExtra("manual_upload_content_uri", task.getContentUri())
                .putExtra("manual_upload_state", task.state)
                .putExtra("manual_upload_upload_id", uploadId));
    }

    /** One try at uploading a task; the program's upload callbacks end it. */
    private final class Attempt extends UploadListener {
        final UploadTaskEntry mTask;
        /**
         * Each attempt has its own Uploader2, so cancel reaches only that attempt's transfer.
         */
        final Uploader2 mUploader = new Uploader2(mContext);
        /**
         * Opened by whichever callback or cancel comes first; a later open changes nothing.
         */
        final ConditionVariable mDone = new ConditionVariable();
        /**
         * These are set by callbacks and cancelTask, and read by the upload thread after block
         * returns.
         */
        volatile boolean mCancelled;
        volatile boolean mComplete;
        volatile boolean mRetry;
        volatile UploadException mFailure;

        Attempt(UploadTaskEntry task) {
            mTask = task;
        }

        @Override
        public void onUploadComplete() {
            mComplete = true;
            mDone.open();
        }

        @Override
        public void onProgress(long bytesUploaded) {
            // Drops progress from an attempt that was cancelled or has ended, so a late callback
            // cannot save over a finished task's row.
            synchronized (UploadsManager.this) {
                if (mCurrent != this) {
                    return;  // cancelled or ended
                }
                mTask.bytesUploaded = bytesUploaded;
                setState(mTask, STATE_UPLOADING);
            }
            report(mTask, UPLOADER_STATE_UPLOADING, 0);
        }

        @Override
        public void onApplicationFailure(UploadException ex) {
            mFailure = ex;
            mDone.open();
        }

        @Override
        public void onNetworkFailure(NetworkException ex) {
            // Sets no flag; upload reads the absence of every flag as a network failure.
            mDone.open();
        }

        @Override
        public void onRetry() {
            mRetry = true;
            mDone.open();
        }
    }
}
