package unnamed;

/**
 * Work that a TaskScheduler holds back until its due time, on the scheduler's clock.
 */
final class ScheduledTask extends PendingTask {
    private final long dueTime;
    private final Runnable task;

    ScheduledTask(long dueTime, Runnable task) {
        this.dueTime = dueTime;
        this.task = task;
    }

    final long getDueTime() {
        return dueTime;
    }

    @Override
    final void execute() {
        task.run();
    }
}
