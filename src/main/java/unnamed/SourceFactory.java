/*
 * Source opener that can also open a server connection for a named source.
 */
package unnamed;

public interface SourceFactory extends SourceOpener {
   ServerConnection openSource(String source, boolean flag);
}
