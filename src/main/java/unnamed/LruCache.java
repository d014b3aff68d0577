/*
 * Fixed-capacity map that evicts in insertion order, with the keys vector holding keys oldest
 * first.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public final class LruCache {
   private final Hashtable map;
   private final Vector keys;
   private final int capacity;

   public LruCache() {
      this(8);
   }

   public LruCache(int n) {
      this.capacity = n;
      this.map = new Hashtable(8);
      this.keys = new Vector(8);
   }

   public final synchronized Object remove(Object key) {
      Object value = this.map.remove(key);
      if(value != null) {
         this.keys.removeElement(key);
      }

      return value;
   }

   /**
    * For example, with capacity 2, putting a, b and then c drops a, while putting a again instead
    * moves a to the newest end.
    */
   public final synchronized void put(Object key, Object value) {
      // Evict the oldest entry when full and the key is a new one.
      if(this.map.size() == this.capacity && !this.map.containsKey(key)) {
         Object eldest = this.keys.elementAt(0);
         this.keys.removeElementAt(0);
         this.map.remove(eldest);
      }

      // An existing key is taken out of its old position before being appended, so each key
      // appears once in keys.
      if(this.map.put(key, value) != null) {
         this.keys.removeElement(key);
      }

      this.keys.addElement(key);
   }
}
