package unnamed;

/**
 * Work that a TaskScheduler holds back until its due time, on the scheduler's clock.
 */
abstract class ScheduledTask extends PendingTask {
    private final long dueTime;

    ScheduledTask(long dueTime) {
        this.dueTime = dueTime;
    }

    final long getDueTime() {
        return dueTime;
    }
}
