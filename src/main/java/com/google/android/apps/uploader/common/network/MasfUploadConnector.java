/*
 * Abstract connector that sends an upload stream as a resumable request. makeUploadRequest wraps
 * the stream in an InputStreamProvider, has the subclass build the request in createUploadRequest,
 * tags it with the upload ticket and a window size, attaches a listener, and submits it through a
 * MASFProvider. The listener maps each outcome onto UploadListener calls and clears
 * currentUploadRequest, which cancelCurrentUploadRequest relies on. RetryingListener sorts status
 * codes into three cases: 200 and 201 succeed, 401, 403 and 405 allow one token refresh and retry,
 * and any other code fails.
 */
package com.google.android.apps.uploader.common.network;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.apps.uploader.R;
import com.google.android.apps.uploader.UploaderApplication;
import com.google.android.apps.uploader.common.AuthorizationProvider;
import com.google.android.apps.uploader.common.UploadInfo;
import com.cyterel.masf.InputStreamProvider;
import com.cyterel.masf.MobileServiceMux;
import com.cyterel.masf.protocol.Request;
import com.cyterel.masf.protocol.Response;
import com.cyterel.masf.services.resume.ResumableHttpRequest;
import com.cyterel.masf.services.resume.ResumableRequest;

import java.io.IOException;
import java.io.InputStream;

/**
 * Implements resumable uploads using MASF for a specific service. That should
 * be implemented in subclasses.
 */
public abstract class MasfUploadConnector implements UploadConnector {
  /**
   * Maximum window size for resumable upload requests.
   */
  private static final int                UPLOAD_WINDOW_SIZE = 3;

  protected Context                       context;
  private AuthorizationProvider           authProvider;
  /**
   * Defaults to the MobileServiceMux singleton; the second constructor lets a different provider
   * be supplied.
   */
  private MASFProvider                    masfProvider       = new DefaultMASFProvider();
  /**
   * The request in flight, or null once one of the listener callbacks below has ended it.
   */
  private ResumableHttpRequest            currentUploadRequest;

  public MasfUploadConnector(Context context) {
    // The failure paths below read strings from the context.
    this.context = context;
  }

  public MasfUploadConnector(MASFProvider masfProvider) {
    this.masfProvider = masfProvider;
    // No context is passed in this form, so the application instance supplies the strings for the
    // failure messages.
    this.context = UploaderApplication.getInstance();
  }

  @Override
  public AuthorizationProvider getAuthorizationProvider() {
    return authProvider;
  }

  @Override
  public void setAuthorizationProvider(AuthorizationProvider authProvider) {
    this.authProvider = authProvider;
  }

  protected MASFProvider getMasfProvider() {
    return masfProvider;
  }

  public static interface MASFProvider {
    public void submitRequest(Request request);

    public void submitResumableRequest(ResumableHttpRequest request);

    public void cancelResumableRequest(ResumableHttpRequest request);
  }

  /**
   * Forwards each call to the shared MobileServiceMux.
   */
  private static class DefaultMASFProvider implements MASFProvider {
    @Override
    public void submitRequest(Request request) {
      MobileServiceMux.getSingleton().submitRequest(request);
    }

    @Override
    public void submitResumableRequest(ResumableHttpRequest request) {
      MobileServiceMux.getSingleton().submitResumableRequest(request);
    }

    @Override
    public void cancelResumableRequest(ResumableHttpRequest request) {
      MobileServiceMux.getSingleton().cancelResumableRequest(request);
    }
  }

