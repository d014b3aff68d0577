/*
 * Shared constants: the settings-map keys for an upload, the authorization header name and prefix,
 * and the URL-encoding charset.
 */
package com.google.android.apps.uploader.panoramio.network;

public interface PanoramioConnector {

    String AUTH_HEADER_KEY = "Authorization";
    String AUTH_HEADER_VALUE = "GoogleLogin auth=";
    String USER_EMAIL = "PanoramioUserEmail";
    String AUTH_TOKEN = "PanoramioAuthToken";
    String ENCODING = "utf-8";
    String PHOTO_TITLE = "PHOTO_TITLE";
    String PHOTO_POSITION = "PHOTO_POSITION";
}
