package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public abstract class AbstractBlockSource extends BaseSource implements DataSource {
   private DataBlock block = null;
   private int version;

   public AbstractBlockSource(int type, int version) {
      setMessageId(type);
      this.version = version;
   }

   /**
    * The block begins with two unsigned 16-bit fields, the message id and then the version, which
    * carries the HTTP status.
    */
   public AbstractBlockSource(DataBlock dataBlock) {
      this.block = dataBlock;
      DataInputStream stream = new DataInputStream(dataBlock);

      try {
         setMessageId(stream.readUnsignedShort());
         this.version = stream.readUnsignedShort();
      } catch (IOException e) {
         // The IOException escapes unchecked, so this constructor declares no throws.
         throw sneakyThrow(e);
      }
   }

   @Override
   public abstract InputStream openStream() throws IOException;

   @Override
   public final void close() {
   }

   @Override
   public abstract int getLength() throws IOException;

   public final int getVersion() {
      return this.version;
   }

   /**
    * Frees the underlying block; sources built from type and version hold none, so this does
    * nothing.
    */
   public final void releaseBlock() {
      if(this.block != null) {
         this.block.release();
      }

   }

   // Rethrows a checked exception without declaring it.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      // Never returns normally; the return type only lets callers write throw sneakyThrow(e).
      throw (T) thrown;
   }
}
