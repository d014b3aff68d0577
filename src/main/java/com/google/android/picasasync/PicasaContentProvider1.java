/*
 * Serves upload tasks, upload records and uploader settings through a content provider whose URI
 * routes are registered in attachInfo under the authority the system supplies. Queries go through
 * queryInternal, which reads the upload tables from the database held by UploadsManager or builds
 * a one-row settings cursor from system settings with fallback defaults. Inserts add a manual
 * upload, deletes cancel tasks through UploadsManager or reset settings, and updates write
 * settings. Settings reads and writes hold the provider's lock, and a settings change triggers
 * task updates, a settings reload and a change notification.
 */
package com.google.android.picasasync;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.Settings;

import com.android.gallery3d.common.Entry;
import com.android.gallery3d.common.Utils;

import java.util.HashMap;
import java.util.Map;

/**
 * The provider for uploads.
 */
public class PicasaContentProvider1 extends ContentProvider {
    private static final String UPLOAD_TASK_TABLE =
            UploadTaskEntry.SCHEMA.getTableName();
    private static final String UPLOAD_RECORD_TABLE =
            UploadedEntry.SCHEMA.getTableName();
    /**
     * Codes returned by mUriMatcher for each registered path; a URI matching none yields NO_MATCH
     * and reaches the default branches, which throw IllegalArgumentException.
     */
    private static final int UPLOADS = 5;
    private static final int UPLOADS_ID = 6;
    private static final int UPLOAD_RECORDS = 7;
    private static final int UPLOAD_RECORDS_ID = 8;
    private static final int SETTINGS = 9;

    /**
     * Its keys are the only settings columns and keys accepted; each value is the string used when
     * the system setting is unset, and resetSettings writes these values back.
     */
    private static final HashMap<String, String> SETTING_DEFAULTS =
            new HashMap<String, String>();
    static {
        SETTING_DEFAULTS.put("sync_on_wifi_only", "1");
        SETTING_DEFAULTS.put("video_upload_wifi_only", "1");
        SETTING_DEFAULTS.put("sync_on_roaming", "0");
        SETTING_DEFAULTS.put("sync_on_battery", "1");
    }

    /**
     * Set in attachInfo; until then mUriMatcher has no routes, so every match returns NO_MATCH.
     */
    private String mAuthority;
    private final UriMatcher mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public void attachInfo(Context context, ProviderInfo info) {
        super.attachInfo(context, info);
        mAuthority = info.authority;
        // The "#" patterns match only a numeric segment, so "uploads/42" maps to UPLOADS_ID while
        // "uploads/abc" matches nothing.
        mUriMatcher.addURI(mAuthority, "uploads", UPLOADS);
        mUriMatcher.addURI(mAuthority, "upload_records", UPLOAD_RECORDS);
        mUriMatcher.addURI(mAuthority, "uploads/#", UPLOADS_ID);
        mUriMatcher.addURI(mAuthority, "upload_records/#", UPLOAD_RECORDS_ID);
        mUriMatcher.addURI(mAuthority, "settings", SETTINGS);
    }

