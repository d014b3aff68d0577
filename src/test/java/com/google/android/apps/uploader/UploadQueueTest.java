package com.google.android.apps.uploader;

import android.net.Uri;

import junit.framework.TestCase;

/**
 * Tests our UploadQueue operations.
 */
public class UploadQueueTest extends TestCase {

  private UploadQueue queue;

  // Sample items to stuff in the queue.
  private static final UploadEvent event1 = new UploadEvent("test1", "jpeg", Uri.parse("//test/1"));
  private static final UploadEvent event2 = new UploadEvent("test2", "jpeg", Uri.parse("//test/2"));
  private static final UploadEvent event3 = new UploadEvent("test3", "jpeg", Uri.parse("//test/3"));
  
  /**
   * Each test gets a fresh queue, but the events are static and keep state changes from earlier
   * tests. The assertions only compare identity and counts.
   */
  @Override
  protected void setUp() throws Exception {
    super.setUp();
    queue = new UploadQueue();    
  }

  public void testQueuesEvents() throws Exception {
    assertEquals(0, queue.getSize());
    // An empty, new queue counts as finished.
    assertTrue(queue.isFinished());
    queue.enqueue(event1);
    queue.enqueue(event2);
    queue.enqueue(event3);
    assertFalse(queue.isFinished());
    assertEquals(3, queue.getSize());
  }
  
  public void testDequeuesEvents() throws Exception {
    queue.enqueue(event1);
    queue.enqueue(event2);
    queue.enqueue(event3);
    
    // Uploaded event is first in FIFO queue, and hasn't called
    // uploadSuccessful(), so should still be set as current event.
    assertEquals(event1, queue.nextUploadEvent());
    assertEquals(1, queue.getUploadPosition());
    // Position stays 1 because a second call returns the same open event.
    assertEquals(event1, queue.nextUploadEvent());
    assertEquals(1, queue.getUploadPosition());
    
    queue.uploadSuccessful();
    
    // Next current event is second queued item. Keeping in mind that
    // uploadSuccessful() actually closes off current event rather than 
    // returning current event;
    assertEquals(event2, queue.nextUploadEvent());
    // Position counts events handed out, so the second event gives 2.
    assertEquals(2, queue.getUploadPosition());
  }
  
  public void testCompletesOnlyWhenAllEventsAreComitted() throws Exception {
    queue.enqueue(event1);
    queue.enqueue(event2);
    queue.enqueue(event3);
    queue.nextUploadEvent();
    queue.uploadSuccessful();
    queue.nextUploadEvent();
    queue.uploadSuccessful();
    // An event has popped up, but isn't complete!
    assertEquals(event3, queue.nextUploadEvent());
    // The list is empty now, but the current event is still open, so the queue is not finished.
    assertFalse(queue.isFinished());
    // Retrieved, but not called uploadSuccessful(). Not finished!
    assertEquals(event3, queue.nextUploadEvent());
    assertFalse(queue.isFinished());
    // Completed event, and now all other remaining events are satisfied.
    queue.uploadSuccessful();
    assertTrue(queue.isFinished());
  }
}
