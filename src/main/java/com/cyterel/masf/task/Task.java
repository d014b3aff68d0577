/*
 * A unit of work that queues or dequeues itself on the TaskRunner given at construction.
 */
package com.cyterel.masf.task;

public abstract class Task {
	private TaskRunner runner;

	public Task(TaskRunner runner) {
		this.runner = runner;
	}

	public void cancel() {
		// Notify runner
		runner.cancelTask(this);
	}

	/**
	 * Runs on a runner worker thread; a RuntimeException thrown here is printed, and that worker
	 * goes on.
	 */
	public abstract void run();

	/**
	 * Scheduling a task that is already queued leaves the queue unchanged.
	 */
	public void schedule() {
		// Notify runner
		runner.scheduleTask(this);
	}
}
