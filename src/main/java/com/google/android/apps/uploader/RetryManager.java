/*
 * Keeps a backoff step that grows from one minute to one hour, and lets a worker thread sleep for
 * the current step. block waits on a ConditionVariable that is opened either by a delayed wake-up
 * on the Handler or by retryNow, and closes it afterward. The step index starts unset.
 * incrementRetryInterval advances and clamps it, and resetRetryInterval clears it. The UI message
 * resource follows the same index.
 */
package com.google.android.apps.uploader;

import android.os.ConditionVariable;
import android.os.Handler;
import android.util.Log;

/**
 * The retry manager is responsible for calculating the backoff
 * as the remote server is not reachable or not responding to requests.
 */
public class RetryManager {
  /**
   * Milliseconds for steps 0 to 3; RETRY_INTERVAL_MESSAGES must keep the same length and order.
   */
  private static final long[] RETRY_INTERVAL = 
    new long[] {60000, 300000, 1800000, 3600000};
  
  private static final int[] RETRY_INTERVAL_MESSAGES =
    new int[] {
      R.string.retry_in_1min,
      R.string.retry_in_5min,
      R.string.retry_in_30min,
      R.string.retry_in_1hr
  };
  
  private static final int NO_RETRY_INTERVAL = -1;
  
  private ConditionVariable condition = new ConditionVariable(false);
  /**
   * Tied to the creating thread's looper, so block must run on a different thread or the wake-up
   * could never run.
   */
  private Handler delayedPost = new Handler();
 
  /** Negative one when no retry interval is set. */
  private int currentRetryInterval = NO_RETRY_INTERVAL;
  
  public void block() {
    // When no step is set, block returns at once without waiting.
    if (isRetryIntervalSet()) {
      Runnable wakeUp = new Runnable() {
        public void run() {
          condition.open();
        }  
      };
      delayedPost.postDelayed(wakeUp, getRetryInterval());
    
      condition.block();
      // A wake-up that has not run yet must not end a later wait early.
      delayedPost.removeCallbacks(wakeUp);
      // Closed again so the next block actually waits. If retryNow opens it while nobody is
      // waiting, the next block returns immediately.
      condition.close();
    }
  }
  
  public void retryNow() {
    resetRetryInterval();
    condition.open();
  }

  public long getRetryInterval() {
    long retryInterval;
    if (isRetryIntervalSet()) {
      retryInterval = RETRY_INTERVAL[currentRetryInterval];
    } else {
      Log.d("picasa", "Tried to block but no retry interval was set, ignoring.");
      retryInterval = 0;
    }
    
    return retryInterval;
  }
  
  public int getRetryIntervalResourceId() {
    int resId;
    if (isRetryIntervalSet()) {
      resId = RETRY_INTERVAL_MESSAGES[currentRetryInterval];
    } else {
      Log.d("picasa", "Retry Interval wasn't set. This shouldn't be happening.");
      resId = R.string.retry_in_1min;
    }
    return resId; 
  }
  
  public int getMaxRetryIntervalIndex() {
    return RETRY_INTERVAL.length - 1;
  }

  public void incrementRetryInterval() {
    // Example: from unset (-1), one call gives index 0 (60000 ms, one minute), and a fifth call
    // stays at index 3 (3600000 ms).
    currentRetryInterval++;
    
    if (currentRetryInterval >= RETRY_INTERVAL.length) {
      currentRetryInterval = (RETRY_INTERVAL.length - 1);
    }
  }
  
  public void resetRetryInterval() {
    currentRetryInterval = NO_RETRY_INTERVAL;
  }
  
  public boolean isRetryIntervalSet() {
    return (currentRetryInterval > NO_RETRY_INTERVAL 
        && (currentRetryInterval <= getMaxRetryIntervalIndex()));
  }
}
