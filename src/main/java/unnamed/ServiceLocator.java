package unnamed;

/**
 * The services a platform's configuration hands out; the program looks none up.
 */
final class ServiceLocator {
    private ServiceLocator() {
    }

    static ServiceLocator create(ServiceLocator parent) {
        return new ServiceLocator();
    }
}
