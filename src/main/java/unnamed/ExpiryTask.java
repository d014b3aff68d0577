/*
 * Closes the owner's connection once its expiry has passed, otherwise reschedules for the later
 * expiry; the fields are reset under the owner's lock and the close happens after releasing it.
 */
package unnamed;

final class ExpiryTask implements Runnable {
	private ConnectionManager owner;
	
	ExpiryTask(ConnectionManager owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		synchronized(this.owner.lock) {
			if (System.currentTimeMillis() < this.owner.expiry) {
				this.owner.scheduler.scheduleAt(this.owner.expiry);
				this.owner.scheduler.start();
				return;
			}
			this.owner.expiry = 0;
			this.owner.lastUsed = 0;
		}
		this.owner.closeConnection();
	}
}
