/*
 * Logger that writes each message as one line to standard output.
 */
package unnamed;

public class ConsoleLogger extends AbstractLogger {
   @Override
   public final void write(String string) {
      System.out.println(string);
   }
}
