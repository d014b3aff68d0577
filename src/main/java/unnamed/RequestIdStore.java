/*
 * Keeps up to 64 id-to-value pairs with timestamps, persisted in Storage under one key. orderedIds
 * holds the ids newest first in its first entries.size() slots, and entries maps each id to its
 * value and time. Every put or remove rewrites the whole list to storage, and entries older than
 * eight days are dropped when loading and before each save.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

public final class RequestIdStore {
	private static final int MAX_IDS = 64;
	private Hashtable entries;
	private String[] orderedIds;
	private Storage backing;
	
	public RequestIdStore(Storage backing) {
		this.backing = backing;
		this.orderedIds = new String[MAX_IDS];
		this.entries = new Hashtable();
		load();
	}

	/**
	 * Stored layout: an int count, then for each entry the id, the value and a long timestamp.
	 * Entries are saved newest first, so reading stops at the first stale one because every later
	 * one is older; a read error discards everything loaded so far.
	 */
	private void load() {
		byte[] data = this.backing.get("MasfResumableIds");
		
		if (data != null) {
			final ByteArrayInputStream bytesIn = new ByteArrayInputStream(data);
			final DataInputStream in = new DataInputStream(bytesIn);
			
			final long currentTime = System.currentTimeMillis();
			try {
				int count = in.readInt();
				for(int n = 0; n < count; ++n) {
					String id = in.readUTF();
					String value = in.readUTF();
					long timestamp = in.readLong();
					// 8*24*60*60*1000L is 691,200,000 ms.
					if(timestamp + 8*24*60*60*1000L < currentTime) { // we don't store ids for more than 8 days.
						return;
					}
					this.entries.put(id, new StoredId(value, timestamp));
					this.orderedIds[n] = id;
				}
			} catch (IOException e) {
				this.entries.clear();
				this.orderedIds = new String[MAX_IDS];
			} finally {
				IoUtils.closeInputQuietly(in);
				IoUtils.closeInputQuietly(bytesIn);
			}
		}
	}
	
	/**
	 * Starts at the oldest slot, size-1, and drops entries while they are stale, stopping at the
	 * first fresh one; this relies on the newest-first order.
	 */
	private void evictExpired() {
		long currentTime = System.currentTimeMillis();
		int last = entries.size() - 1;
		while(last >= 0 && timestampOf(this.orderedIds[last]) + 8*24*60*60*1000L < currentTime) {
			this.entries.remove(this.orderedIds[last]);
			this.orderedIds[last] = null;
			last--;
		}
	}
	
	/**
	 * Returns -1 for an id that isn't stored.
	 */
	private long timestampOf(String id) {
		return this.entries.containsKey(id) ? ((StoredId)this.entries.get(id)).getTimestamp() : -1L;
	}
	
	/**
	 * Evicts first so the written count matches the entries that follow; an IOException abandons
	 * the save without a trace.
	 */
	private void save() {
		ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytesOut);
		
		try {
			this.evictExpired();
			out.writeInt(entries.size());
			
			for (int n = 0; n < entries.size(); ++n) {
				out.writeUTF(this.orderedIds[n]);
				out.writeUTF(getValue(this.orderedIds[n]));
				out.writeLong(timestampOf(this.orderedIds[n]));
			}
			
			this.backing.put("MasfResumableIds", bytesOut.toByteArray());
			this.backing.flush();
		} catch (IOException e) {
			return;
		} finally {
			IoUtils.closeOutputQuietly(out);
			IoUtils.closeOutputQuietly(bytesOut);
		}
	}
	
	/**
	 * Shifts the later ids one slot left over the removed one; the last used slot keeps a leftover
	 * copy that falls outside the new size once the map entry goes. An unknown key changes
	 * nothing.
	 */
	private void removeOrdered(String key) {
		for (int n = 0; n < entries.size(); ++n) {
			if (this.orderedIds[n].equals(key)) {
				System.arraycopy(this.orderedIds, n+1, this.orderedIds, n, entries.size()-n-1);
				this.entries.remove(key);
				return;
			}
		}
	}
	
	public final String getValue(String key) {
		return this.entries.containsKey(key) ? ((StoredId)this.entries.get(key)).getValue() : null;
	}
	
	/**
	 * A known id is unlinked first so it moves to the front; a new id at capacity evicts the
	 * oldest, in slot 63.
	 */
	public final void put(String id, String value) {
		if(this.entries.containsKey(id)) {
			removeOrdered(id);
		} else if(this.entries.size() == MAX_IDS) {
			this.entries.remove(this.orderedIds[MAX_IDS-1]);
			this.orderedIds[MAX_IDS-1] = null;
		}
		
		// Example: with ids [b, a], put(c) shifts to [b, b, a], then slot 0 becomes c, giving [c,
		// b, a].
		System.arraycopy(this.orderedIds, 0, this.orderedIds, 1, entries.size());
		this.orderedIds[0] = id;
		this.entries.put(id, new StoredId(value, System.currentTimeMillis()));
		
		this.save();
	}
	
	public final void remove(String key) {
		this.removeOrdered(key);
		this.save();
	}
	
	/**
	 * Lists entries newest first as <'id', 'value', timestamp>.
	 */
	@Override
	public final String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("RequestIdStore[");
		
		String[] results = new String[this.entries.size()];
		System.arraycopy(this.orderedIds, 0, results, 0, results.length);
		
		for (int n = 0; n < results.length; ++n) {
			buffer.append("<'" + results[n]);
			buffer.append("', '" + getValue(results[n]));
			buffer.append("', " + timestampOf(results[n]) + ">");
		}
		
		buffer.append("]");
		return buffer.toString();
	}
}
