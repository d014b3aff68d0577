package com.google.android.apps.uploader.network;

import com.cyterel.masf.ByteArrayInputStreamProvider;
import com.cyterel.masf.services.resume.ResumableHttpRequest;

import java.io.IOException;
import java.io.InputStream;

import unnamed.IoUtils;

/**
 * The first version's Picasa request: the photo is read into memory, so that a resumed upload
 * can send it again, and the reply's status is judged here.
 */
public class PicasaRequest extends com.google.android.apps.uploader.picasa.network.PicasaRequest {
  private final byte[] photo;

  public PicasaRequest(String title, String caption, String albumId, String mimeType,
      InputStream in) throws IOException {
    super(title, caption, albumId, mimeType);
    photo = IoUtils.readAllBytes(in, 8192);
  }

  public PicasaRequest(String albumTitle, String albumAccess) {
    super(albumTitle, albumAccess);
    photo = new byte[0];
  }

  /**
   * The upload, named by the ticket that lets it resume.
   */
  public ResumableHttpRequest newUploadRequest(String authToken, String resumeTicket) {
    ResumableHttpRequest request =
        newUploadRequest(authToken, new ByteArrayInputStreamProvider(photo));
    request.setRequestId(resumeTicket);
    return request;
  }

  public int getPayloadSize() {
    return photo.length;
  }

  public static boolean isSuccessResponse(int status) {
    return status == 200 || status == 201;
  }

  public static boolean isAuthErrorResponse(int status) {
    return status == 401 || status == 403;
  }

  public static boolean isNotFoundException(int status) {
    return status == 404;
  }
}
