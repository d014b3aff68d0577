/*
 * Tracks a task's lifecycle as an int state and an optional exception, guarded by the object's
 * lock. A subclass calls setRunning, then either setCompleted or fail. Those two notify the
 * listener given through setListener, while cancel only changes the state. checkCompleted lets a
 * subclass insist on state 2 before it uses any results.
 */
package unnamed;

public abstract class AsyncTask implements Task
{
    /**
     * 0 after construction, 1 from setRunning, 2 from setCompleted, 3 from fail, 4 from cancel.
     */
    private int state;

    private QueueEntry listener;
    private Exception exception;

    protected AsyncTask()
    {
        resetState();
    }

    private synchronized void setState(int newState)
    {
        state = newState;
    }

    private synchronized void markCancelled()
    {
        setState(4);
    }

    private synchronized void setException(Exception e)
    {
        exception = e;
    }

    private synchronized void resetState()
    {
        state = 0;
    }

    /**
     * Runs with this task locked, so onTaskFinished executes while the lock is held.
     */
    private synchronized void notifyListener()
    {
        if (listener != null)
        {
            listener.onTaskFinished();
        }
    }

    public synchronized void cancel()
    {
        markCancelled();
    }

    protected final synchronized void fail(Exception e)
    {
        setState(3);
        setException(e);
        notifyListener();
    }

    protected final synchronized void setListener(QueueEntry newListener)
    {
        listener = newListener;
    }

    protected final synchronized void checkCompleted()
    {
        if (state != 2)
        {
            throw new IllegalStateException("state != STATE_COMPLETED");
        }
    }

    @Override
    public final synchronized Exception getException()
    {
        return exception;
    }

    @Override
    public final synchronized boolean isFailed()
    {
        return exception != null;
    }

    public final synchronized int getState()
    {
        return state;
    }

    public final synchronized boolean isDone()
    {
        // A cancelled task, in state 4, is not counted as done.
        return state == 2 || state == 3;
    }

    protected final synchronized void setRunning()
    {
        setState(1);
    }

    protected final synchronized void setCompleted()
    {
        setState(2);
        notifyListener();
    }
}
