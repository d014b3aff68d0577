package unnamed;

/**
 * Storage over a store of named blobs; the secondary space uses its own names.
 */
abstract class BaseStore implements Storage {
    /**
     * Saves the blob and returns its stored size, or a negative error code.
     */
    public abstract int save(byte[] data, String name);

    /**
     * Returns the blob, or null if there is none.
     */
    public abstract byte[] load(String name);

    @Override
    public final boolean put(String key, byte[] value) {
        return save(value, key) >= 0;
    }

    @Override
    public final byte[] get(String key) {
        return load(key);
    }

    @Override
    public final int putSecondary(byte[] value, String key) {
        return save(value, "2_" + key);
    }

    @Override
    public final byte[] getSecondary(String key) {
        return load("2_" + key);
    }

    /**
     * Every save is already written through.
     */
    @Override
    public final void flush() {
    }
}
