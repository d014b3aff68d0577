package unnamed;

/**
 * An entry of a TaskScheduler queue. States: 0 idle, 1 delayed, 2 ready, 3 running, 4 running
 * and to be cancelled when it returns.
 */
abstract class QueueEntry {
    private int state;

    final int getState() {
        return state;
    }

    final void setState(int state) {
        this.state = state;
    }

    /**
     * Leaves the entry idle, so that it may be queued again.
     */
    void cancel() {
        state = 0;
    }
}
