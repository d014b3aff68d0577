/*
 * Reads a framed stream: the constructor checks a leading version, then each readNextBlock call
 * returns the next block wrapped as a source, draining unread bytes of the previous block first.
 * Also holds static helpers for reflective instantiation and for reading boolean settings that may
 * still hold unresolved ${...} placeholders.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public class StreamReader {
   private DataInputStream input;
   private DataBlock currentBlock;

   private StreamReader() {
   }

   /**
    * Consumes the first two bytes; any version other than 2 is rejected with an IOException.
    */
   public StreamReader(DataInputStream dataInputStream) throws IOException {
      this.input = dataInputStream;
      int version = dataInputStream.readUnsignedShort();
      if(version != 2) {
         throw new IOException("Unrecognised protocol version");
      }
   }

   /**
    * Creates an instance through the no-argument constructor, turning reflection failures into
    * unchecked exceptions that name the class.
    */
   public static Object instantiate(Class clazz) {
      try {
         return clazz.newInstance();
      } catch (InstantiationException e) {
         throw new RuntimeException("Cannot instantiate instance of class " + clazz.getName());
      } catch (IllegalAccessException e) {
         throw new RuntimeException("No public default constructor for class " + clazz.getName());
      }
   }

   /**
    * After close the reader holds no stream, so later reads throw NullPointerException.
    */
   public final void close() throws IOException {
      this.currentBlock = null;
      this.input.close();
      this.input = null;
   }

   /**
    * Returns null for an unknown block type, so callers loop until they get a source; at end of
    * stream readInt throws EOFException.
    */
   public final AbstractBlockSource readNextBlock() throws IOException {
      // The previous block reads from the same input, so its unread bytes must be skipped, or the
      // next length would be read from the middle of that block.
      if(this.currentBlock != null) {
         this.currentBlock.skipRemaining();
         this.currentBlock = null;
      }

      // Each block starts with its length followed by a type code; unknown types are skipped.
      int length = this.input.readInt();
      int blockType = this.input.readUnsignedShort();
      AbstractBlockSource source;
      if(blockType == 33024) {
         this.currentBlock = new DataBlock(this.input, length);
         source = new HeaderedDataSource(this.currentBlock);
      } else if(blockType == 33025) {
         this.currentBlock = new DataBlock(this.input, length);
         source = new ResourceBundle(this.currentBlock);
      } else {
         this.input.skipBytes(length);
         source = null;
      }

      return source;
   }

   public static String valueOrDefault(String value, String defaultValue) {
      return isNotPlaceholder(value)?value:defaultValue;
   }

   /**
    * For example "${debug}" counts as a placeholder; a null string throws NullPointerException.
    */
   public static boolean isNotPlaceholder(String string) {
      return !string.startsWith("${");
   }

   /**
    * For example "TRUE" gives true, while "yes" or "${flag}" gives the flag passed in.
    */
   public static boolean parseBooleanProperty(String property, boolean flag) {
      String value = valueOrDefault(property, null);
      if(value != null) {
         // Matching ignores case; any other text or a placeholder gives the default.
         String lower = value.toLowerCase();
         if(lower.equals("true")) {
            return true;
         }

         if(lower.equals("false")) {
            return false;
         }
      }

      return flag;
   }
}
