package com.google.android.apps.uploader;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;

import com.android.gallery3d.common.Utils;
import com.google.android.picasasync.PicasaApi;
import com.google.android.picasasync.PicasaUploadHelper;
import com.google.android.picasasync.PicasaUploadService;
import com.google.android.picasasync.UserEntry;

import java.io.IOException;
import java.util.ArrayList;

/**
 * The util class helps to upload the picasa albums from system to Google
 * server.
 */
class PicasaUploadAsyncTask {
    /**
     * Required account feature passed to AccountManager.addAccount, so the add-account flow asks
     * for an account that has this feature.
     */
    private static final String TAG = "PicasaUploadAsyncTask";
    private static final String[] PICASA_FEATURES = { "service_lh2" };
    private static final String[] PROJECTION_DISPLAY_NAME = {
            MediaStore.MediaColumns.DISPLAY_NAME
    };
    private static final String ALBUM_TABLE_NAME =
            PicasaUploadDatabaseHelper.AlbumInfo.SCHEMA.getTableName();
    private static final String[] ALBUM_TABLE_PROJECTION =
            PicasaUploadDatabaseHelper.AlbumInfo.SCHEMA.getProjection();

    private final Context mContext;
    private final PicasaApi mApi;
    private final PicasaUploadDatabaseHelper mDbHelper;
    private final SharedPreferences mPreferences;
    private final Listener mListener;

    /**
     * Each field holds the newest task of its kind. Starting a new one cancels the old one and
     * replaces it here, and the list tasks compare themselves with this field before reporting, so
     * a superseded task's result is dropped.
     */
    private GetAccountListTask mGetAccountListTask;
    private GetCachedAlbumListTask mGetCachedAlbumListTask;
    private GetAlbumListFromServerTask mGetAlbumListFromServerTask;
    private CreateAlbumTask mCreateAlbumTask;
    /**
     * Account and token last passed to mApi. refreshAuthToken uses them to decide whether a cached
     * token must be invalidated first. GetAlbumListFromServerTask skips its upfront refresh when
     * the account matches.
     */
    private String mLastAccount;
    private String mLastAuthToken;

    /**
     * The event listener to monitor the events for uploading the picasa album.
     */
    public interface Listener {
        /**
         * The callback method is fired when the Picasa accounts list is ready.
         *
         * @param accounts The accounts.
         * @param lastAccount The last used account.
         */
        public void onAccountListReady(String[] accounts, String lastAccount);

        /**
         * Notification for the result of add account operation.
         *
         * @param skipped True if the operation is ignored by user, otherwise
         *            false.
         */
        public void onAddAccountResult(boolean skipped);

        /**
         * The callback method when an album is successfully created.
         *
         * @param account The album's account.
         * @param albumInfoList The album list.
         * @param albumName The created album name.
         * @param albumId The created album Id.
         */
        public void onAlbumCreated(String account,
                Cursor albumInfoList, String albumName, long albumId);

        /**
         * The callback method when album list is fetched successfully.
         *
         * @param account The album's account.
         * @param albumInfoList The album list..
         * @param cached Whether the list is from the cache.
         * @param lastAlbumId The album id loaded last time.
         */
        public void onAlbumListReady(String account, Cursor albumInfoList,
                boolean cached, long lastAlbumId);

        /**
         * The callback method when picasa files are submitted successfully.
         *
         * @param summary The summary of the uploading action.
         */
        public void onUploadRequestsSubmitted(UploadRequestsSummary summary);

        /**
         * The callback method when it encounters the errors.
         *
         * @param errorCode The error code.
         * @param account The account. It could be null for account list action.
         */
        public void onError(int errorCode, String account);
    }

    /**
     * Util class to submit uploading requests and save the upload data.
     */
    private class SubmitUploadsTask extends AsyncTask<Void, Void, UploadRequestsSummary> {
        private final String mAccount;
        private final PicasaUploadDatabaseHelper.AlbumInfo mAlbum;
        private final ArrayList<Uri> mContentUris;
        private final String mCaption;
        private final ComponentName mComponentName;

