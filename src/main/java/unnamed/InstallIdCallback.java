package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Takes the install id from the "g:c" reply, whose body is the id as a long.
 */
final class InstallIdCallback implements Listener {
    private InstallIdProvider provider;

    InstallIdCallback(InstallIdProvider provider) {
        this.provider = provider;
    }

    @Override
    public final void onRequestComplete(BackoffRequest request, AbstractBlockSource response) {
        synchronized (provider) {
            provider.installPending = false;
            try {
                provider.installId = new DataInputStream(response.openStream()).readLong();
                provider.requestNew = false;
            } catch (IOException e) {
                Logger.log("INSTALL_ID", e);
            }
            provider.persist();
        }
    }

    /**
     * The request flag stays set, so the next getInstallId asks again.
     */
    @Override
    public final void onRequestFailed(BackoffRequest request, Exception error) {
        synchronized (provider) {
            provider.installPending = false;
        }
    }
}
