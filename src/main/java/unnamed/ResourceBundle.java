package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Length and stream come from the header entry's source, not from the entries.
 */
public final class ResourceBundle extends AbstractBlockSource {
	private final BundleEntry[] entries;
	private final BundleEntry header;
	private final int count;

	public ResourceBundle(int id, int maxAge, BundleEntry header, BundleEntry[] entries) {
		super(id, maxAge);
		this.header = header;
		this.entries = entries;
		this.count = entries.length;
	}

	public ResourceBundle(DataBlock block) throws IOException {
		super(block);
		DataInputStream in = new DataInputStream(block);
		this.header = BundleEntry.read(in);
		// Layout: the header entry, a 16-bit count, then that many entries in order.
		this.count = in.readShort();
		this.entries = new BundleEntry[this.count];
		for (int i = 0; i < this.count; ++i)
			this.entries[i] = BundleEntry.read(in);
	}

	@Override
	public final int getLength() throws IOException {
		return this.header.getSource().getLength();
	}

	@Override
	public final InputStream openStream() throws IOException {
		return this.header.getSource().openStream();
	}

	public final BundleEntry getHeader() {
		return this.header;
	}
	
	public final BundleEntry[] getEntries() {
		return this.entries;
	}
}
