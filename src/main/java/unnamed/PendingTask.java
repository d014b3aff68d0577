package unnamed;

/**
 * Work that a TaskScheduler runs on its thread, higher priorities first.
 */
abstract class PendingTask extends QueueEntry {
    int getPriority() {
        return 0;
    }

    abstract void execute();
}
