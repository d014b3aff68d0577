package com.cyterel.masf;

import com.cyterel.common.lang.GoogleThread;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * An event queue that holds generic {@link Object object} events for batch
 * processing to a listener. It delivers events on a worker thread.
 */
public class BatchEventQueue
{
    public static final int PRIORITY_LOW = 0;

    public static final int PRIORITY_NORMAL = 1;

    public static final int PRIORITY_HIGH = 2;

    public static final long DEFAULT_SOFT_DELAY = 10L;

    public static final long DEFAULT_HARD_DELAY = 100L;

    /**
     * Delay in milliseconds after each NORMAL post; a later NORMAL post pushes the flush out by
     * this much again.
     */
    protected long softDelay = DEFAULT_SOFT_DELAY;

    /**
     * Upper bound in milliseconds, counted from the first NORMAL post of a batch, on how long a
     * steady stream of posts can put off a flush.
     */
    protected long hardDelay = DEFAULT_HARD_DELAY;

    /**
     * Absolute time in milliseconds. Every NORMAL post moves it forward.
     */
    protected long softDeadline = 0L;

    /**
     * Absolute time in milliseconds. It is set only when no flush is pending, so later posts in
     * the same batch never move it.
     */
    protected long hardDeadline = 0L;

    protected Timer timer;

    /**
     * Non-null while a flush is scheduled. postEvent reads it to decide whether to reset the hard
     * deadline.
     */
    protected FlushTask flushTask;

    /**
     * Guards the queue, both flags, the deadlines and flushTask. The worker thread waits on it.
     */
    protected Object mutex = new Object();

    protected Vector eventQueue = new Vector();

    /**
     * Set by flushEvents and cleared by the worker when it takes the batch.
     */
    protected boolean shouldProcess = false;

    protected boolean shouldStop = false;

    Listener listener;

    /**
     * Constructs a new event queue for the specified listener. A
     * background thread will be started that delivers events to the
     * listener.
     *
     * @param timer A Timer object that must not be cancelled by the
     *              caller during the lifetime of this event queue.
     * @param l The listener that will process events on a thread of its own.
     */
    public BatchEventQueue(Timer timer, Listener l)
    {
        this(timer, l, DEFAULT_SOFT_DELAY, DEFAULT_HARD_DELAY);
    }

    /**
     * Constructs a new event queue for the specified listener. A
     * background thread will be started that delivers events to the
     * listener.
     *
     * @param timer A Timer object that must not be cancelled by the
     *              caller during the lifetime of this event queue.
     * @param l The listener that will process events on a thread of its own.
     * @param softDelayMs The duration of the short wait (normally the
     * "regular" delay between events).
     * @param hardDelayMs The duration of the long wait.  There will
     * be a long wait triggered if there are not soft delays for a long
     * periods of time for frequently occurring events.
     */
    public BatchEventQueue(Timer timer, Listener l,
                           long softDelayMs, long hardDelayMs)
    {
        this.timer = timer;
        listener = l;
        softDelay = softDelayMs;
        hardDelay = hardDelayMs;

        start();
    }

    /** Listener interface to be implemented by consumers of this queue. */
    public interface Listener
    {
        public void processEvents(Object[] events);
    }

