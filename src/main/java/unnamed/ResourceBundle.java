/*
 * Block source holding a header HttpRequest2 and an array of entry requests, built either from
 * parts or by reading a DataBlock. Its length and stream come only from the header's source, so
 * the entries are not part of what it writes.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class ResourceBundle extends AbstractBlockSource {
	private final HttpRequest2[] entries;
	private final HttpRequest2 header;
	private final int count;

	public ResourceBundle(int id, int maxAge, HttpRequest2 header, HttpRequest2[] entries) {
		super(id, maxAge);
		this.header = header;
		this.entries = entries;
		this.count = entries.length;
	}

	/**
	 * Reads the header request, a short count, then that many requests from the block.
	 */
	public ResourceBundle(DataBlock block) throws IOException {
		super(block);
		DataInputStream in = new DataInputStream(block);
		this.header = HttpRequest2.read(in);
		this.count = in.readShort();
		this.entries = new HttpRequest2[this.count];
		for (int i = 0; i < this.count; ++i)
			this.entries[i] = HttpRequest2.read(in);
	}

	@Override
	public final int getLength() throws IOException {
		// Only the header's source counts toward the length, matching openStream.
		return this.header.getSource().getLength();
	}

	@Override
	public final InputStream openStream() throws IOException {
		return this.header.getSource().openStream();
	}

	public final HttpRequest2 getHeader() {
		return this.header;
	}
	
	/**
	 * Returns the internal array itself, so changes by the caller show here.
	 */
	public final HttpRequest2[] getEntries() {
		return this.entries;
	}
}
