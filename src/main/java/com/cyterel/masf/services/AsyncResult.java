package com.cyterel.masf.services;

import com.cyterel.masf.ServiceCallback;

/**
 * Each instance of this class is used to return a particular
 * result asynchronously.
 */
public class AsyncResult {

    /** The result of the request. */
    private Object result;
    /** Indicate if the result has been set. */
    private boolean done;
    /** Closure to call when result available. */
    private ServiceCallback closure;

    /**
     * Construct an AsyncResult.
     */
    public AsyncResult(ServiceCallback closure) {
        this.closure = closure;
    }

    /**
     * Block until a result is ready, then return it.
     */
    public synchronized Object get() {
        // Loop rechecks done after every wakeup, since wait() can return before setResult runs.
        // Interrupts are swallowed, so the caller keeps waiting until a result arrives.
        while (!done) {
            try {
                wait();
            } catch (InterruptedException e) { }
        }
        return result;
    }

    /**
     * Block at most the given amount of time until a result is
     * ready, then return it.
     */
    public synchronized Object get(long timeout) throws InterruptedException {
        // Waits once. On timeout it returns the current result, which is null if nothing was set,
        // so use isDone to tell a timeout from a null result.
        if (!done) {
            wait(timeout);
        }
        return result;
    }

    /**
     * Returns true if the result has already been set.
     */
    public synchronized boolean isDone() {
        return done;
    }

    /**
     * Called by the code filling the result.
     */
    public synchronized void setResult(Object result) {
        this.result = result;
        done = true;
        // The closure runs while this lock is held and before waiting threads are woken.
        if (closure != null) {
            closure.onRequestComplete(result);
        }
        notifyAll();
    }

}