    /**
     * Worker loop: waits for a flush or a stop, then takes the whole queue as one batch.
     */
    private void start() {
        Thread theThread = new GoogleThread("BatchEventQueue",
                                            new Runnable() {
                                                public void run() {
                                                    while (true) {
                                                        Object[] events = null;

                                                        //grab something to process
                                                        synchronized (mutex) {
                                                            // Interrupts are swallowed. The loop only leaves the
                                                            // wait when one of the flags is set.
                                                            while (!shouldProcess && !shouldStop) {
                                                                try {
                                                                    mutex.wait();
                                                                } catch (InterruptedException e) {
                                                                }
                                                            }

                                                            // Stop wins over a pending flush, so events still
                                                            // queued are never delivered.
                                                            if (shouldStop) {
                                                                break;
                                                            }

                                                            if (shouldProcess) {
                                                                shouldProcess = false;
                                                                // A flush with nothing queued still wakes the
                                                                // worker, which then hands the listener a
                                                                // zero-length array.
                                                                events = new Object[eventQueue.size()];
                                                                eventQueue.copyInto(events);
                                                                eventQueue.removeAllElements();
                                                            } else {
                                                                continue;
                                                            }
                                                        }

                                                        // The listener runs outside the lock, so posts made
                                                        // during processing do not block. A listener
                                                        // exception is printed and the loop keeps going.
                                                        try {
                                                            listener.processEvents(events);
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                }
                                            });
        theThread.start();
    }

    protected class FlushTask extends TimerTask {
        public void run() { timerFired(this); }
    }

    /**
     * Runs on the timer thread. It flushes at whichever deadline comes first. Example: soft 10,
     * hard 100, posts every 5 ms from t=0. The soft deadline keeps moving, so each firing
     * reschedules, until t=100 when the hard deadline forces the flush. It holds the mutex, as
     * the posting threads do, and a task that was cancelled or replaced meanwhile does nothing.
     */
    private void timerFired(FlushTask fired) {
        synchronized (mutex) {
            if (fired != flushTask) {
                return;
            }
            long timeLeft;
            long now = System.currentTimeMillis();
            // Determine the deadline that will happen first.
            if(softDeadline < hardDeadline) {
                timeLeft = softDeadline - now;
            } else {
                timeLeft = hardDeadline - now;
            }
            // Flush, or schedule again, if not yet time to flush
            if(0 >= timeLeft) {
                flushTask = null;
                flushEvents();
            } else {
                // A TimerTask cannot be scheduled twice, so rescheduling always needs a new task.
                flushTask = new FlushTask();
                timer.schedule(flushTask, timeLeft);
            }
        }
    }

    private boolean validatePriorityParam(int priority) {
        switch (priority) {
            case PRIORITY_LOW:
            case PRIORITY_NORMAL:
            case PRIORITY_HIGH: {
                return true;
            }

            default:
                return false;
        }
    }

    /**
     * Flush any pending events immediately.
     */
    public void flushEvents() {
        synchronized (mutex) {
            if (flushTask != null) {
                flushTask.cancel();
                flushTask = null;
            }
            shouldProcess = true;
            mutex.notifyAll();
        }
    }

    /**
     * Post the specified event with default (NORMAL) priority.
     *
     * @param event The event to post.  Must not be null.
     */
    public void postEvent(Object event) {
        postEvent(event, PRIORITY_NORMAL);
    }

    /**
     * Post the specified event.
     *
     * @param event The event to post.  Must not be null.
     * @param priority Must be PRIORITY_NORMAL, PRIORITY_LOW, or PRIORITY_HIGH
     */
    public void postEvent(Object event, int priority) {
        synchronized (mutex) {
            // The event is queued at every priority. A LOW event, or one with an unknown priority
            // value, waits until some other post or flush empties the queue.
            eventQueue.addElement(event);
            long time = System.currentTimeMillis();
            switch(priority) {
                case PRIORITY_NORMAL: {
                    // We set the soft deadline regardless.
                    softDeadline = time + softDelay;
                    // This is what makes it soft.  Only push the hard
                    // deadline out if queue is empty (that is, we
                    // haven't already handled a post at some other
                    // time and set up a timer).
                    if(null == flushTask) {
                        hardDeadline = time + hardDelay;
                        flushTask = new FlushTask();
                        // The first check happens after softDelay. timerFired decides whether to
                        // flush or wait longer.
                        timer.schedule(flushTask, softDelay);
                    }

                    break;
                }
                case PRIORITY_HIGH: {
                    // The mutex is re-entrant. flushEvents also cancels any pending timer, so a
                    // HIGH post flushes everything queued so far.
                    flushEvents();
                    break;
                }

                case PRIORITY_LOW: {
                    // just leave the event in the queue
                    break;
                }
            }
        }
    }

    /**
     * Post the specified event after a certain delay.  Posted using
     * default NORMAL priority.
     *
     * @param event The event to post.  Must not be null.
     * @param delay The delay before the event is posted.
     */
    public void postEvent(final Object event, long delay) {
        postEvent(event, delay, PRIORITY_NORMAL);
    }

    /**
     * Post the specified event after a certain delay.
     *
     * @param event The event to post. Must not be null.
     * @param delay The delay before the event is posted.
     * @param priority Must be PRIORITY_NORMAL, PRIORITY_LOW, or PRIORITY_HIGH
     */
    public void postEvent(final Object event, long delay, final int priority) {
        // The post runs later on the caller's timer thread. stop() does not cancel it.
        timer.schedule(new TimerTask() {
                public void run() {
                    postEvent(event, priority);
                }
            }, delay);
    }

    /**
     * Stop processing events and kill the event delivery thread.
     * Our listener will get no more events.
     */
    public void stop() {
        // Queued events are dropped. A batch already handed to the listener finishes first. The
        // timer belongs to the caller and is left running.
        synchronized (mutex) {
            shouldStop = true;
            mutex.notifyAll();
        }
    }
}
