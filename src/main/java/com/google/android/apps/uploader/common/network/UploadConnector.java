/*
 * Contract for sending an upload's stream with an authorization provider attached. Progress,
 * completion, network or application failures and retry requests are reported through
 * UploadListener. cancelCurrentUploadRequest stops the request in flight, and the isSecondChance
 * flag marks an attempt that has already used its retry.
 */
package com.google.android.apps.uploader.common.network;

import com.google.android.apps.uploader.common.AuthorizationProvider;
import com.google.android.apps.uploader.common.UploadInfo;

import java.io.InputStream;

public interface UploadConnector {
  
  public interface UploadListener {
    public void progressUpdate(long bytesUploaded);
    
    public void uploadComplete();
    
    public void networkFailure(String requestId, NetworkException e);
    
    public void applicationFailure(ApplicationException e);
    
    public void retry();
  }
  
  public AuthorizationProvider getAuthorizationProvider();
  
  public void setAuthorizationProvider(AuthorizationProvider authProvider);
  
  public void makeUploadRequest(UploadInfo upload, InputStream inputStream, final UploadListener uploadListener, boolean isSecondChance);
  
  public void cancelCurrentUploadRequest();
  
}
