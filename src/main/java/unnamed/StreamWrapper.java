/*
 * Maps an input stream to a replacement stream; building it may throw IOException.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public interface StreamWrapper {
	InputStream wrap(InputStream in) throws IOException;
}
