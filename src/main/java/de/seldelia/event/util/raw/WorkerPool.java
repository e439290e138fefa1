/*
 * Creates poolSize workers from the subclass factory, starts them, and keeps them in a list for
 * monitoring; stop sets each worker's stop flag.
 */
package de.seldelia.event.util.raw;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.logging.Log;

public abstract class WorkerPool {
	private final Log log;
	private final List<Worker> workers = new CopyOnWriteArrayList<>();
	private int poolSize;

	public WorkerPool(Log log) {
		this.log = log;
	}

	protected abstract Worker createWorker();

	public void setPoolSize(int poolSize) {
		// Set this before start; the default of 0 starts no workers.
		this.poolSize = poolSize;
	}

	public void start() {
		log.info("starting " + poolSize + " workers");
		for (int index = 0; index < poolSize; index++) {
			Worker worker = createWorker();
			workers.add(worker);
			worker.start();
		}
	}

	public void stop() {
		// This only sets the flags and does not wait. Stopped workers stay in the list, so a
		// second start adds new ones beside them.
		for (Worker worker : workers)
			worker.requestStop();
	}

	public List<? extends WorkerMonitoring> getWorkerMonitoring() {
		return workers;
	}
}
