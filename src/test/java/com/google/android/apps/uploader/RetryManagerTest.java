/*
 * Exercises the retry manager's backoff state: whether an interval is set, which message resource
 * each increment selects, and how a blocked waiter is released. The waiting test runs block on its
 * own thread. Robolectric advances the main looper's clock, so scheduled work runs without real
 * delay.
 */
package com.google.android.apps.uploader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Tests for the retry manager.
 */
@RunWith(RobolectricTestRunner.class)
public class RetryManagerTest {
  
  /**
   * JUnit builds a new test instance for each test method, so every test starts with a fresh,
   * unincremented manager.
   */
  RetryManager retry = new RetryManager();

  @Test
  public void testSetsAndUnsetsRetryInterval() throws Exception {
    // A fresh manager starts with no interval set; one increment sets the first one.
    assertFalse(retry.isRetryIntervalSet());
    retry.incrementRetryInterval();
    assertTrue(retry.isRetryIntervalSet());
    retry.resetRetryInterval();
    assertFalse(retry.isRetryIntervalSet());
  }
  
  /**
   * Six increments cap at the last index, so the message stays at one hour after that.
   */
  @Test
  public void testMaxesOutRetryInterval() throws Exception {
    retry.incrementRetryInterval();
    assertEquals(R.string.retry_in_1min, retry.getRetryIntervalResourceId());
    retry.incrementRetryInterval();
    assertEquals(R.string.retry_in_5min, retry.getRetryIntervalResourceId());
    retry.incrementRetryInterval();
    retry.incrementRetryInterval();
    retry.incrementRetryInterval();
    retry.incrementRetryInterval();
    assertEquals(R.string.retry_in_1hr, retry.getRetryIntervalResourceId());
    retry.incrementRetryInterval();
    assertEquals(R.string.retry_in_1hr, retry.getRetryIntervalResourceId());
  }

  @Test
  public void aWaitEndedEarlyLeavesNoWakeUpForTheNextWait() throws Exception {
    retry.incrementRetryInterval();
    Thread first = waiting();
    retry.retryNow();
    first.join();
    // Advancing 30 seconds after the first wait has ended runs any main-looper task left scheduled
    // from it before the second wait begins.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
    retry.incrementRetryInterval();
    Thread second = waiting();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
    // The second waiter must outlast those 30 simulated seconds plus a half-second real join. The
    // final untimed join expects it to end after 30 more.
    second.join(500);
    assertTrue(second.isAlive());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
    second.join();
  }

  private Thread waiting() throws InterruptedException {
    Thread thread = new Thread(retry::block);
    thread.start();
    // Polling until WAITING ensures block has actually parked before the caller releases it or
    // advances the clock. Otherwise a release could land before the wait starts.
    while (thread.getState() != Thread.State.WAITING) {
      Thread.sleep(10);
    }
    return thread;
  }
}
