/*
 * Watches Uris.CONTENT_URI and its descendants from a looper on its own thread.
 */
package unnamed;

import android.content.ContentResolver;
import android.os.Handler;
import android.os.Looper;

final class ContentObserverThread extends Thread
{
    private ContentResolver resolver;

    ContentObserverThread(ContentResolver cr)
    {
        resolver = cr;
    }

    @Override
    public final void run()
    {
        // Must come before myLooper below, which returns null on a thread without a looper.
        Looper.prepare();
        resolver.registerContentObserver(Uris.CONTENT_URI, true, new ContentChangeObserver(this, new Handler(Looper.myLooper())));
        // Blocks for the thread's lifetime, dispatching observer callbacks until the looper quits.
        Looper.loop();
    }
}
