/*
 * Queue of resumable uploads that Connection hands off. Each submitted request is wrapped in a Job
 * and a Dispatcher running QueueRunner on the shared TaskScheduler is woken. The requests vector
 * is guarded by lock, and one request object can't be queued twice, compared by identity.
 * Cancelling removes the job and dispatches a CancelTask for that request on the same executor.
 */
package unnamed;

import java.util.Vector;

public final class ResumeRequestQueue extends UploadManager {
	Connection connection;
	TaskScheduler executor;
	ConfigRequest requestFactory;
	Dispatcher dispatcher;
	Vector requests = new Vector();
	/**
	 * Size of each upload chunk, 16 × 1024.
	 */
	int chunkSize = 16384;
	Object lock = new Object();
	/** Server tickets by ticket id, so that an upload resumes after a restart. */
	RequestIdStore tickets = new RequestIdStore(BaseConfig.getInstance().getStorage());

	public ResumeRequestQueue(Connection connection, TaskScheduler executor, ConfigRequest requestFactory) {
		this.connection = connection;
		this.executor = executor;
		this.requestFactory = requestFactory;
		this.dispatcher = new Dispatcher(executor, new QueueRunner(this));
	}

	static void log(String message) {
		Logger.debug();
	}

	@Override
	public final void submitRequest(AbstractDataSource request) {
		Logger.debug();
		// Adding and dispatching under the same lock keeps the duplicate check and the insert
		// atomic.
		synchronized (lock) {
			for (int i = 0; i < requests.size(); i++) {
				if (((Job) requests.elementAt(i)).request == request)
					throw new IllegalArgumentException("request is already submitted");
			}
			requests.addElement(new Job(this, request));
			dispatcher.dispatch();
		}
	}

	@Override
	public final void cancelRequest(AbstractDataSource request) {
		Logger.debug();
		synchronized (lock) {
			for (int i = 0; i < requests.size(); i++) {
				if (((Job) requests.elementAt(i)).request == request) {
					requests.removeElementAt(i);
					new Dispatcher(executor, new CancelTask(request)).dispatch();
					return;
				}
			}
		}
	}
}
