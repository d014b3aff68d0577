package com.cyterel.masf.services.resume;

import com.cyterel.masf.InputStreamProvider;
import com.cyterel.masf.protocol.Response;

/**
 * A request that survives a broken connection: it goes up in chunks and resumes where it stopped.
 * Its request id names it to the resumable-upload service.
 */
public abstract class ResumableRequest implements InputStreamProvider {
    public interface Listener {
        void requestCompleted(ResumableRequest request, Response response);

        void requestFailed(ResumableRequest request, Exception exception);

        void requestCancelled(ResumableRequest request);

        void requestProgress(ResumableRequest request, long bytesSent, long secondsRemaining);
    }

    private Listener listener;

    public abstract String getRequestId();

    public synchronized Listener getListener() {
        return listener;
    }

    public synchronized void setListener(Listener listener) {
        this.listener = listener;
    }
}