        SubmitUploadsTask(String account, PicasaUploadDatabaseHelper.AlbumInfo album,
                String caption, ArrayList<Uri> contentUris, ComponentName contentProviderName) {
            mAccount = Utils.checkNotNull(account);
            mAlbum = Utils.checkNotNull(album);
            mCaption = caption;
            mContentUris = Utils.checkNotNull(contentUris);
            mComponentName = contentProviderName;
        }

        @Override
        protected UploadRequestsSummary doInBackground(Void... params) {
            // Every URI whose MIME type does not start with "video/" is counted as a photo,
            // including URIs whose type is null.
            final int count = mContentUris.size();
            int videoCount = 0;
            final ContentResolver resolver = mContext.getContentResolver();
            final ArrayList<ContentValues> uploadRequests = new ArrayList<ContentValues>();

            // Save upload related info for future use.
            final String account = mAccount;
            final String albumId = String.valueOf(mAlbum.id);
            // String.valueOf turns a null title into the text "null" rather than passing null on.
            final String albumTitle = String.valueOf(mAlbum.title);
            final String caption = mCaption;
            final ComponentName componentName = mComponentName;

            // These keys are read back elsewhere. "album_id_<account>" becomes lastAlbumId in both
            // album list tasks, and "last_account" becomes the preselected account in
            // GetAccountListTask. They are written before any request is built, so they persist
            // even if starting the service fails.
            final String preferenceKey = "album_id_" + account;
            mPreferences.edit()
                    .putLong(preferenceKey, mAlbum.id)
                    .putString("last_account", account)
                    .apply();

            for (int i = 0; i < count; i++) {
                final Uri uri = mContentUris.get(i);
                final String displayName = getDisplayName(resolver, uri);
                final String type = resolver.getType(uri);
                // resolver.getType may return null; such a URI still gets a request, with a null
                // type.
                if (type != null && type.startsWith("video/")) {
                    ++videoCount;
                }
                // uploadRequests is filled in the same order as mContentUris. The API 15 path
                // relies on index i of both lists describing the same item.
                uploadRequests.add(PicasaUploadHelper.newUploadRequestBuilder(account, uri,
                        type, albumId, componentName)
                        .setCaption(caption)
                        .setAlbumTitle(albumTitle)
                        .setDisplayName(displayName == null ? "" : displayName)
                        .getRequest());
            }
            startUploadService(mContentUris, uploadRequests);

            // Example: 5 URIs of which 2 are video give photoCount 3, videoCount 2, and
            // requestCount 5.
            return new UploadRequestsSummary(mAccount, mAlbum, mContentUris,
                    count - videoCount, videoCount);
        }

        @Override
        protected void onPostExecute(UploadRequestsSummary result) {
            // Unlike the list tasks, there is no check against a newer task, and cancel() never
            // touches this task, so every submission reports back.
            mListener.onUploadRequestsSubmitted(result);
        }

        private void startUploadService(ArrayList<Uri> contentUris,
                ArrayList<ContentValues> uploadRequests) {
            // ClipData on an Intent exists from API 16. Older versions get one intent per URI so
            // each URI can carry its own read grant as the intent data.
            if (Build.VERSION.SDK_INT >= 16) {
                startUploadServiceApi16(contentUris, uploadRequests);
            } else {
                startUploadServiceApi15OrOlder(contentUris, uploadRequests);
            }
        }

