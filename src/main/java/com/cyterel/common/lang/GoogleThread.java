package com.cyterel.common.lang;

/**
 * Keeps a counter of threads created and of threads now running, and runs the given Runnable while
 * keeping that count.
 */
public final class GoogleThread extends Thread {

	/**
	 * These counters change only through static synchronized methods, which lock the class, so
	 * concurrent threads don't lose updates.
	 */
	private static int created = 0;

	private static int running = 0;

	/**
	 * The thread name for debugging purposes.
	 */
	private String name;

	/**
	 * The <tt>Runnable</tt> that will get run.
	 */
	private Runnable runnable;

	/**
	 * Default constructor. Creates a new <tt>GoogleThread</tt> with the
	 * given name.
	 *
	 * @param name The name of the thread.
	 * @param runnable The <tt>Runnable</tt> to run.
	 */
	public GoogleThread(String name, Runnable runnable) {
		// Thread's own name stays the default one; the name field appears only in toString and
		// debug text.
		super();
		GoogleThread.incrementCreated();
		this.name = name;
		this.runnable = runnable;
	}

	private static void debug(String s) {
	}

	private static synchronized void decrementRunning() {
		GoogleThread.running--;
	}

	private static synchronized void displayStatistics() {
	}

	private static synchronized void incrementCreated() {
		GoogleThread.created++;
	}

	private static synchronized void incrementRunning() {
		GoogleThread.running++;
	}

	public void run() {
		GoogleThread.debug("GoogleThread.run(): thread [" + name + "] starting");

		try {
			GoogleThread.incrementRunning();

			GoogleThread.displayStatistics();

			// Run it.
			runnable.run();
		} catch (Throwable t) {
			GoogleThread.debug("GoogleThread.run(): unhandled throwable [" + t + "]");
			t.printStackTrace();
		} finally {
			// Runs in finally, so running drops back even when the Runnable throws.
			GoogleThread.decrementRunning();

			GoogleThread.displayStatistics();
		}

		GoogleThread.debug("GoogleThread.run(): thread [" + name + "] starting");
	}

	/**
	 * A readable thread id: [<i>thread name</i>, <i>thread priority</i>]
	 *
	 * @return The string summarizing the thread.
	 */
	public String toString() {
		return "GoogleThread[" + name + ", " + getPriority() + "]";
	}
}
