package com.google.android.picasasync;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.os.ConditionVariable;
import android.util.Log;

import com.google.android.apps.uploader.RequestForwarder;
import com.google.android.apps.uploader.UploadException;
import com.google.android.apps.uploader.UploaderApplication;
import com.google.android.apps.uploader.clients.picasa.AccountInfo;
import com.google.android.apps.uploader.clients.picasa.AlbumCallback;
import com.google.android.apps.uploader.clients.picasa.PicasaClient;

import java.io.IOException;
import java.util.List;

import unnamed.AbstractBlockSource;
import unnamed.HttpRequest2;
import unnamed.IoUtils;
import unnamed.RecordReader;
import unnamed.ResponseCallback;
import unnamed.StoredBlock;

/**
 * Blocking calls to the album feed, through the program's multiplexer: the album list, kept
 * unchanged while its etag holds, and album creation. Each returns RESULT_OK, RESULT_NOT_MODIFIED,
 * RESULT_UNAUTHORIZED or RESULT_ERROR.
 */
public class PicasaApi {
    public static final int RESULT_OK = 0;
    public static final int RESULT_NOT_MODIFIED = 1;
    public static final int RESULT_UNAUTHORIZED = 2;
    public static final int RESULT_ERROR = 3;

    private static final String TAG = "PicasaApi";
    private static final String ALBUM_FEED_URL =
            "https://picasaweb.google.com/data/feed/tiny/user/default/";

    private volatile String mAuthToken;

    /** Hears of each album in the feed: "_id", "title", "num_photos" and "album_type". */
    public interface EntryHandler {
        void handleEntry(ContentValues entryValues);
    }

    public PicasaApi(ContentResolver resolver) {
    }

    public void setAuthToken(String authToken) {
        mAuthToken = authToken;
    }

    /**
     * Lists the user's albums, asking the server to answer "not modified" while user.albumsEtag
     * still holds; a new list sets user.albumsEtag.
     */
    public int getAlbums(UserEntry user, EntryHandler handler) {
        HttpRequest2 request = new HttpRequest2(ALBUM_FEED_URL);
        PicasaClient.addAuthHeader(request, mAuthToken);
        if (user.albumsEtag != null) {
            request.put("If-None-Match", user.albumsEtag);
        }
        BlockingReply reply = new BlockingReply();
        request.setMeta(reply);
        if (!reply.send(request)) {
            return RESULT_ERROR;
        }
        switch (reply.mBlock.getVersion()) {
            case 200:
                break;
            case 304:
                return RESULT_NOT_MODIFIED;
            case 401:
            case 403:
                return RESULT_UNAUTHORIZED;
            default:
                return RESULT_ERROR;
        }
        try {
            RecordReader header = new RecordReader(reply.mBlock);
            String[] keys = header.getKeys();
            for (int i = 0; keys != null && i < keys.length; i++) {
                if ("ETag".equalsIgnoreCase(keys[i])) {
                    user.albumsEtag = header.getValues()[i];
                }
            }
            for (Object album : PicasaClient.parseFeed(user.account, reply.mBlock, true)) {
                handler.handleEntry(toValues((AccountInfo) album));
            }
            return RESULT_OK;
        } catch (Exception e) {
            Log.w(TAG, "album feed unreadable", e);
            return RESULT_ERROR;
        }
    }

    /**
     * Creates an album, public for access 1 and private otherwise, through the program's
     * PicasaClient, signed in by the program's lh2 session; values gets the new album's "_id",
     * "title" and "num_photos".
     */
    public int createAlbum(String account, String title, int access, final ContentValues values) {
        final int[] result = { RESULT_ERROR };
        final ConditionVariable done = new ConditionVariable();
        UploaderApplication.getInstance().initMasf();
        new PicasaClient(UploaderApplication.getInstance()).createAlbum(account,
                UploaderApplication.getInstance().getSession("lh2"),
                title, access == 1 ? "public" : "private", new AlbumCallback() {
                    @Override
                    public void onSuccess(List albums) {
                        if (albums != null && !albums.isEmpty()) {
                            values.putAll(toValues((AccountInfo) albums.get(0)));
                            result[0] = RESULT_OK;
                        }
                        done.open();
                    }

                    @Override
                    public void onFailure(UploadException error) {
                        // Only a failed token refresh is retryable.
                        result[0] = error.isRetryable() ? RESULT_UNAUTHORIZED : RESULT_ERROR;
                        done.open();
                    }
                });
        done.block();
        return result[0];
    }

    private static ContentValues toValues(AccountInfo album) {
        ContentValues values = album.toContentValues();
        values.put("num_photos", album.getPhotoCount());
        values.put("album_type", album.getAlbumType());
        return values;
    }

    /**
     * Hands the request to the multiplexer and waits for its end. The reply is stored as it
     * arrives, since the block is only readable then.
     */
    private static final class BlockingReply implements ResponseCallback {
        private final ConditionVariable mDone = new ConditionVariable();
        volatile StoredBlock mBlock;

        /** False when no reply came. */
        boolean send(HttpRequest2 request) {
            UploaderApplication.getInstance().initMasf();
            new RequestForwarder().addRequest(request);
            mDone.block();
            return mBlock != null;
        }

        @Override
        public void onResult(AbstractBlockSource result) {
            try {
                mBlock = new StoredBlock(result.getVersion(),
                        IoUtils.readAllBytes(result.openStream(), 4096));
            } catch (IOException e) {
                Log.w(TAG, "album feed reply unreadable", e);
            }
            mDone.open();
        }

        @Override
        public void onError(Exception e) {
            Log.w(TAG, "album feed request failed", e);
            mDone.open();
        }

        @Override
        public void onFinish() {
            mDone.open();
        }

        @Override
        public void onProgress(long done, long total) {
        }
    }
}