        /**
         * Uploads files to server. The clipData field of the intent is only
         * available in API16 (JellyBean).
         */
        private void startUploadServiceApi15OrOlder(ArrayList<Uri> contentUris,
                ArrayList<ContentValues> uploadRequests) {
            // For API15 or older, use as a workaround for the fact that the
            // intent does not allow several data sets in one go. We create
            // separate intent for each URI.
            for (int i = 0, size = contentUris.size(); i < size; i++) {
                // Setting the URI as data lets FLAG_GRANT_READ_URI_PERMISSION cover it. One
                // request per intent keeps the data URI and the request in step.
                final Uri uri = contentUris.get(i);
                final ArrayList<ContentValues> singleUploadRequests = new ArrayList<ContentValues>();
                singleUploadRequests.add(uploadRequests.get(i));
                mContext.startService(new Intent(mContext,
                        PicasaUploadService.class)
                        .setAction("com.google.android.uploader.NEW_REQUESTS")
                        .setData(uri)
                        .putParcelableArrayListExtra("com.google.android.uploader.extra.REQUESTS",
                                singleUploadRequests)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
            }
        }

        /**
         * Uploads files to server. The clipData field of the intent is only
         * available in API16 (JellyBean).
         */
        @TargetApi(16)
        private void startUploadServiceApi16(ArrayList<Uri> contentUris,
                ArrayList<ContentValues> uploadRequests) {
            // For API16, use the new clipData field in order to transmit the
            // content URIs to the service.
            ClipData clip = ClipData.newRawUri(null, contentUris.get(0));
            // Starts at 1 because the first URI is already in the clip. On this path contentUris
            // must not be empty, since get(0) throws IndexOutOfBoundsException. The API 15 path
            // simply starts no service for an empty list.
            for (int i = 1, size = contentUris.size(); i < size; i++) {
                clip.addItem(new ClipData.Item(contentUris.get(i)));
            }
            Intent intent = new Intent(mContext, PicasaUploadService.class)
                    .setAction("com.google.android.uploader.NEW_REQUESTS")
                    .putParcelableArrayListExtra(
                            "com.google.android.uploader.extra.REQUESTS", uploadRequests)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The read grant from FLAG_GRANT_READ_URI_PERMISSION applies to every URI in the clip,
            // so one intent carries access to all of them.
            intent.setClipData(clip);
            mContext.startService(intent);
        }
    }

    /**
     * The summary class for the uploading action.
     */
    public static class UploadRequestsSummary {
        public final int photoCount;
        public final int videoCount;
        public final int requestCount;
        public final String account;
        public final ArrayList<Uri> contentUris;
        public final PicasaUploadDatabaseHelper.AlbumInfo album;

        UploadRequestsSummary(String account, PicasaUploadDatabaseHelper.AlbumInfo album,
                ArrayList<Uri> contentUris, int photoCount, int videoCount) {
            this.photoCount = photoCount;
            this.videoCount = videoCount;
            this.account = account;
            this.album = album;
            this.contentUris = contentUris;

            // Always the sum, i.e. the number of URIs submitted.
            requestCount = photoCount + videoCount;
        }
    }

    /**
     * Helper class to create a new album in picasa.
     */
    private class CreateAlbumTask extends AsyncTask<Void, Void, Cursor> {
        private final String mAccount;
        private final String mAlbumTitle;
        private final int mAccess;
        private long mAlbumId;

        CreateAlbumTask(String account, String albumTitle, int access) {
            mAccount = account;
            mAlbumTitle = albumTitle;
            mAccess = access;
        }

