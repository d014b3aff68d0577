package unnamed;

/**
 * Runs a send of the given request later, passing its immediate flag unchanged.
 */
final class DeferredTask implements Runnable {
	private Connection owner;
	private BackoffRequest request;
	private boolean immediate;
	
	DeferredTask(Connection owner, BackoffRequest request, boolean immediate) {
		this.owner = owner;
		this.request = request;
		this.immediate = immediate;
	}

	@Override
	public final void run() {
		this.owner.send(this.request, this.immediate);
	}
}
