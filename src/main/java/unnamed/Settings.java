package unnamed;

/**
 * Settings that a platform's configuration offers; the program reads none.
 */
public interface Settings {
}
