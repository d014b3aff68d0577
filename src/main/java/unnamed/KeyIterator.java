/*
 * Iterates the int keys of a Table: first the indices of non-null slots in its entries array up to
 * maxIndex, then the keys of its overflow table. Integer.MIN_VALUE is the sentinel for no buffered
 * key.
 */
package unnamed;

import java.util.Enumeration;
import java.util.NoSuchElementException;

public final class KeyIterator {
	private Table table;
	private int index;
	private int nextKey;
	private Enumeration keys;

	public KeyIterator(Table table) {
		this.table = table;
		this.index = 0;
		this.nextKey = Integer.MIN_VALUE;
		this.keys = null;
	}

	/**
	 * Buffers the next key without consuming it, so repeated calls give the same answer until next
	 * is called.
	 */
	public final boolean hasNext() {
		if (nextKey != Integer.MIN_VALUE)
			return true;

		while (index <= table.maxIndex) {
			if (table.entries[index] != null) {
				nextKey = index++;
				return true;
			}
			++index;
		}

		if (table.overflow == null)
			return false;

		// The overflow enumeration is created only once the array part is exhausted.
		if (keys == null)
			keys = table.overflow.keys();

		if (keys.hasMoreElements()) {
			nextKey = ((Integer) keys.nextElement()).intValue();
			return true;
		}

		return false;
	}

	public final int next() {
		if (nextKey == Integer.MIN_VALUE && !hasNext())
			throw new NoSuchElementException();

		int oldKey = nextKey;
		nextKey = Integer.MIN_VALUE;
		return oldKey;
	}
}
