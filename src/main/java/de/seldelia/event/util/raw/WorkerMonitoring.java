/*
 * Lets a worker report its current state as a snapshot.
 */
package de.seldelia.event.util.raw;

public interface WorkerMonitoring {
	WorkerStatusInfo getWorkerStatusInfo();
}