  /** Uploads the request */
  @Override
  public void makeUploadRequest(final UploadInfo upload, final InputStream contentStream,
      final UploadListener uploadListener, boolean isSecondChance) {
    // Create the upload request
    try {
      InputStreamProvider streamProvider = new InputStreamProvider() {
        @Override
        public int getStreamLength() {
          // Use the known total size, falling back to the stream's available bytes.
          int streamLength = (int) upload.getBytesTotal();
          // The long total is narrowed to int. A zero or negative value, such as an unknown size
          // of 0, falls back to available(), and if that throws, the original value is returned.
          if (streamLength <= 0) {
            try {
              streamLength = contentStream.available();
            } catch (IOException e) {
            }
          }
          return streamLength;
        }

        @Override
        public InputStream getInputStream() {
          return contentStream;
        }

        @Override
        public void dispose() {
          // Disposing the provider closes the caller's stream.
          try {
            contentStream.close();
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
      };
      currentUploadRequest = createUploadRequest(upload, streamProvider);
    } catch (IOException e) {
      // An IOException while building the request is reported as a non-authentication application
      // failure with the failed_no_file message, and nothing is submitted.
      uploadListener.applicationFailure(new ApplicationException(
          context.getString(R.string.failed_no_file, e), false, 1));
      return;
    }

    // Use the upload ticket as the request ID.
    currentUploadRequest.setRequestId(upload.getUploadTicket());
    Log.d("MediaUploader", "Uploading ticketID: " + currentUploadRequest.getRequestId());
    currentUploadRequest.setMaximumWindowSize(UPLOAD_WINDOW_SIZE);

    // Each terminal callback forwards to the UploadListener and then clears currentUploadRequest;
    // progress callbacks only forward the byte count.
    ResumableRetryingListener requestListener = new ResumableRetryingListener() {
      @Override
      protected void execute(Response response) {
        uploadListener.uploadComplete();
        currentUploadRequest = null;
      }

      @Override
      protected void requestFailed(ApplicationException e) {
        uploadListener.applicationFailure(e);
        currentUploadRequest = null;
      }

      @Override
      protected void retry() {
        uploadListener.retry();
        currentUploadRequest = null;
      }

      @Override
      public void requestCancelled(ResumableRequest request) {
        currentUploadRequest = null;
      }

      @Override
      public void requestProgress(ResumableRequest request, long bytes, long secondsRemaining) {
        uploadListener.progressUpdate(bytes);
      }

      @Override
      public void requestFailed(ResumableRequest request, Exception e) {
        // Transport failures go out as networkFailure with the ticket-based request ID, not as
        // application failures.
        uploadListener.networkFailure(request.getRequestId(), new NetworkException(e));
        currentUploadRequest = null;
      }
    };

    // A second-chance upload has already used its retry, so an authentication error now fails at
    // once instead of refreshing the token.
    if (isSecondChance) {
      requestListener.setHasRetried();
    }
    currentUploadRequest.setListener(requestListener);

    masfProvider.submitResumableRequest(currentUploadRequest);
  }

  @Override
  public void cancelCurrentUploadRequest() {
    Log.d("MediaUploader", "Canceling current upload request " + currentUploadRequest);
    // Does nothing when no request is active.
    if (currentUploadRequest != null) {
      masfProvider.cancelResumableRequest(currentUploadRequest);
    }
  }

  /**
   * Handles a completed response. On an authentication error it refreshes the
   * authentication token and retries once.
   */
  protected abstract class RetryingListener {
    /**
     * Allows one authentication retry per listener; it is cleared before the refresh, so a failed
     * refresh also uses it up.
     */
    private boolean canRetry = true;

    /** Don't allow request to retry if it hasRetried. */
    protected void setHasRetried() {
      canRetry = false;
    }

    /**
     * Example: a 401 with canRetry true and an authProvider set clears canRetry, refreshes the
     * token and calls retry if the new token is non-empty. A second 401 on the same listener, or
     * an empty token, ends in requestFailed with an authentication ApplicationException. On a
     * success code, an ApplicationException thrown by execute is also routed to requestFailed.
     */
    protected void processCompletedRequest(Response response) {
      if (isSuccessResponse(response.getStatusCode())) {
        try {
          execute(response);
        } catch (ApplicationException e) {
          requestFailed(e);
        }

      } else if (isAuthErrorResponse(response.getStatusCode())) {
        // Authorization failed. Get another token and try again.
        Log.d("MediaUploader", "Authentication failed");
        boolean retrying = false;
        if (canRetry && authProvider != null) {
          Log.d("MediaUploader", "Retrying");
          setHasRetried();
          authProvider.refreshAuthToken();
          if (!TextUtils.isEmpty(authProvider.getAuthToken())) {
            retrying = true;
            retry();
          } else {
            Log.d("MediaUploader", "Couldn't refresh authToken.");
          }
        } else {
          Log.d("MediaUploader", "Already tried once, giving up.");
        }

        // Couldn't refresh authToken do not retry.
        if (!retrying) {
          requestFailed(new ApplicationException(context.getString(R.string.failed_server_auth),
              true, 4));
        }

      } else {
        // Unexpected response status from the server.
        String errorMessage = context.getString(R.string.failed_bad_response, response
            .getStatusCode());
        // Any other status, such as 500, fails without a retry.
        requestFailed(new ApplicationException(errorMessage, false, 2));
      }
    }

    /** Called when the request was processed and no error was encountered. */
    protected abstract void execute(Response response) throws ApplicationException;

    /** Called when the request needs to be retried. */
    protected abstract void retry();

    /** Called if there's an error in the request. */
    protected abstract void requestFailed(ApplicationException e);
  }

  /**
   * Adapter for plain Request callbacks; a transport failure becomes an ApplicationException with
   * no message, built by the two-argument constructor.
   */
  protected abstract class SimpleRetryingListener extends RetryingListener implements
      Request.Listener {
    @Override
    public void requestCompleted(Request request, Response response) {
      processCompletedRequest(response);
    }

    @Override
    public void requestFailed(Request request, Exception e) {
      requestFailed(new ApplicationException(null, e));
    }
  }

  /**
   * Adapter for resumable callbacks; subclasses still supply progress, cancel and failure
   * handling.
   */
  protected abstract class ResumableRetryingListener extends RetryingListener implements
      ResumableRequest.Listener {
    @Override
    public void requestCompleted(ResumableRequest request, Response response) {
      processCompletedRequest(response);
    }
  }

  /**
   * Subclasses build the service-specific request; an IOException thrown here aborts the upload
   * before submission.
   */
  protected abstract ResumableHttpRequest createUploadRequest(UploadInfo upload,
      InputStreamProvider streamProvider) throws IOException;

  public static boolean isAuthErrorResponse(int statusCode) {
    return statusCode == 401 || statusCode == 403 || statusCode == 405;
  }

  public static boolean isSuccessResponse(int statusCode) {
    return statusCode == 200 || statusCode == 201;
  }

  public static boolean isNotFoundException(int statusCode) {
    return statusCode == 404;
  }
}
