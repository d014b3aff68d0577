package com.cyterel.masf.task;

import com.cyterel.common.lang.GoogleThread;

import java.util.Vector;

public class TaskRunner {
	private String name;
	private Thread[] workers;
	private Vector queue = new Vector();
	private Object mutex = new Object();
	private boolean running = false;
	// Counts the stops, so a worker of an earlier start ends even if the runner is started again.
	private int generation = 0;

	private static void debug(String line) {
	}

	public TaskRunner(String name, int numOfWorkers) {
		this.name = name;
		workers = new Thread[numOfWorkers];
	}

	public void cancelTask(Task task) {
		// Synchronize against queue
		synchronized (mutex) {
			queue.removeElement(task);
		}
	}

	public int getQueueLength() {
		// Synchronize against queue
		synchronized (mutex) {
			return queue.size();
		}
	}

	public void scheduleTask(Task task) {
		// Synchronize against queue
		synchronized (mutex) {
			// A task already queued is not added twice; contains compares with equals.
			if (!queue.contains(task)) {
				queue.addElement(task);
				// Notify runner of the additional task
				mutex.notifyAll();
			}
		}
	}

	public synchronized void start() {
		// Synchronize against queue
		synchronized (mutex) {
			if (!running) {
				// Update runner state
				running = true;
				// Start workers
				for (int index = 0; index < workers.length; index ++) {
					workers[index] = new GoogleThread(name + '-' + index, new Worker());
					workers[index].start();
				}
			}
		}
	}

	public synchronized void stop() {
		// Synchronize against queue
		synchronized (mutex) {
			if (running) {
				// Update runner state
				running = false;
				generation++;
				// Stop workers
				for (int index = 0; index < workers.length; index ++) {
					// This only drops the references; each worker ends itself once notifyAll wakes
					// it and it sees running false, and a task already running still finishes.
					workers[index] = null;
				}
				// Notify runner to stop
				mutex.notifyAll();
			}
		}
	}

	private class Worker implements Runnable {
		private final int started = generation;

		public void run() {
			debug("TaskRunner.run(): start");
			// Run continuously...
			loop:
			while (true) {
				Task task = null;
				// Synchronize against queue
				synchronized (mutex) {
					debug("TaskRunner.run(): waiting");
					// Wait while active and no task
					while (running && started == generation && queue.size() == 0) {
						try {
							mutex.wait();
						} catch (InterruptedException e) {
							// stop
							break loop;
						}
					}
					// If not running...
					if (!running || started != generation) {
						// stop
						break;
					}
					// Get the next task
					task = (Task)queue.elementAt(0);
					// Dequeue task
					queue.removeElementAt(0);
				}
				// Run task outside synchronize block
				debug("TaskRunner.run(): running");
				try {
					// Runs outside the lock so scheduling and other workers are not blocked; a
					// RuntimeException is logged and the worker keeps going, but an Error ends it.
					task.run();
				} catch (RuntimeException e) {
					debug("TaskRunner(): runtime exception [" + e + "] thrown by task [" + task + "]");
					e.printStackTrace();
				}
				// Yield
				Thread.yield();
			}
			debug("TaskRunner.run(): stop");
		}
	}
}
