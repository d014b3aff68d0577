package unnamed;

/**
 * Ends a cancelled upload: its stream is closed and its callback hears that it finished.
 */
final class CancelTask implements Runnable {
    private final AbstractDataSource request;

    CancelTask(AbstractDataSource request) {
        this.request = request;
    }

    @Override
    public final void run() {
        request.close();
        if (request.getMeta() != null) {
            request.getMeta().onFinish();
        }
    }
}
