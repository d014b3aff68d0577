/*
 * Talks to Picasa Web Albums through MobileServiceMux. Album reads and album creation go out as
 * plain HttpRequests and photo uploads as resumable requests, each with a "GoogleLogin auth="
 * header built from the stored token. Replies reach listeners that share one status dispatch in
 * RetryingListener. On an auth error it fetches and stores a fresh token through AUTH_PROVIDER;
 * album requests then re-head and resubmit themselves, while uploads hand the retry back to the
 * caller. The Context constructor initialises the mux, and destroy deinitialises it.
 */
package com.google.android.apps.uploader.network;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import com.google.android.apps.uploader.Album;
import com.google.android.apps.uploader.UploadEvent;
import com.google.android.apps.uploader.auth.DeviceAuthorizationProvider;
import com.cyterel.masf.MobileServiceMux;
import com.cyterel.masf.protocol.HttpRequest;
import com.cyterel.masf.protocol.HttpResponse;
import com.cyterel.masf.protocol.Request;
import com.cyterel.masf.protocol.Response;
import com.cyterel.masf.services.resume.ResumableHttpRequest;
import com.cyterel.masf.services.resume.ResumableRequest;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.http.auth.AuthenticationException;
import org.xml.sax.SAXException;

import unnamed.AppEnvironment;
import unnamed.BaseConfig;

/**
 * Handles Picasa Web Album network requests using Google's Mobile Apps
 * Services Framework.
 * 
 */
public class MASFPicasaConnector implements PicasaConnector {

  private static final String DISTRIBUTION = "cupcake";
  private static final String PLATFORMID = "Android";
  private static final String APP_VERSION = "1.0.0";
  private static final String APP_NAME = "picasa_android";
  private static final String MASF_PROXY_URL = "https://www.google.com/m/appreq";

  /**
   * Static, so the two-argument constructor replaces the token source for every instance,
   * including ones built earlier.
   */
  private static AuthTokenProvider AUTH_PROVIDER = new DefaultAuthTokenProvider();

  /**
   * Non-null from submission until a terminal callback clears it; progress callbacks leave it set.
   */
  private ResumableHttpRequest currentUploadRequest = null;
  private MASFProvider masfProvider;
  private String authToken;
  private Context ctx;

  /**
   * Installs the app environment in BaseConfig and initialises the MobileServiceMux singleton with
   * the proxy URL and client identity. DefaultMASFProvider submits through that singleton.
   */
  public MASFPicasaConnector(Context ctx) {
    masfProvider = new DefaultMASFProvider();
    this.ctx = ctx;
    Log.d("picasa", "Initializing MASF.");
    BaseConfig.setInstance(new AppEnvironment(ctx));
    MobileServiceMux.initialize(MASF_PROXY_URL, APP_NAME, APP_VERSION,
        PLATFORMID, DISTRIBUTION);
  }

  /**
   * Leaves ctx null and does not initialise the mux, so a token refresh passes a null Context to
   * the given AuthTokenProvider.
   */
  public MASFPicasaConnector(MASFProvider masfProvider,
      AuthTokenProvider authTokenProvider) {
    this.masfProvider = masfProvider;
    AUTH_PROVIDER = authTokenProvider;
  }

  @Override
  public void destroy() {
    Log.d("picasa", "DeInitializing MASF.");
    MobileServiceMux.deInitialize();
  }

  @Override
  public String getAuthToken() {
    return authToken;
  }

  @Override
  public void setAuthToken(String newAuthToken) {
    this.authToken = newAuthToken;
  }

  /**
   * The token is read when this runs, which is why retry paths call it again after setAuthToken. A
   * null token yields "auth=null".
   */
  private void setAuthHeader(HttpRequest req) {
    req.setConnectionProperty("Authorization", "GoogleLogin auth="
        + getAuthToken());
  }

  @Override
  public void getAlbums(final OnAlbumChangeListener listener) {
    final HttpRequest req = new HttpRequest(
        "https://picasaweb.google.com/data/feed/tiny/user/default/");
    setAuthHeader(req);    
    // req is final and shared with retry, which re-heads and resubmits the same request object.
    SimpleRetryingListener retryingListener = new SimpleRetryingListener() {
      @Override
      protected void execute(Response resp) throws Exception {
        listener.albumsChanged(parseAlbumResponse(resp, true));
      }

      @Override
      protected void requestFailed(Exception ex) {
        listener.failed(ex);
      }

      @Override
      protected void retry() {
        setAuthHeader(req);
        masfProvider.submitRequest(req);
      }
    };
    
    req.setListener(retryingListener);
    masfProvider.submitRequest(req);
  }

