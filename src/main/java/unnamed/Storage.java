package unnamed;

/**
 * Named byte arrays that outlive the process, in a main and a secondary space.
 */
public interface Storage {
    boolean put(String key, byte[] value);

    byte[] get(String key);

    int putSecondary(byte[] value, String key);

    byte[] getSecondary(String key);

    void flush();
}
