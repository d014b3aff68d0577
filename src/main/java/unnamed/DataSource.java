/*
 * Contract for a readable source: open a stream, report length, close.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public interface DataSource {
   InputStream openStream() throws IOException;

   int getLength() throws IOException;

   void close();
}
