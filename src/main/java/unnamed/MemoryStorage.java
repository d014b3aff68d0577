/*
 * In-memory Storage with two Hashtables, one per key space; nothing persists, so flush does
 * nothing.
 */
package unnamed;

import java.util.Hashtable;

public final class MemoryStorage implements Storage {
	private final Hashtable entries;
	private Hashtable secondaryEntries;

	public MemoryStorage() {
		this.entries = new Hashtable();
		this.secondaryEntries = new Hashtable();
	}

	@Override
	public final boolean put(String key, byte[] value) {
		// A null value deletes the key, since Hashtable rejects null values; put always reports
		// success.
		if (value == null) {
			this.entries.remove(key);
			return true;
		}
		this.entries.put(key, value);
		return true;
	}

	@Override
	public final byte[] get(String key) {
		return (byte[]) this.entries.get(key);
	}

	@Override
	public final synchronized int putSecondary(byte[] value, String key) {
		// Null is stored as an empty array, so the returned length is 0.
		if (value == null)
			value = new byte[0];
		this.secondaryEntries.put(key, value);
		return value.length;
	}

	@Override
	public final void flush() {
	}

	@Override
	public final byte[] getSecondary(String key) {
		return (byte[]) this.secondaryEntries.get(key);
	}
}
