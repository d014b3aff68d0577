/*
 * Value pair of an int type and an arbitrary data object, equal when types match and data is equal
 * by equals, with null data equal only to null data.
 */
package unnamed;

final class TypeInfo {
   int type;
   Object data;

   TypeInfo(int type, Object data) {
      this.type = type;
      this.data = data;
   }

   @Override
   public final boolean equals(Object object) {
      boolean result;
      if(this == object) {
         result = true;
      } else {
         if(object != null && object instanceof TypeInfo) {
            TypeInfo typeInfo = (TypeInfo)object;
            result = this.type == typeInfo.type && (this.data == typeInfo.data || this.data != null && this.data.equals(typeInfo.data));
         } else {
            result = false;
         }

      }

      return result;
   }

   @Override
   public final int hashCode() {
      // Hashing only the type stays consistent with equals, since equal objects share a type;
      // objects differing only in data collide.
      return this.type;
   }

   @Override
   public final String toString() {
      return "TypeInfo{type=" + this.type + ", data=" + this.data + '}';
   }
}
