/*
 * Runs the first request in the queue without removing it. The lock is held only while reading the
 * vector, so execute runs unlocked; an empty queue does nothing.
 */
package unnamed;

final class QueueRunner implements Runnable
{
    private ResumeRequestQueue source;

    QueueRunner(ResumeRequestQueue queue)
    {
        source = queue;
    }

    @Override
    public final void run()
    {
        Job request = null;

        synchronized (source.lock)
        {
            if (source.requests.size() > 0)
            {
                request = (Job) source.requests.elementAt(0);
            }
        }

        if (request != null)
        {
            request.execute();
        }
    }
}
