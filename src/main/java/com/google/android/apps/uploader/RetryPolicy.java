package com.google.android.apps.uploader;

import android.os.ConditionVariable;
import android.util.Log;

/**
 * Backoff levels of 1, 2 and 5 minutes. Level -1 means no wait, and RETRY_LEVEL_COUNT means wait
 * until cancel() is called.
 */
public final class RetryPolicy {
  private static final long[] RETRY_INTERVALS_MS =
      { 60 * 1000, 2 * 60 * 1000, 5 * 60 * 1000 };
  private static final int RETRY_LEVEL_COUNT = RETRY_INTERVALS_MS.length;
  /**
   * Must stay index-aligned with RETRY_INTERVALS_MS.
   */
  private static final int[] RETRY_MESSAGE_IDS = {
      R.string.retry_in_1min, R.string.retry_in_2min, R.string.retry_in_5min
  };

  private ConditionVariable retryCondition = new ConditionVariable(true);
  private int retryLevel = -1;

  public final void waitForRetry() {
    // If a retry level has been set, wait until the retry interval has passed,
    // or until cancel is called. Closed before the level is read, so that a cancel at any point
    // opens it again and block() does not wait. It is reopened afterwards so a later cancel() or
    // wait starts from an open condition.
    retryCondition.close();
    int level = retryLevel;
    if (level != -1) {
      if (level == RETRY_LEVEL_COUNT) {
        retryCondition.block();
      } else {
        // At level 1 (120000 ms), the wait falls between 96000 and 144000 ms.
        long baseTimeout = RETRY_INTERVALS_MS[level];
        // Blocks for between 80% and 120% of the retry interval.
        long variance = (long) (Math.random() * baseTimeout / 5);
        // Randomly adds or subtracts the variance from the retry interval.
        if (Math.random() < 0.5) {
          variance = -variance;
        }
        retryCondition.block(baseTimeout + variance);
      }
    }
    retryCondition.open();
  }

  public final void reset() {
    retryLevel = -1;
  }

  public final void cancel() {
    retryLevel = -1;
    retryCondition.open();
  }

  public final boolean advance() {
    // At the last level (5 minutes), returns false without advancing, and the caller treats that
    // as fatal.
    if (retryLevel < RETRY_LEVEL_COUNT - 1) {
      retryLevel++;
      Log.d("MediaUploader", "Retry interval set to "
          + RETRY_INTERVALS_MS[retryLevel] / 1000 + " seconds");
      return true;
    }

    Log.d("MediaUploader", "Retry interval maxed out");
    return false;
  }

  public final void useIndefiniteWait() {
    Log.d("MediaUploader", "Retry policy set to wait indefinitely");
    retryLevel = RETRY_LEVEL_COUNT;
  }

  public final int getRetryMessageId() {
    return retryLevel < 0 || retryLevel >= RETRY_LEVEL_COUNT ? -1 : RETRY_MESSAGE_IDS[retryLevel];
  }
}
