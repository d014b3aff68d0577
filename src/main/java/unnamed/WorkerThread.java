package unnamed;

/**
 * WorkerThread
 */

public final class WorkerThread extends Thread {

    private ThreadCounter owner;
    private String threadName;
    private Runnable task;

    /**
     * @param owner ThreadCounter, which this worker thread belongs to. can't 
     * be null.
     * @param threadName name to identify the worker thread.
     * @param task task to be executed. can't be null.
     */

    public WorkerThread(ThreadCounter owner, String threadName, Runnable task) {
        super();
        this.owner = owner;
        // The owner is notified at construction, so a worker that is built but never started is
        // still counted.
        this.owner.onStart();
        this.threadName = threadName;
        this.task = task;
    }

    /**
     * Overriden Thread run method.
     */
    @Override
    public final void run() {
        try {
            // onFinish runs after the task, even when it throws; a throwing task's onAbort takes
            // it back.
            task.run();
        } catch (Throwable e) {
            e.printStackTrace();
            owner.onAbort();
        } finally {
            owner.onFinish();
        }
    }

    /**
     * Overriden toString method.
     */
    @Override
    public final String toString() {
        // threadName is not passed to Thread, so it only appears here.
        return "Thread[" + threadName + "," + getPriority() + "]";
    }

}
