package unnamed;

/**
 * An HTTP request that the proxy makes on the client's behalf, sent through Connection.add. Its
 * ticket id is its name, and its ResponseCallback, its meta, hears of progress and of the reply.
 */
public abstract class Request extends AbstractDataSource {
}
