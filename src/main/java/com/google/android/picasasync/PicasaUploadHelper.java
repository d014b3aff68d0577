/*
 * Collects one upload request into a ContentValues under the keys that UploadTaskEntry.createNew
 * reads back. The static factory fills the required fields, and the builder's setters add optional
 * ones, each returning the builder for chaining.
 */
package com.google.android.picasasync;

import android.content.ComponentName;
import android.content.ContentValues;
import android.net.Uri;

/**
 * Builds upload requests: the values that UploadTaskEntry.createNew reads.
 */
public class PicasaUploadHelper {
    public static RequestBuilder newUploadRequestBuilder(String account, Uri contentUri,
            String mimeType, String albumId, ComponentName progressReceiver) {
        RequestBuilder builder = new RequestBuilder();
        builder.mValues.put("account", account);
        builder.mValues.put("content_uri", contentUri.toString());
        builder.mValues.put("mime_type", mimeType);
        builder.mValues.put("album_id", albumId);
        // A null receiver is stored as null, so the queued task has none and UploadsManager.report
        // sends it no broadcasts.
        builder.mValues.put("component_name",
                progressReceiver == null ? null : progressReceiver.flattenToString());
        return builder;
    }

    public static class RequestBuilder {
        private final ContentValues mValues = new ContentValues();

        public RequestBuilder setCaption(String caption) {
            mValues.put("caption", caption);
            return this;
        }

        public RequestBuilder setAlbumTitle(String albumTitle) {
            mValues.put("album_title", albumTitle);
            return this;
        }

        public RequestBuilder setDisplayName(String displayName) {
            mValues.put("display_name", displayName);
            return this;
        }

        /**
         * Returns the builder's own map, so later setter calls still change what the caller holds.
         */
        public ContentValues getRequest() {
            return mValues;
        }
    }
}
