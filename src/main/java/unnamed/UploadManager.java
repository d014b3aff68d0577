package unnamed;

/**
 * Takes uploads that can resume after a broken connection.
 */
public abstract class UploadManager {
    public abstract void submitRequest(AbstractDataSource request);

    public abstract void cancelRequest(AbstractDataSource request);
}
