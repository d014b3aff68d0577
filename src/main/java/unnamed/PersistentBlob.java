/*
 * A Task that is also a stored blob: written from a stream or text, resized, read back as a
 * DataInputStream, with a path and a status.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

public interface PersistentBlob extends Task {
	void close();

	void writeFrom(InputStream in);

	void setLength(long length);

	void writeText(String text);

	int getStatus();
	
	void appendText(String text);

	long getLength();

	String getPath();

	DataInputStream openDataStream();
}
