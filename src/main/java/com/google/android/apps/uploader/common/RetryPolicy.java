package com.google.android.apps.uploader.common;

import android.os.ConditionVariable;
import android.util.Log;

import com.google.android.apps.uploader.R;

/**
 * Policy for retrying a failed upload. A thread calls {@link #block()} to wait
 * for the current retry interval (1, 2 or 5 minutes, stepped up with
 * {@link #incrementRetryInterval()}). After {@link #waitIndefinitely()} it
 * waits until another thread calls {@link #resetAndOpen()}.
 */
public class RetryPolicy
{
    private static final int MILLIS_IN_A_MINUTE = 1000 * 60;
    private static final long[] RETRY_INTERVALS = new long[] { 1 * MILLIS_IN_A_MINUTE,
        2 * MILLIS_IN_A_MINUTE,
        5 * MILLIS_IN_A_MINUTE };
    /**
     * One past the last preset index, so it never selects an interval; indexes 0 to length-1 do.
     */
    private static final int WAITING_INDEFINITELY = RETRY_INTERVALS.length;
    private static final int NO_RETRY_INTERVAL = -1;
    private static final int[] RETRY_INTERVAL_MESSAGES = new int[] { R.string.retry_in_1min,
        R.string.retry_in_2min,
        R.string.retry_in_5min };

    // -1 means not waiting at all
    private int interval;
    private ConditionVariable condition;

    public RetryPolicy()
    {
        condition = new ConditionVariable(true);
        interval = NO_RETRY_INTERVAL;
    }

    public void block()
    {
        // Closed before the interval is read, so that only resetAndOpen or the timeout ends the
        // wait, not an open state left over from before, and a resetAndOpen at any point does.
        condition.close();
        int level = interval;
        if (level == NO_RETRY_INTERVAL)
        {
            condition.open();
            return;
        }

        if (level == WAITING_INDEFINITELY)
        {
            condition.block();
        }
        else
        {
            condition.block(randomizeInterval(RETRY_INTERVALS[level]));
        }

        condition.open();
    }

    /**
     * Returns a randomized retry interval.
     * 
     * @param interval retry interval
     * @return a new retry interval between (0.8 * interval) and (1.2 * interval)
     */
    private long randomizeInterval(long interval)
    {
        // For 60000 ms, ret is in [0, 12000) and its sign is random, so the wait falls between
        // 48000 and 72000 ms.
        long ret = (long) ((Math.random() * interval) / 5.0);
        if (Math.random() < 0.5)
        {
            ret = -ret;
        }
        return interval + ret;
    }

    public void reset()
    {
        // Does not wake a thread already inside block(); resetAndOpen does.
        interval = NO_RETRY_INTERVAL;
    }

    public void resetAndOpen()
    {
        reset();
        condition.open();
    }

    /**
     * Increases the retry interval one notch. If we have used all of the preset
     * intervals, do nothing.
     * 
     * @return true if we have successfully shifted to a new interval, or false
     *         if the last preset interval is already in use
     */
    public boolean incrementRetryInterval()
    {
        // Stops at index 2 (five minutes); stepping past it would reach WAITING_INDEFINITELY,
        // which only waitIndefinitely() sets.
        if (interval < WAITING_INDEFINITELY - 1)
        {
            interval++;
            Log.d("MediaUploader",
                "Retry interval set to " + RETRY_INTERVALS[interval] / 1000 + " seconds");
            return true;
        }
        else
        {
            Log.d("MediaUploader", "Retry interval maxed out");
            return false;
        }
    }

    public void waitIndefinitely()
    {
        Log.d("MediaUploader", "Retry policy set to wait indefinitely");
        interval = WAITING_INDEFINITELY;
    }

    public int getRetryIntervalResourceId()
    {
        // Only preset intervals have messages; returns -1 both when not waiting and when waiting
        // indefinitely.
        if (NO_RETRY_INTERVAL < interval && interval < WAITING_INDEFINITELY)
        {
            return RETRY_INTERVAL_MESSAGES[interval];
        }

        return NO_RETRY_INTERVAL;
    }
}