  @Override
  public void createAlbum(final String albumTitle, final String privacySetting,
      final OnAlbumChangeListener listener) {
    // The reply is a single Atom entry, so it is parsed with entireFeed false and the listener
    // gets a list with only the created album.
    final PicasaRequest picasaRequest = new PicasaRequest(albumTitle,
        privacySetting);

    final HttpRequest req = new HttpRequest(
        "https://picasaweb.google.com/data/feed/tiny/user/default/");
    req.setConnectionProperty("Content-Type", "application/atom+xml");
    setAuthHeader(req);
    req.setMethod("POST");

    req.setPayload(picasaRequest.getNewAlbumMetadata().getBytes());
    req.setListener(new SimpleRetryingListener() {
      @Override
      protected void execute(Response resp) throws Exception {
        listener.albumsChanged(parseAlbumResponse(resp, false));
      }

      @Override
      protected void requestFailed(Exception e) {
        listener.failed(e);
      }

      @Override
      protected void retry() {
        setAuthHeader(req);
        masfProvider.submitRequest(req);
      }
    });
    masfProvider.submitRequest(req);
  }

  private List<Album> parseAlbumResponse(Response resp, boolean entireFeed)
      throws SAXException, IOException {
    // The body is parsed as UTF-8 XML. A SAXException or IOException thrown here propagates out of
    // execute, and processCompletedRequest reports it through requestFailed.
    HttpResponse http = new HttpResponse(resp);
    PicasaAlbumHandler albumHandler = new PicasaAlbumHandler(entireFeed);

    Xml.parse(http.getDataInputStream(), Xml.findEncodingByName("UTF-8"),
        albumHandler.getContentHandler());
    return albumHandler.getAlbums();
  }

  @Override
  public int uploadPhoto(UploadEvent photo, final InputStream in,
      final UploadListener listener) {
    // If building the request throws IOException, the listener gets an applicationFailure and -1
    // is returned instead of a payload size.
    PicasaRequest picasaRequest;
    try {
      picasaRequest = new PicasaRequest(photo.name, photo.photoCaption,
          photo.albumId, photo.mimeType, in);
    } catch (IOException e) {
      listener.applicationFailure(new ApplicationException(e));
      return -1;
    }

    currentUploadRequest = picasaRequest.newUploadRequest(getAuthToken(),
        photo.getResumeTicket());
    Log.d("picasa",
        "Uploading ticketID: " + currentUploadRequest.getRequestId());
    currentUploadRequest
        .setListener(new ResumableRetryingListener() {
          @Override
          protected void execute(Response resp) throws Exception {
            currentUploadRequest = null;
            listener.uploadComplete("success");
          }

          @Override
          protected void requestFailed(Exception ex) {
            currentUploadRequest = null;
            listener.applicationFailure(ex);
          }

          // The fresh token is already stored, so a new uploadPhoto call will build its request
          // with it.
          @Override
          protected void retry() {
            currentUploadRequest = null;
            listener.retry();
          }

          // Cancellation only clears the field; the upload listener gets no callback.
          @Override
          public void requestCancelled(
              ResumableRequest req) {
            currentUploadRequest = null;
          }

          @Override
          public void requestProgress(
              ResumableRequest req,
              long bytesSent,
              long total) {
            // Only bytesSent is forwarded and total is dropped.
            listener.progressUpdate(bytesSent);
          }

          // Transport failures reach networkFailure with the request id as the ticket, while
          // status-code failures go through applicationFailure.
          @Override
          public void requestFailed(ResumableRequest req,
              Exception e) {
            currentUploadRequest = null;
            listener.networkFailure(req.getRequestId(), e);
          }
        });
    masfProvider.submitResumableRequest(currentUploadRequest);
    return picasaRequest.getPayloadSize();
  }

  @Override
  public void cancelCurrentUpload() {
    // Does nothing when no upload is pending.
    if (currentUploadRequest != null) {
      masfProvider.cancelResumableRequest(currentUploadRequest);
    }
  }