    @Override
    public String getType(Uri uri) {
        // The settings route has no MIME type here, so getType throws for it even though query,
        // update and delete accept it.
        switch (mUriMatcher.match(uri)) {
            case UPLOADS:
                return "vnd.android.cursor.dir/vnd.google.android.picasasync.upload";
            case UPLOADS_ID:
                return "vnd.android.cursor.item/vnd.google.android.picasasync.upload";
            case UPLOAD_RECORDS:
                return "vnd.android.cursor.dir/vnd.google.android.picasasync.upload_record";
            case UPLOAD_RECORDS_ID:
                return "vnd.android.cursor.item/vnd.google.android.picasasync.upload_record";
            default:
                throw new IllegalArgumentException("Invalid URI: " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        Cursor cursor;
        // The metrics token is closed in the finally block so the timing span ends even when
        // queryInternal throws; getCount forces the cursor to report its size for the result-count
        // metric.
        int token = MetricsUtils.begin("QUERY " + Utils.maskDebugInfo(uri.toString()));
        try {
            cursor = queryInternal(uri, projection, selection, selectionArgs, sortOrder);
            MetricsUtils.incrementQueryResultCount(cursor.getCount());
        } finally {
            MetricsUtils.end(token);
        }
        return cursor;
    }

    private Cursor queryInternal(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        Cursor cursor;
        switch (mUriMatcher.match(uri)) {
            case UPLOADS:
                cursor = queryUploads(UPLOAD_TASK_TABLE, uri, projection, selection,
                        selectionArgs, sortOrder);
                break;
            case UPLOADS_ID:
                cursor = querySingleUpload(UPLOAD_TASK_TABLE, uri, projection);
                break;
            case UPLOAD_RECORDS:
                cursor = queryUploads(UPLOAD_RECORD_TABLE, uri, projection, selection,
                        selectionArgs, sortOrder);
                break;
            case UPLOAD_RECORDS_ID:
                cursor = querySingleUpload(UPLOAD_RECORD_TABLE, uri, projection);
                break;
            case SETTINGS:
                cursor = querySettings(uri, projection);
                break;
            default:
                throw new IllegalArgumentException("Invalid URI: " + uri);
        }
        return cursor;
    }

    /**
     * Synchronized together with the settings-writing block in updateSettings, so a read never
     * sees only part of a batch of setting changes.
     */
    private synchronized Cursor querySettings(Uri uri, String[] projection) {
        // A null projection selects every known setting, in the HashMap's key order rather than a
        // fixed one.
        if (projection == null) {
            // All settings.
            projection = SETTING_DEFAULTS.keySet().toArray(new String[SETTING_DEFAULTS.size()]);
        }
        PicasaMatrixCursor cursor = new PicasaMatrixCursor(projection);
        Object[] values = new Object[projection.length];
        ContentResolver resolver = getContext().getContentResolver();
        for (int i = 0, n = projection.length; i < n; i++) {
            String column = projection[i];
            if (!SETTING_DEFAULTS.containsKey(column)) {
                throw new IllegalArgumentException("unknown column: " + column);
            }
            // Each column is stored under a prefixed system key, e.g. "sync_on_roaming" becomes
            // "com.google.android.uploader.sync_on_roaming"; if that key is unset the row gets "0"
            // from the defaults.
            values[i] = Settings.System.getString(resolver, "com.google.android.uploader." + column);
            if (values[i] == null) {
                values[i] = SETTING_DEFAULTS.get(column);
            }
        }
        cursor.addRow(values);
        return cursor;
    }

    private Cursor queryUploads(String table, Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        // An optional "limit" query parameter becomes the SQL LIMIT, e.g. ".../uploads?limit=10"
        // returns at most ten rows; without it limit is null and all matching rows return.
        String limit = uri.getQueryParameter("limit");
        return UploadsManager.getInstance(getContext()).
                getUploadsDatabaseHelper().getReadableDatabase().query(table,
                        projection, selection, selectionArgs, null, null, sortOrder, limit);
    }

    /**
     * The id is the second path segment and is bound as a selection argument, e.g. "uploads/42"
     * runs "_id=?" with "42".
     */
    private Cursor querySingleUpload(String table, Uri uri, String[] projection) {
        return UploadsManager.getInstance(getContext()).
                getUploadsDatabaseHelper().getReadableDatabase().query(table,
                        projection, BaseColumns._ID + "=?",
                        new String[] { uri.getPathSegments().get(1) }, null, null, null);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri newUri;
        // Only the uploads directory URI accepts inserts; the returned URI is built by
        // PicasaFacade from its fixed authority, not from mAuthority.
        int token = MetricsUtils.begin("INSERT " + uri);
        try {
            switch (mUriMatcher.match(uri)) {
                case UPLOADS:
                    long id = UploadsManager.getInstance(getContext())
                            .addManualUpload(UploadTaskEntry.createNew(values));
                    newUri = PicasaFacade.getUploadUri(id);
                    break;
                default:
                    throw new IllegalArgumentException("unsupported uri:" + uri);
            }
        } finally {
            MetricsUtils.end(token);
        }
        return newUri;
    }

    /**
     * Deleting upload rows cancels the matching tasks through UploadsManager and returns how many
     * were cancelled; deleting settings restores defaults and returns 1 only if any stored value
     * changed.
     */
    @Override
    public int delete(Uri uri, String where, String[] selectionArgs) {
        int ret = 0;
        switch (mUriMatcher.match(uri)) {
            case UPLOADS:
                ret = cancelUploads(uri, where, selectionArgs);
                break;
            case UPLOADS_ID:
                ret = cancelSingleUpload(uri);
                break;
            case SETTINGS:
                ret = resetSettings() ? 1 : 0;
                break;
            default:
                throw new IllegalArgumentException("unsupported uri:" + uri);
        }
        return ret;
    }

    private int cancelUploads(Uri uri, String where, String[] selectionArgs) {
        // Only IDs are read, filtered by the caller's where clause; a "limit" parameter on the URI
        // also caps how many tasks are cancelled.
        Cursor cursor = queryUploads(UPLOAD_TASK_TABLE, uri, Entry.ID_PROJECTION, where,
                selectionArgs, null);
        int count = 0;
        try {
            while (cursor.moveToNext()) {
                long id = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
                UploadsManager.getInstance(getContext()).cancelTask(id);
                ++count;
            }
        } finally {
            cursor.close();
        }
        return count;
    }

    private int cancelSingleUpload(Uri uri) {
        // Checks the id exists first, so an unknown id returns 0 without calling cancelTask.
        Cursor cursor = querySingleUpload(UPLOAD_TASK_TABLE, uri, Entry.ID_PROJECTION);
        int count = 0;
        try {
            if (cursor.moveToNext()) {
                long id = Long.parseLong(uri.getPathSegments().get(1));
                UploadsManager.getInstance(getContext()).cancelTask(id);
                ++count;
            }
        } finally {
            cursor.close();
        }
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] selectionArgs) {
        switch (mUriMatcher.match(uri)) {
            case SETTINGS:
                return updateSettings(values) ? 1 : 0;
            default:
                throw new IllegalArgumentException("unsupported uri:" + uri);
        }
    }

    /**
     * Compares each requested value with the stored system value and writes only those that
     * differ, so the return value reports whether any setting actually changed.
     */
    private boolean updateSettings(ContentValues values) {
        Context context = getContext();
        ContentResolver resolver = context.getContentResolver();
        boolean changed = false;
        synchronized (this) {
            for (Map.Entry<String, Object> entry : values.valueSet()) {
                if (!SETTING_DEFAULTS.containsKey(entry.getKey())) {
                    throw new IllegalArgumentException("unknown setting: " + entry.getKey());
                }
                String systemKey = "com.google.android.uploader." + entry.getKey();
                String oldValue = Settings.System.getString(resolver, systemKey);
                // A null value is stored as null, which querySettings then reads back as the
                // default.
                String newValue = entry.getValue() == null ? null : entry.getValue().toString();
                if (!Utils.equals(oldValue, newValue)) {
                    Settings.System.putString(resolver, systemKey, newValue);
                    changed = true;
                }
            }
        }
        // The follow-up work runs outside the lock and only after a real change, so repeating the
        // same values triggers no task update, reload or notification.
        if (changed) {
            PicasaSyncManager.get(context).updateTasks(0);
            UploadsManager.getInstance(context).reloadSystemSettings();
            resolver.notifyChange(PicasaFacade.settingsUri, null);
        }

        return changed;
    }

    /**
     * Passes every default through updateSettings; a key that was unset counts as changed, since
     * null differs from its default string, so a first reset returns true.
     */
    private boolean resetSettings() {
        ContentValues values = new ContentValues();
        for (Map.Entry<String, String> entry : SETTING_DEFAULTS.entrySet()) {
            values.put(entry.getKey(), entry.getValue());
        }
        return updateSettings(values);
    }
}