        @Override
        protected Cursor doInBackground(Void... params) {
            final ContentValues values = new ContentValues();
            int errorCode = PicasaApi.RESULT_ERROR;
            Cursor albums = null;
            // Try at most twice, refreshing the auth token after an auth error (2).
            for (int i = 0; i <= 1; i++) {
                // On success (0), values holds the new album's "_id", "title" and "num_photos",
                // which are read below.
                errorCode = mApi.createAlbum(mAccount, mAlbumTitle, mAccess, values);
                // If the second attempt also returns 2, the token is refreshed once more and the
                // loop ends. errorCode stays non-zero and no cursor is produced.
                if (errorCode == PicasaApi.RESULT_UNAUTHORIZED) {
                    try {
                        refreshAuthToken(mAccount);
                    } catch (Throwable t) {
                        Log.e(TAG, "couldn't refresh token to create account", t);
                        return null;
                    }
                } else {
                    break;
                }
            }
            if (errorCode == PicasaApi.RESULT_OK) {
                // insert or update to DB
                final PicasaUploadDatabaseHelper.AlbumInfo album = new PicasaUploadDatabaseHelper.AlbumInfo();
                // Kept in the task so onPostExecute can pass the server-assigned id to the
                // listener.
                album.id = mAlbumId = values.getAsLong("_id");
                album.account = mAccount;
                album.title = values.getAsString("title");
                album.photoCount = values.getAsInteger("num_photos");
                SQLiteDatabase db = mDbHelper.getWritableDatabase();
                db.beginTransaction();
                try {
                    // Insert and query run in one transaction, so the returned cursor lists the
                    // new album together with the account's other cached albums.
                    PicasaUploadDatabaseHelper.AlbumInfo.SCHEMA.insertOrReplace(db, album);
                    albums = db.query(ALBUM_TABLE_NAME, ALBUM_TABLE_PROJECTION,
                            "account=?", new String[] {
                                mAccount,
                            }, null, null, null);
                    db.setTransactionSuccessful();
                } catch (Throwable t) {
                    Log.w(TAG, "error inserting album info to db", t);
                    return null;
                } finally {
                    db.endTransaction();
                }
            }
            // Null for any non-zero result, which onPostExecute reports as error 4.
            return albums;
        }

        @Override
        protected void onPostExecute(Cursor result) {
            if (result != null) {
                mListener.onAlbumCreated(mAccount, result, mAlbumTitle, mAlbumId);
            } else {
                // Every failure, whether network, auth or database, is reported with the single
                // code 4.
                mListener.onError(4, mAccount);
            }
        }
    }

    /**
     * The helper class to get albums list from server.
     */
    private class GetAlbumListFromServerTask extends AsyncTask<String, Void, Cursor> {
        private String mAccount;
        private long mLastAlbumId;
        private int mErrorCode;

        @Override
        protected Cursor doInBackground(String... params) {
            Cursor albumInfoList = null;
            final String account = params[0];
            mAccount = account;
            final UserEntry user = getAccountEtagAsUserEntry(account);
            try {
                // The token is refreshed upfront only when switching accounts. A failure here is
                // reported as error 2, while a refresh failure during the retry below is reported
                // as 3.
                if (!account.equals(mLastAccount)) {
                    // Refresh auth token before trying to download anything.
                    refreshAuthToken(account);
                }
            } catch (Throwable t) {
                mErrorCode = 2;
                return null;
            }

            final ArrayList<PicasaUploadDatabaseHelper.AlbumInfo> accountAlbums =
                    new ArrayList<PicasaUploadDatabaseHelper.AlbumInfo>();
            final PicasaApi.EntryHandler entryHandler = new PicasaApi.EntryHandler() {
                @Override
                public void handleEntry(ContentValues entryValues) {
                    // Albums of type "Buzz" and "InstantUpload" are never offered as upload
                    // targets. "Default" is kept and flagged through isDefault.
                    final String albumType = entryValues.getAsString("album_type");
                    if ("Buzz".equals(albumType) ||
                            "InstantUpload".equals(albumType)) {
                        return;
                    }
                    final PicasaUploadDatabaseHelper.AlbumInfo album = new PicasaUploadDatabaseHelper.AlbumInfo();
                    album.id = entryValues.getAsLong("_id");
                    album.account = account;
                    album.title = entryValues.getAsString("title");
                    album.photoCount = entryValues.getAsInteger("num_photos");
                    album.isDefault = "Default".equals(albumType) ? 1 : 0;
                    accountAlbums.add(album);
                }
            };

            int errorCode = PicasaApi.RESULT_NOT_MODIFIED;
            final String etag = user.albumsEtag;
            // Try at most twice, refreshing the auth token after an auth error (2).
            for (int i = 0; i <= 1; i++) {
                // user carries the etag stored for this account from the previous fetch.
                errorCode = mApi.getAlbums(user, entryHandler);
                if (errorCode == PicasaApi.RESULT_UNAUTHORIZED) {
                    try {
                        refreshAuthToken(account);
                    } catch (Throwable t) {
                        mErrorCode = 3;
                        return null;
                    }
                } else {
                    break;
                }
            }

            // Result 1 leaves the table untouched, and with mErrorCode still 0 the listener gets
            // onAlbumListReady with a null cursor. Results 2 and 3 map to error 3. Any other
            // result, including 0, replaces the cached albums.
            switch (errorCode) {
                case PicasaApi.RESULT_NOT_MODIFIED:
                    break;
                case PicasaApi.RESULT_UNAUTHORIZED:
                case PicasaApi.RESULT_ERROR:
                    mErrorCode = 3;
                    break;
                default:
                    // Stored outside the transaction below, so the etag is kept even if replacing
                    // the album rows fails.
                    mDbHelper.setEtag(account, user.albumsEtag);
                    final SQLiteDatabase db = mDbHelper.getWritableDatabase();
                    db.beginTransaction();
                    try {
                        final String[] whereArgs = new String[] { account };
                        // Delete-then-insert inside one transaction drops albums no longer
                        // returned by the server, and readers never see a half-replaced list.
                        db.delete(ALBUM_TABLE_NAME, "account=?", whereArgs);
                        for (PicasaUploadDatabaseHelper.AlbumInfo album : accountAlbums) {
                            PicasaUploadDatabaseHelper.AlbumInfo.SCHEMA.insertOrReplace(db, album);
                        }
                        albumInfoList = db.query(ALBUM_TABLE_NAME, ALBUM_TABLE_PROJECTION,
                                "account=?", whereArgs, null, null, null);
                        db.setTransactionSuccessful();

                        final String preferenceKey = "album_id_" + mAccount;
                        // 0 when no upload to this account has been saved yet.
                        mLastAlbumId = mPreferences.getLong(preferenceKey, 0);
                    } catch (Throwable t) {
                        Log.w(TAG, "error inserting album info to db", t);
                        mErrorCode = 3;
                    } finally {
                        db.endTransaction();
                    }
                    break;
            }
            return albumInfoList;
        }

