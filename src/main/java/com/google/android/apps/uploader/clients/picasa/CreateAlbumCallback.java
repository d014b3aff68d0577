/*
 * Receives the result of creating an album and passes it to NewAlbumActivity through its handler.
 * Each outcome is posted as one of the activity's runnables instead of touching views here. It
 * also provides buildAlbumBody, the static builder for multipart upload text that
 * PicasaSettingsActivity uses.
 */
package com.google.android.apps.uploader.clients.picasa;

import android.util.Log;

import com.google.android.apps.uploader.UploadException;

import java.util.List;

/**
 * Receive callback with album creation response.
 */
public class CreateAlbumCallback implements AlbumCallback {
    private NewAlbumActivity activity;

    public CreateAlbumCallback() {
    }

    CreateAlbumCallback(NewAlbumActivity activity) {
        this.activity = activity;
    }
    /**
     * Builds a multipart body with an Atom entry for the photo's title and summary. The %=_..._=%
     * and %=_..._=& placeholder tokens stay in the returned string exactly as written. The "]]>"
     * sequence is removed from both values so it cannot end the CDATA sections early: a file name
     * "a]]>b.jpg" becomes "ab.jpg". A null caption gives an empty summary.
     */
    public static String buildAlbumBody(String fileName, String caption, String mimeType) {
        String metadata = "<entry xmlns='http://www.w3.org/2005/Atom'>" +
                "<title><![CDATA[@@@TITLE@@@]]></title>"  +
                "<summary><![CDATA[@@@SUMMARY@@@]]></summary>" +
                "<category scheme=\"http://schemas.google.com/g/2005#kind\" " +
                "term=\"http://schemas.google.com/photos/2007#photo\"/></entry>";
        StringBuffer headers = new StringBuffer();
        headers.append("Authorization:GoogleLogin auth=%=_auth_token_=%").append("\r\n");
        headers.append("MIME-version: 1.0").append("\r\n");
        headers.append("\r\n");
        headers.append("%=_boundary_line_=&").append("\r\n");
        headers.append("Content-Type: application/atom+xml").append("\r\n");
        headers.append("\r\n");
        headers.append(metadata.replace("@@@TITLE@@@", fileName.replaceAll("\\]\\]>", ""))
                .replace("@@@SUMMARY@@@", caption == null ? "" : caption.replaceAll("\\]\\]>", "")))
                .append("\r\n");
        headers.append("%=_boundary_line_=&").append("\r\n");
        headers.append("Content-Type: ").append(mimeType).append("\r\n");
        headers.append("Content-Transfer-Encoding: binary").append("\r\n");
        headers.append("\r\n");
        headers.append("%=_binary_=&").append("\r\n");
        headers.append("%=_boundary_line_=&");
        return headers.toString();
    }

    @Override
    public final void onFailure(UploadException error) {
        // Retryable errors are treated as auth failures, which close the dialog. Other errors post
        // a runnable that keeps the dialog open so the user can try again.
        Log.d("MediaUploader", "Couldn't create album.", error);
        if (error.isRetryable()) {
            activity.handler.post(activity.authFailedRunnable);
        } else {
            activity.handler.post(activity.creatingFailedRunnable);
        }
    }

    @Override
    public final void onSuccess(List albumInfo) {
        // Only the first parsed entry is kept. An empty or null list counts as a failed creation.
        Log.d("MediaUploader", "Got create album response: " + albumInfo);
        if (albumInfo != null && albumInfo.size() > 0) {
            activity.createdAlbum = (AccountInfo) albumInfo.get(0);
            activity.handler.post(activity.successRunnable);
        } else {
            activity.handler.post(activity.creatingFailedRunnable);
        }
    }
}
