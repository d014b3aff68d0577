package unnamed;

public abstract class AbstractLogger {

    /** 
     * Buffer to build the log string to be send to the Logger. 
     */
    private StringBuffer buffer = new StringBuffer(256);

    /** 
     * Default mininum level value for this Logger.
     */
    private int level = Log2.getLevel(5);

    public AbstractLogger() {
        Log2.readSettings();
        Log2.readOutputSettings();
    }

    /**
     * Appends the exception error message to string buffer and builds the 
     * error message. Generated string in the buffer is send to Logger per level
     * which decides on the logger level support.
     */
    public void logException(Object category, Throwable t, int level,
                             String classname, String methodname, int line) {
        // Messages below this logger's level are dropped before any formatting.
        if (this.level <= level) {
            String message = null;
            // The shared buffer is locked while the message is built. Clearing it in finally keeps
            // a failed call from leaving text behind for the next one.
            synchronized (buffer) {
                try {
                    buffer.append('[').append(Log2.getLevelName(level));
                    buffer.append(":EXCEPTION]");
                    if (classname != null) {
                        buffer.append(' ').append(classname).append('#').
                                append(methodname);
                        buffer.append('@').append(line);
                    }
                    buffer.append(": ").append(category);
                    buffer.append(": ").append(t);
                    message = buffer.toString();
                } finally {
                    buffer.setLength(0);
                }
            }
            // write runs outside the lock, so formatting is serialized but writes can run
            // concurrently.
            write(message);
        }
    }

    /**
     * Writes a formatted log message.
     * 
     * @param message string
     */
    public abstract void write(String message);

}