        @Override
        protected void onPostExecute(Cursor cursor) {
            // Held because the public methods reassign mGetAlbumListFromServerTask under the same
            // lock. Only the newest task reports.
            synchronized (PicasaUploadAsyncTask.this) {
                if (this == mGetAlbumListFromServerTask) {
                    if (mErrorCode == 0) {
                        mListener.onAlbumListReady(mAccount, cursor, false, mLastAlbumId);
                    } else {
                        mListener.onError(mErrorCode, mAccount);
                    }
                } else if (cursor != null) {
                    // A newer task reports instead; this one's albums are let go.
                    cursor.close();
                }
            }
        }
    }

    /**
     * The helper class to get album list from local cache.
     */
    private class GetCachedAlbumListTask extends AsyncTask<String, Void, Cursor> {
        private String mAccount;
        private long mLastAlbumId;
        private int mErrorCode;

        @Override
        protected Cursor doInBackground(String... params) {
            Cursor cached = null;
            mAccount = params[0];
            try {
                final SQLiteDatabase db = mDbHelper.getReadableDatabase();
                cached = db.query(ALBUM_TABLE_NAME, ALBUM_TABLE_PROJECTION,
                        "account=?", new String[] {
                            mAccount,
                        }, null, null, null);
                // An account with no cached rows is treated like a failure (error 5), the same as
                // a query exception.
                if (cached != null && cached.getCount() > 0) {
                    // load last albumId
                    final String key = "album_id_" + mAccount;
                    mLastAlbumId = mPreferences.getLong(key, 0);

                    // success if we have cursor and the count is not zero
                    return cached;
                }
            } catch (Throwable t) {
                Log.w(TAG, "get album list from DB", t);
            }
            if (cached != null) {
                cached.close();
            }
            mErrorCode = 5;
            return null;
        }

        @Override
        protected void onPostExecute(Cursor cursor) {
            synchronized (PicasaUploadAsyncTask.this) {
                // The lock only guards the comparison. The listener is called outside it.
                if (this != mGetCachedAlbumListTask) {
                    if (cursor != null) {
                        cursor.close();
                    }
                    return;
                }
            }
            if (mErrorCode == 0) {
                mListener.onAlbumListReady(mAccount, cursor, true, mLastAlbumId);
            } else {
                mListener.onError(mErrorCode, mAccount);
            }
        }
    }

