/*
 * Implements the Picasa connector on top of MasfUploadConnector, which supplies the request
 * provider and the authorization provider. Uploads are built by PicasaRequest from the caption and
 * album id held in the upload's settings. getAlbums sends a request for the user's album feed and
 * createAlbum POSTs Atom metadata to the same URL; both attach a GoogleLogin auth header, resubmit
 * the same request with the header set again on retry, and parse the XML reply with
 * PicasaAlbumHandler into Album objects for the listener.
 */
package com.google.android.apps.uploader.picasa.network;

import android.content.Context;
import android.util.Xml;

import com.google.android.apps.uploader.common.UploadInfo;
import com.google.android.apps.uploader.common.network.ApplicationException;
import com.google.android.apps.uploader.common.network.MasfUploadConnector;
import com.cyterel.masf.InputStreamProvider;
import com.cyterel.masf.protocol.HttpRequest;
import com.cyterel.masf.protocol.HttpResponse;
import com.cyterel.masf.protocol.Response;
import com.cyterel.masf.services.resume.ResumableHttpRequest;
import com.google.android.apps.uploader.Album;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.xml.sax.SAXException;

public class MasfPicasaConnector extends MasfUploadConnector 
  implements PicasaConnector {
  
  public MasfPicasaConnector(Context context) {
    super(context);
  }
  
  public MasfPicasaConnector(MASFProvider provider) {
    super(provider);
  }

  @Override
  protected ResumableHttpRequest createUploadRequest(
      UploadInfo upload, InputStreamProvider in) {
    Map<String, String> settings = upload.getSettings();
    // These keys are the ones PicasaSettingsActivity.getSettings writes.
    String caption = settings.get("com.google.photos.android.uploader.PHOTO_CAPTION");
    String albumId = settings.get("com.google.photos.android.uploader.ALBUM_ID");
    PicasaRequest request = new PicasaRequest(
        upload.getName(), caption, albumId, upload.getMimeType());
    return request.newUploadRequest(
        getAuthorizationProvider().getAuthToken(),
        in);
  }
    
  /**
   * Called before each submit, so a retry carries the token the authorization provider holds at
   * that moment.
   */
  private void setAuthHeader(HttpRequest req) {
    req.setConnectionProperty(
        "Authorization", "GoogleLogin auth=" + 
        getAuthorizationProvider().getAuthToken());    
  }
  
  @Override
  public void getAlbums(final OnAlbumChangeListener listener) {
    // The reply to this URL is parsed as a whole feed, one Album per entry.
    final HttpRequest req = new HttpRequest(
        "https://picasaweb.google.com/data/feed/tiny/user/default/");
    setAuthHeader(req);
    req.setListener(new SimpleRetryingListener() {

      @Override
      public void execute(Response resp) throws ApplicationException {
        // Parse errors leave execute as ApplicationException.
        listener.albumsChanged(parseAlbumResponse(resp, true));        
      }

      @Override
      public void requestFailed(ApplicationException e) {
        listener.failed(e);        
      }

      // Retry reuses the same request object after replacing its auth header.
      @Override
      public void retry() {
        setAuthHeader(req);
        getMasfProvider().submitRequest(req);
      }
    });
    getMasfProvider().submitRequest(req);    
  }

  @Override
  public void createAlbum(final String title, String summary, 
      final OnAlbumChangeListener listener) {
    PicasaRequest request = new PicasaRequest(title, summary);
    final HttpRequest req = new HttpRequest(
        "https://picasaweb.google.com/data/feed/tiny/user/default/");
    req.setConnectionProperty("Content-Type", "application/atom+xml");
    setAuthHeader(req);
    req.setMethod("POST");
    // String.getBytes here uses the platform default charset.
    req.setPayload(request.getNewAlbumMetadata().getBytes());
    req.setListener(new SimpleRetryingListener() {
      @Override
      public void execute(Response resp) throws ApplicationException {
        // The reply to the POST is parsed from a single entry root rather than a feed, so the list
        // holds the created album.
        listener.albumsChanged(parseAlbumResponse(resp, false));
      }
      @Override
      public void requestFailed(ApplicationException e) {
        listener.failed(e);
      }
      @Override
      public void retry() {
        setAuthHeader(req);
        getMasfProvider().submitRequest(req);
      }
    });
    getMasfProvider().submitRequest(req);
  }
  
  private List<Album> parseAlbumResponse(
      Response resp, boolean entireFeed) throws ApplicationException {
    try {
      HttpResponse http = new HttpResponse(resp);
      final PicasaAlbumHandler albumHandler = 
          new PicasaAlbumHandler(entireFeed);
      // IO and SAX failures are both wrapped in ApplicationException with a null message, so
      // callers see one error type.
      Xml.parse(http.getDataInputStream(), Xml.findEncodingByName("UTF-8"),
          albumHandler.getContentHandler());
      return albumHandler.getAlbums();
    } catch (IOException e) {
      throw new ApplicationException(null, e);
    } catch (SAXException e) {
      throw new ApplicationException(null, e);
    }    
  }
}
