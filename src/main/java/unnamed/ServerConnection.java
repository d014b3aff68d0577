/*
 * Declares a connection's operations: adding request headers, writing through an output stream,
 * reading a line, long, int or input stream, and disconnecting.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public interface ServerConnection {
	void addHeader(String name, String value);

	DataOutputStream openOutputStream();

	String readLine() throws IOException;

	long readLong() throws IOException;

	int readInt() throws IOException;

	DataInputStream openInputStream() throws IOException;

	void disconnect() throws IOException;
}
