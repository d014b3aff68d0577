package unnamed;

/**
 * Runs a task on a TaskScheduler each time it is dispatched; a dispatch while it waits to run
 * adds nothing.
 */
final class Dispatcher extends PendingTask {
    private final TaskScheduler executor;
    private final Runnable task;

    Dispatcher(TaskScheduler executor, Runnable task) {
        this.executor = executor;
        this.task = task;
    }

    final void dispatch() {
        if (getState() != 2) {
            executor.enqueueReady(this);
        }
    }

    @Override
    final void execute() {
        task.run();
    }
}
