package unnamed;

import android.content.Context;

/**
 * The client's configuration on Android: storage in the application's private files.
 */
public final class AppEnvironment extends BaseConfig {
    private final Storage storage;

    public AppEnvironment(Context context) {
        storage = new FileStore(context);
        initPlatform();
    }

    @Override
    protected final void onStart() {
    }

    @Override
    protected final String getPlatformName() {
        return "android";
    }

    /**
     * There are no platform settings on Android.
     */
    @Override
    public final Settings getSettings() {
        return null;
    }

    @Override
    public final Storage getStorage() {
        return storage;
    }
}