  /**
   * Sends completion through the shared status dispatch and transport failures straight to the
   * abstract requestFailed.
   */
  private abstract class SimpleRetryingListener extends RetryingListener
      implements Request.Listener {
    @Override
    public void requestCompleted(Request req,
        Response resp) {
      processCompletedRequest(resp);
    }

    @Override
    public void requestFailed(Request req,
        Exception ex) {
      requestFailed(ex);
    }

  }

  /**
   * Adapts only completion, so each upload listener supplies its own progress, cancel and failure
   * callbacks.
   */
  private abstract class ResumableRetryingListener extends RetryingListener
      implements ResumableRequest.Listener {

    @Override
    public void requestCompleted(ResumableRequest req,
        Response resp) {
      processCompletedRequest(resp);
    }
  }

  /**
   * Shared status dispatch. Success runs execute, and an auth error refreshes the token and
   * resubmits at most once per listener, because retryFlag is never reset; a refused refresh
   * fails. Not-found and every other status become failures.
   */
  private abstract class RetryingListener {
    private boolean retryFlag = true;

    protected abstract void execute(Response resp) throws Exception;

    protected abstract void retry();

    protected abstract void requestFailed(Exception ex);

    protected void processCompletedRequest(Response resp) {
      // Checks run in order: success, then auth error, then not found. For example, a 503 that
      // matches none of them becomes ApplicationException("503").
      if (PicasaRequest.isSuccessResponse(resp.getStatusCode())) {
        try {
          execute(resp);
        } catch (Exception e) {
          requestFailed(e);
        }
      } else if (PicasaRequest.isAuthErrorResponse(resp.getStatusCode())) {
        Log.d("picasa", "Authentication Error.");
        if (retryFlag) {
          Log.d("picasa", "Refreshing...");
          retryFlag = false;
          // Runs synchronously on the thread delivering the response; the default provider can
          // block on user prompts.
          String fresh = AUTH_PROVIDER.getFreshAuthToken(ctx, getAuthToken());
          Log.d("picasa", "Got auth token: " + (fresh != null));
          if (fresh != null) {
            Log.d("picasa", "Retrying...");
            // Stored on the connector, so later requests from it also carry the fresh token.
            setAuthToken(fresh);
            retry();

          } else {
            requestFailed(new AuthenticationException("Auth error: "
                + resp.getStatusCode()));
          }
        } else {
          Log.d("picasa", "Already tried once, giving up.");
          requestFailed(new AuthenticationException("Auth error: "
              + resp.getStatusCode()));
        }
      } else if (PicasaRequest.isNotFoundException(resp.getStatusCode())) {
        requestFailed(new NotFoundException());
      } else {
        requestFailed(new ApplicationException(Integer.toString(resp
            .getStatusCode())));
      }
    }
  }

  private static class DefaultMASFProvider implements MASFProvider {
    @Override
    public void submitRequest(Request req) {
      MobileServiceMux.getSingleton().submitRequest(req);
    }

    @Override
    public void submitResumableRequest(
        ResumableHttpRequest req) {
      MobileServiceMux.getSingleton().submitResumableRequest(req);
    }

    @Override
    public void cancelResumableRequest(
        ResumableHttpRequest req) {
      MobileServiceMux.getSingleton().cancelResumableRequest(req);
    }
  }

  /**
   * Submission seam; the two-argument constructor accepts another implementation so requests need
   * not reach the mux.
   */
  public interface MASFProvider {
    public void submitRequest(Request req);

    public void submitResumableRequest(ResumableHttpRequest req);

    public void cancelResumableRequest(ResumableHttpRequest req);
  }

  /**
   * Returns a replacement for the rejected token, or null, which makes the request fail with an
   * AuthenticationException.
   */
  public interface AuthTokenProvider {
    public String getFreshAuthToken(Context ctx, String oldAuthToken);
  }

  private static class DefaultAuthTokenProvider implements AuthTokenProvider {
    @Override
    public String getFreshAuthToken(Context ctx, String oldAuthToken) {
      Log.d("picasa", "Getting fresh token.");
      return DeviceAuthorizationProvider.getFreshAuthToken(ctx, oldAuthToken);
    }
  }
}
