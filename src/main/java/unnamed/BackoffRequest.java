/*
 * Abstract data source that also carries per-request retry state: a delay that doubles on each
 * use, a retry budget and a listener, all read and written under the instance lock. Connection
 * asks shouldRetry and then nextBackoff to schedule a resend.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public abstract class BackoffRequest extends BaseSource implements DataSource {
	@Override
	public abstract void close();

	@Override
	public abstract int getLength() throws IOException;

	@Override
	public abstract InputStream openStream() throws IOException;
	
	private long backoffMillis = 2000;
	private int retriesLeft = 1;
	private Listener listener;

	/**
	 * Returns the current delay and doubles the stored one, so successive calls give 2000, 4000,
	 * 8000 ms.
	 */
	public synchronized long nextBackoff() {
		final long v = this.backoffMillis;
		this.backoffMillis *= 2;
		return v;
	}

	/**
	 * Post-decrement: with the default budget of 1 the first call is true and every later call is
	 * false.
	 */
	public synchronized boolean shouldRetry() {
		return this.retriesLeft-- > 0;
	}

	public final synchronized void setListener(Listener l) {
		this.listener = l;
	}

	public final synchronized Listener getListener() {
		return this.listener;
	}

	public final synchronized void resetRetries(int n) {
		this.retriesLeft = n;
	}
}
