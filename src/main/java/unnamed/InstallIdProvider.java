/*
 * Lazily creates one shared provider that supplies an install id, either loaded from Prefs or
 * requested over the Connection. A request stores id 0 and the request flag before sending. While
 * the request is outstanding, installPending blocks a second one.
 */
package unnamed;

public final class InstallIdProvider
{
    private static InstallIdProvider instance;

    boolean installPending = false;
    long installId = 0;
    boolean requestNew = false;

    private InstallIdProvider()
    {
        // A request flag left pending from an earlier run starts a new request at once.
        requestNew = Prefs.get("RequestNewInstallId", false);
        if (requestNew)
        {
            requestInstallId();
        }
    }

    public static synchronized InstallIdProvider getInstance()
    {
        if (instance == null)
        {
            instance = new InstallIdProvider();
        }

        return instance;
    }

    private synchronized void requestInstallId()
    {
        if (installPending)
        {
            return;
        }

        Connection connection = Connection.getInstance();
        if (connection == null)
        {
            return;
        }

        installPending = true;
        requestNew = true;
        installId = 0;
        persist();

        BackoffRequest message = new DataMessage("g:c", 0);
        message.setListener(new InstallIdCallback(this));
        connection.send(message, false);
    }

    private synchronized void resetInstallId()
    {
        installId = 0;
    }

    final void persist()
    {
        Prefs.put("InstallId", installId);
        Prefs.put("RequestNewInstallId", requestNew);
        BaseConfig.getInstance().getStorage().flush();
    }

    /**
     * While a request is outstanding this returns 0. Otherwise a stored id is loaded once, and a
     * new request starts only when none is found.
     */
    public final synchronized long getInstallId()
    {
        if (requestNew)
        {
            requestInstallId();
            return installId;
        }

        if (installId == 0)
        {
            installId = Prefs.get("InstallId", 0L);
        }
        if (installId == 0)
        {
            resetInstallId();
        }
        if (installId == 0)
        {
            requestInstallId();
        }
        return installId;
    }
}