    /**
     * The helper class to get account list.
     */
    private class GetAccountListTask extends AsyncTask<Void, Void, String[]> {
        private String mLastAccount;
        private int mErrorCode;

        @Override
        protected String[] doInBackground(Void... params) {
            // Yields an empty array when no "com.google" accounts exist. The listener is still
            // called, with an empty list.
            final Account[] accounts = AccountManager.get(mContext)
                    .getAccountsByType("com.google");
            final String[] accountNames = new String[accounts.length];
            for (int i = 0; i < accounts.length; ++i) {
                accountNames[i] = accounts[i].name;
            }
            // Written by SubmitUploadsTask; null until the first upload.
            mLastAccount = mPreferences.getString(
                    "last_account", null);
            return accountNames;
        }

        @Override
        protected void onPostExecute(String[] result) {
            synchronized (PicasaUploadAsyncTask.this) {
                if (this != mGetAccountListTask) {
                    return;
                }
            }
            if (mErrorCode == 0) {
                mListener.onAccountListReady(result, mLastAccount);
            } else {
                mListener.onError(mErrorCode, null);
            }
        }
    }

    /**
     * The method will register the common event listener
     *
     * @param context The UI context. It could be an activity or a service.
     * @param listener The event listener to trigger the album status changed
     *            event.
     * @param preferences The preferences for retrieving the persistent values
     *            of settings
     */
    public PicasaUploadAsyncTask(Context context, Listener listener, SharedPreferences preferences) {
        // Only the application context is kept, so the background tasks do not hold on to an
        // activity.
        mContext = context.getApplicationContext();
        mListener = Utils.checkNotNull(listener);
        mPreferences = Utils.checkNotNull(preferences);
        mDbHelper = new PicasaUploadDatabaseHelper(mContext);
        mApi = new PicasaApi(context.getContentResolver());
    }

    /**
     * Trigger the account list and its last selected item.
     */
    public synchronized void getAccountList() {
        if (mGetAccountListTask != null) {
            // cancel(true) may interrupt doInBackground. The replaced field also makes the old
            // task's onPostExecute, if it runs, ignore its result.
            mGetAccountListTask.cancel(true);
        }
        mGetAccountListTask = new GetAccountListTask();
        mGetAccountListTask.execute((Void) null);
    }

    /**
     * Add a new account to the system.
     */
    public synchronized void addAccount(Activity activity, final String description) {
        final Bundle addAccountOptions = new Bundle();
        // Lets the user skip setup. The outcome comes back as "setupSkipped" in the result bundle.
        addAccountOptions.putBoolean("allowSkip", true);
        AccountManager.get(activity).addAccount(
                "com.google", null, PICASA_FEATURES,
                addAccountOptions, activity,
                new AccountManagerCallback<Bundle>() {
                    @Override
                    public void run(AccountManagerFuture<Bundle> future) {
                        // A cancelled add-account flow is reported the same as a skipped one.
                        if (future.isCancelled()) {
                            mListener.onAddAccountResult(true);
                            return;
                        }
                        try {
                            final Bundle bundle = future.getResult();
                            final boolean skipped = bundle.getBoolean("setupSkipped");
                            mListener.onAddAccountResult(skipped);
                        } catch (Throwable t) {
                            Log.w(TAG, "fail to add acount", t);
                            // Any exception from getResult, such as an authenticator or I/O error,
                            // is reported as error 6 with no account.
                            mListener.onError(6, null);
                            return;
                        }
                    }
                }, null);
    }

    /**
     * Trigger the cached album list in user account.
     *
     * @param account The selected account.
     */
    public synchronized void getCachedAlbumList(String account) {
        Utils.checkNotNull(account);
        if (mGetCachedAlbumListTask != null) {
            mGetCachedAlbumListTask.cancel(true);
        }
        mGetCachedAlbumListTask = new GetCachedAlbumListTask();
        mGetCachedAlbumListTask.execute(account);
    }

