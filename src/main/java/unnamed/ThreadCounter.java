/*
 * Keeps running and finished counts under its own lock, changed only through onStart, onFinish and
 * onAbort. createThread passes this counter to each WorkerThread it builds.
 */
package unnamed;

public final class ThreadCounter
{
    private int runningCount = 0;
    private int finishedCount = 0;

    final synchronized void onStart()
    {
        runningCount++;
    }

    final synchronized void onFinish()
    {
        finishedCount++;
    }

    final synchronized void onAbort()
    {
        finishedCount--;
    }

    public final Thread createThread(String name, Runnable target)
    {
        return new WorkerThread(this, name, target);
    }
}
