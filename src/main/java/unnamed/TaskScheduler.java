package unnamed;

import java.util.Vector;

public final class TaskScheduler implements Runnable {
    private Vector readyTasks = new Vector();

    private Vector delayedTasks = new Vector();

    private Object lock = new Object();

    private int priority = 127;

    private boolean running = false;

    private ThreadCounter factory;

    private String name;

    private Thread[] threads;

    private Clock clock;

    public TaskScheduler(ThreadCounter f, String name, int threadCount) {
        factory = f;
        this.name = name;
        threads = new Thread[threadCount];
        clock = BaseConfig.getInstance().getClock();
    }

    /**
     * Waits until a task may be ready, or until the next delayed task is due.
     * 
     * @return true while the scheduler is running.
     */

    private boolean waitForTask() {
        // Called with lock held. wait releases it until a notify, a timeout or an interrupt. The
        // caller then calls nextTask, which may find nothing.
        if (readyTasks.isEmpty()) {
            try {
                if (delayedTasks.isEmpty()) {
                    lock.wait();
                } else {
                    long sleepTime =
                    	((ScheduledTask) delayedTasks.elementAt(0)).
                        getDueTime() - clock.getTime();
                    // A zero or negative delay means the head task is already due. wait(0) would
                    // block with no timeout, so it is skipped.
                    if (sleepTime > 0L) {
                        lock.wait(sleepTime);
                    }
                }
            } catch (InterruptedException ignore) {
            }
        }
        return running;
    }

    private PendingTask nextTask() {
        // Due tasks move to the ready queue in due-time order. The loop stops at the first task
        // that is not yet due.
        while (!delayedTasks.isEmpty()) {
            ScheduledTask task = (ScheduledTask) delayedTasks.elementAt(0);

            if (task.getDueTime() - clock.getTime() > 0L) {
                break;
            }
            // Move the due task to the ready queue
            delayedTasks.removeElementAt(0);
            enqueueReady(task);
        }

        PendingTask task = null;

        // remove the element from the ready task queue.
        if (!readyTasks.isEmpty()) {
            task = (PendingTask) readyTasks.elementAt(0);
            // States as set here: 1 delayed, 2 ready, 3 running, 4 running with handleEntry
            // called, 0 removed or finished.
            task.setState(3);
            readyTasks.removeElementAt(0);
        }

        return task;
    }

    final int getPriority() {
        return priority;
    }

    /**
     * Adds a task in the delayed queue based on the time by maintaining the
     * delayed queue in an order so that the task with the earliest time can be
     * accessed by the index position 0.
     * 
     * @param task
     */

    final void scheduleTask(ScheduledTask task) {
        synchronized (lock) {
            long time = task.getDueTime();

            int index = 0;

            // Binary search for the insertion point, after tasks with the
            // same time
            for (int top =
                    delayedTasks.size(); index < top;) {

                int cursor = (index + top) / 2;

                // The strict comparison places equal due times after existing ones. For example, a
                // new 5 goes into [5, 5, 9] at index 2.
                if (time < (((ScheduledTask) delayedTasks.elementAt(cursor)).
                        getDueTime())) {
                    top = cursor;
                } else {
                    index = cursor + 1;
                }
            }

            delayedTasks.insertElementAt(task, index);

            task.setState(1);

            // notify all threads for adding object to the delayed task Vector.
            lock.notifyAll();
        }
    }

    final void enqueueReady(PendingTask task) {
        synchronized (lock) {
            int priority = task.getPriority();

            int index = 0;

            // Binary search for the insertion point: higher priorities first,
            // after tasks with the same priority
            for (int top = readyTasks.size(); index < top;) {

                int cursor = (index + top) / 2;

                // Higher priorities come first, and equal ones keep arrival order. For example, a
                // new 5 goes into [9, 5, 5, 1] at index 3.
                if (priority <=
                		(((PendingTask) readyTasks.elementAt(cursor)).
                        getPriority())) {
                    index = cursor + 1;
                } else {
                    top = cursor;
                }
            }

            readyTasks.insertElementAt(task, index);

            task.setState(2);
            // notify all threads for adding object to the ready task Vector.
            lock.notifyAll();
        }
    }

    final void handleEntry(QueueEntry entry) {
        synchronized (lock) {
            switch (entry.getState()) {
            case 0:
                entry.cancel();
                break;
            // A running task is marked 4 here, and run() cancels it once it returns.
            case 3:
                entry.setState(4);
                break;
            default: // do nothing
                break;
            }
        }
    }

    public final int getEntryState(QueueEntry entry) {
        synchronized (lock) {
            return entry.getState();
        }
    }

    public final void start() {
        synchronized (lock) {
            // A second start is ignored. Workers come from the factory and are named name-0,
            // name-1 and so on.
            if (!running) {
                running = true;
                for (int i = 0; i < threads.length; ++i) {
                    threads[i] = factory.createThread(name + '-' + i, this);
                    threads[i].start();
                }
            }
        }
    }

    public final void stop() {
        synchronized (lock) {
            if (running) {
                // Workers are not interrupted. Each one exits at its next waitForTask, after its
                // current task ends.
                running = false;
                for (int i = 0; i < threads.length; i++) {
                    threads[i] = null;
                }
                lock.notifyAll();
            }
        }
    }

    /**
     * Removes an entry from its queue if it is delayed or ready. Otherwise, if
     * it is running, its state is set to 0. The check and removal are
     * performed atomically using the scheduler lock.
     * 
     * @param entry
     * @return true if it's removed, false otherwise.
     */

    final boolean removeEntry(QueueEntry entry) {
        synchronized (lock) {
            switch (entry.getState()) {
            case 1:
                delayedTasks.removeElement(entry);

                entry.setState(0);

                lock.notifyAll();
                return true;
            case 2:
                readyTasks.removeElement(entry);

                entry.setState(0);

                lock.notifyAll();
                return true;
            case 3:
            case 4:
                // A running task cannot be pulled out. Setting 0 makes run() skip cancel when it
                // finishes.
                entry.setState(0);

                return false;
            default: // do nothing
            }
            return false;
        }
    }

    /**
     * Executes the task based on the state in the EntryState.
     */

    @Override
    public final void run() {

        PendingTask task = null;

        while (true) {
            synchronized (lock) {
                // Finish the previous task.
                if (task != null) {
                    // The previous task is finished under the lock before the worker waits again.
                    if (task.getState() == 4) {
                        task.cancel();
                    } else {
                        task.setState(0);
                    }
                }

                if (!waitForTask()) {
                    return;
                }

                // This may be null after a timed wait, an interrupt or a lost race; the loop then
                // tries again.
                task = nextTask();
            }
            if (task != null)
                try {
                    // The task runs outside the lock, so other threads can schedule or remove
                    // tasks meanwhile. Catching Throwable keeps the worker alive whatever the task
                    // throws.
                    task.execute();
                } catch (Throwable cause) {
                    Log2.error("runtime exception thrown by task [" +
                            task + "]", cause);
                    cause.printStackTrace();
                }
        }
    }
}
