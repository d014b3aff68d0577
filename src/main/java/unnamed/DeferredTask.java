package unnamed;

/**
 * Runs a send of the given request later, passing the flag unchanged.
 */
final class DeferredTask implements Runnable {
	private Connection owner;
	private BackoffRequest request;
	private boolean flag;
	
	DeferredTask(Connection owner, BackoffRequest request, boolean flag) {
		this.owner = owner;
		this.request = request;
		this.flag = flag;
	}

	@Override
	public final void run() {
		this.owner.send(this.request, this.flag);
	}
}
