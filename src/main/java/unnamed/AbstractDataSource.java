/*
 * Abstract base for data sources that keeps a name, a response callback and retry counters, each
 * read and written under the instance lock; subclasses supply the stream and its length.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public abstract class AbstractDataSource implements DataSource {
	private int maxRetries = 3;
	private int retriesLeft = 3;
	private String name;
	private ResponseCallback meta;
	private int startOffset = 0;

	@Override
	public abstract InputStream openStream() throws IOException;

	@Override
	public abstract int getLength() throws IOException;

	public final synchronized ResponseCallback getMeta() {
		return meta;
	}

	public final synchronized String getName() {
		return name;
	}

	public final synchronized int getStartOffset() {
		return 0;
	}

	public final synchronized int getMaxRetries() {
		return maxRetries;
	}

	public final synchronized int getRetriesLeft() {
		return retriesLeft;
	}

	/**
	 * Sets the limit and the remaining count to the same value, so the remaining count restarts at
	 * the new limit.
	 */
	public final synchronized void resetRetries(int maxRetries) {
		this.maxRetries = maxRetries;
		this.retriesLeft = maxRetries;
	}

	public final synchronized void setMeta(ResponseCallback meta) {
		this.meta = meta;
	}

	public final synchronized void setName(String name) {
		this.name = name;
	}
}
