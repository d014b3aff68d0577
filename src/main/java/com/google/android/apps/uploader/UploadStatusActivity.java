/*
 * Shows upload status and progress by binding to UploadService and registering itself as the
 * service's listener. On connecting it pulls the current status and progress once, and later
 * changes arrive through updateStatus and updateProgress. Both post to a Handler, so view changes
 * run on the thread that created the activity. A status update shows or hides the cancel, retry
 * and progress views by state, and an auth-failure message opens AccountProblemActivity and
 * finishes this activity instead. The two buttons reach the service only while a binder is held.
 */
package com.google.android.apps.uploader;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * An activity for showing the status/progress of any current uploads.
 *
 */
public class UploadStatusActivity extends Activity implements UploadService.ServiceListener {

  private TextView status;

  private UploadService serviceBinder;

  private ProgressBar progressBar;

  private Button retryNow;

  private Button cancelUpload;

  private Handler postUpdate = new Handler();

  private ServiceConnection uploadServiceConnection = new ServiceConnection() {

    @Override
    public void onServiceConnected(ComponentName className, IBinder binder) {
      Log.d("picasa", "Connected to upload service.");
      // The binder's service field may be null, in which case no listener is set and nothing is
      // read.
      serviceBinder = ((UploadBinder) binder).service;
      if (serviceBinder != null) {
        // The listener is set before the snapshot is taken, so a change after registration reaches
        // updateStatus as well.
        serviceBinder.setUpdateListener(UploadStatusActivity.this);

        //get current status
        updateStatus(getStatusMessage(),
            serviceBinder.getUploadStatus());

        //get progress update
        updateProgress(serviceBinder.getCurrentProgress());
      }
    }

    public void onServiceDisconnected(ComponentName className) {
      Log.d("picasa", "Disconnected upload service.");
      // The buttons and updateStatus check for null, so anything after a disconnect leaves the
      // service alone.
      serviceBinder = null;
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.upload_status_activity);
    status = (TextView) findViewById(R.id.upload_status);
    retryNow = (Button) findViewById(R.id.retry_now);
    cancelUpload = (Button) findViewById(R.id.cancel_upload);
    progressBar = (ProgressBar) findViewById(R.id.upload_percentage_bar);

    // Hidden until a status update with an active state shows them.
    progressBar.setVisibility(View.GONE);
    retryNow.setVisibility(View.GONE);
    retryNow.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        if (serviceBinder != null) {
          serviceBinder.retryNow();
        }
      }
    });
    cancelUpload.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        if (serviceBinder != null) {
          serviceBinder.cancelUpload();
        }
      }
    });

    Log.d("picasa", "Created UploadStatusActivity, binding to service.");
    Intent bind = new Intent(this, UploadService.class);
    // BIND_AUTO_CREATE creates the service if it is not running.
    bindService(bind, uploadServiceConnection, Context.BIND_AUTO_CREATE);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    Log.d("picasa", "Destroying UploadStatusActivity.");
    // unbindService throws IllegalArgumentException when the connection is not bound; it is logged
    // rather than allowed to crash teardown.
    try {
      if (serviceBinder != null) {
        serviceBinder.removeUpdateListener();
      }
      unbindService(uploadServiceConnection);
    } catch (IllegalArgumentException e) {
      Log.d("picasa", "Failed to detatch from UploadService!", e);
    }
  }

  private void showStatusUpdate(String statusString, UploadServiceState state) {
    Log.d("picasa", "Showing status: " + statusString + " state: " + state);
    // On an auth failure the view changes below are skipped and this activity finishes.
    if (isAuthException(statusString)) {
      startActivity(new Intent(this, AccountProblemActivity.class));
      finish();
    } else {
      // set properties based on state
      if (state != UploadServiceState.UPLOADING_N_OF_M
          && state != UploadServiceState.RETRYING_IN_XX) {
        cancelUpload.setVisibility(View.GONE);
      } else {
        cancelUpload.setVisibility(View.VISIBLE);
      }
      if (state == UploadServiceState.RETRYING_IN_XX) {
        retryNow.setVisibility(View.VISIBLE);
      } else {
        retryNow.setVisibility(View.GONE);
      }
      if (state != UploadServiceState.UPLOADING_N_OF_M
          && state != UploadServiceState.RETRYING_IN_XX) {
        progressBar.setVisibility(View.GONE);
      } else {
        progressBar.setVisibility(View.VISIBLE);
      }

      // set status message
      status.setText(statusString);
    }
  }

  private void showProgressUpdate(int percent) {
    progressBar.setProgress(percent);
  }

  // ServiceListener
  public void updateStatus(final String status, final UploadServiceState state) {
    // The Handler was created with the activity, so the view changes run on the activity's thread
    // whatever thread calls this.
    postUpdate.post(new Runnable() {
      public void run() {
        showStatusUpdate(status, state);
        // Refreshes the bar after each status change too, reading the service's current progress.
        if (serviceBinder != null) {
          updateProgress(serviceBinder.getCurrentProgress());
        }
      }
    });
  }

  // ServiceListener
  public void updateProgress(final int percent) {
    postUpdate.post(new Runnable() {
      public void run() {
        showProgressUpdate(percent);
      }
    });
  }

  /**
   * Gets the current status message, and if for some reason we don't have one,
   * get the last one from the intent.
   */
  private String getStatusMessage() {
    String msg = this.serviceBinder.getDetailedStatusMessage();

    // Falls back to the "exception_string" extra of the starting intent.
    if (msg == null) {
      Intent intent = getIntent();
      msg = intent.getExtras().getString("exception_string");
    }
    return msg;
  }

  /**
   * Returns true if the passed in status string represents an auth
   * problem.
   */
  private boolean isAuthException(String statusString) {
    // Null is not an auth failure.
    return statusString != null &&
        statusString.equals(getString(R.string.upload_failed_auth));
  }
}
