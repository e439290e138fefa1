/*
 * The thread base for pool workers: requestStop only sets a volatile flag, which run loops have to
 * poll.
 */
package de.seldelia.event.util.raw;

public abstract class Worker extends Thread implements WorkerMonitoring {
	protected volatile boolean stopRequested;

	protected Worker(ThreadGroup group, String name) {
		super(group, name);
	}

	public void requestStop() {
		stopRequested = true;
	}
}
