/*
 * Abstract request that pairs a completion listener with a retry policy, all guarded by the
 * instance lock. shouldRetry spends one retry per call, and getRetryTimeout returns a delay that
 * doubles after each call.
 */
package com.cyterel.masf.protocol;

import com.cyterel.masf.InputStreamProvider;

import java.io.IOException;
import java.io.InputStream;

/*
 * A request from the service client (application) to the service provider
 * (service).
 */
public abstract class Request extends Block implements InputStreamProvider {
    /**
     * Receives either the response paired with its request or the exception that ended it.
     */
    public interface Listener {
        public void requestCompleted(Request request, Response response);
        public void requestFailed(Request request, Exception exception);
    }

    
    protected Listener listener;
    protected long retryTimeout = 2000;
    protected int retryCount = 1;

    @Override
    public abstract void dispose();
    
    @Override
    public abstract InputStream getInputStream() throws IOException;
    
    public synchronized Listener getListener() {
        return listener;
    }
    
    public synchronized long getRetryTimeout() {
        long retTimeout = retryTimeout;
        // The value is captured before doubling, so successive calls with the default return 2000,
        // 4000, 8000.
        retryTimeout *= 2; // exponential back-off
        return retTimeout;
    }
    
    @Override
    public abstract int getStreamLength() throws IOException;
    
    public synchronized void setListener(Listener listener) {
        this.listener = listener;
    }
    
    public synchronized void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }
    
    public synchronized void setRetryTimeout(long retryTimeout) {
        this.retryTimeout = retryTimeout;
    }
    
    // called each time a request fails to decide whether it should be retried
    public synchronized boolean shouldRetry() {
        // Post-decrement compares the old value, so the default of 1 yields true once and then
        // false, with the count going negative.
        boolean shouldRetry = retryCount-- > 0;
        return shouldRetry;
    }
}