    /**
     * Trigger the album list in user account. The network access is needed.
     *
     * @param account The selected account.
     */
    public synchronized void getAlbumListFromServer(String account) {
        Utils.checkNotNull(account);
        if (mGetAlbumListFromServerTask != null) {
            mGetAlbumListFromServerTask.cancel(true);
        }
        mGetAlbumListFromServerTask = new GetAlbumListFromServerTask();
        mGetAlbumListFromServerTask.execute(account);
    }

    /**
     * Create an album in picasa.
     *
     * @param account The account used to create album
     * @param albumTitle The album title.
     * @param access The access flag.
     */
    public void addAlbum(String account, String albumTitle, int access) {
        Utils.checkNotNull(account);
        if (mCreateAlbumTask != null) {
            mCreateAlbumTask.cancel(true);
        }
        mCreateAlbumTask = new CreateAlbumTask(account, albumTitle, access);
        mCreateAlbumTask.execute((Void) null);
    }

    /**
     * Submit the requests to Google service for uploading the photos.
     *
     * @param account The account used to do upload.
     * @param album The album used to contain the uploaded photos.
     * @param caption The photo caption.
     * @param contentUris The uri list. It supports photos and videos.
     * @param contentProviderName The component passed along with each upload request.
     */
    public void submitUploads(
            String account, PicasaUploadDatabaseHelper.AlbumInfo album, String caption,
            ArrayList<Uri> contentUris, ComponentName contentProviderName) {
        // The task is not stored, so cancel() cannot stop an upload submission once started.
        new SubmitUploadsTask(account, album, caption, contentUris,
                contentProviderName).execute((Void) null);
    }

    /**
     * Cancels the running account and album list tasks and the album creation task.
     */
    public synchronized void cancel() {
        if (mGetAccountListTask != null) {
            mGetAccountListTask.cancel(true);
        }
        if (mGetCachedAlbumListTask != null) {
            mGetCachedAlbumListTask.cancel(true);
        }
        if (mGetAlbumListFromServerTask != null) {
            mGetAlbumListFromServerTask.cancel(true);
        }
        if (mCreateAlbumTask != null) {
            mCreateAlbumTask.cancel(true);
        }
    }

    /**
     * albumsEtag is null when no etag has been stored for the account.
     */
    private UserEntry getAccountEtagAsUserEntry(String account) {
        UserEntry user = new UserEntry();
        user.account = account;
        user.albumsEtag = mDbHelper.getEtag(account);
        return user;
    }

    /**
     * Blocks on AccountManager, so it is only called from doInBackground. Callers catch Throwable
     * and turn a failure into an error code.
     */
    private void refreshAuthToken(String account) throws OperationCanceledException,
            IOException, AuthenticatorException {
        final AccountManager accountManager = AccountManager.get(mContext);
        // Only the token this object fetched for the same account is invalidated. A retry after an
        // auth error then gets a fresh token instead of the cached one.
        if (account.equals(mLastAccount) && mLastAuthToken != null) {
            // Purge auth token from cache.
            accountManager.invalidateAuthToken("com.google", mLastAuthToken);
        }
        mLastAccount = account;
        mLastAuthToken = accountManager.blockingGetAuthToken(new Account(mLastAccount,
                "com.google"), "lh2", true);
        mApi.setAuthToken(mLastAuthToken);
    }

    /**
     * Returns null when the query throws, returns no cursor, or has no rows. The cursor is closed
     * in every case.
     */
    private static String getDisplayName(ContentResolver resolver, Uri uri) {
        Cursor cursor = null;
        try {
            cursor = resolver.query(uri, PROJECTION_DISPLAY_NAME,
                    null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (Throwable t) {
            // The URI is masked before it is written to the log.
            Log.d(TAG, "no display name for " + Utils.maskDebugInfo(uri) + ": " + t);
        } finally {
            Utils.closeSilently(cursor);
        }
        return null;
    }
}
