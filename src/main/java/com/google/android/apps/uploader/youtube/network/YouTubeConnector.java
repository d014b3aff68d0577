/*
 * Setting-map keys under which the video title, tags, description and public-access flag are read
 * for an upload.
 */
package com.google.android.apps.uploader.youtube.network;

import com.google.android.apps.uploader.common.network.UploadConnector;

public interface YouTubeConnector extends UploadConnector {

  String VIDEO_TITLE = "VIDEO_TITLE";
  String VIDEO_TAGS = "VIDEO_TAGS";
  String VIDEO_DESCRIPTION = "VIDEO_DESCRIPTION";
  String VIDEO_PUBLIC_ACCESS = "VIDEO_PUBLIC_ACCESS";
}
