package de.seldelia.event.omnicom;

import de.seldelia.event.util.raw.WorkerMonitoring;
import de.seldelia.event.util.raw.WorkerPool;
import de.seldelia.event.util.raw.WorkerStatusInfo;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Snapshot of the worker pool's state, taken once when the object is built and not updated
 * afterwards.
 */
public class EndpointStatus {
	private static WorkerPool workerPool;

	public static void setWorkerPool(WorkerPool pool) {
		workerPool = pool;
	}

	private Collection<WorkerStatusInfo> workerStatus;
	private int poolSize;
	private int stateWaiting;
	private int stateConnected;
	private int stateDisconnected;

	/**
	 * With no pool set, all counts stay zero and the collection is null. A status outside the
	 * three counted ones still adds to poolSize, so the three counts can sum to less than it.
	 */
	public EndpointStatus() {
		if (workerPool != null) {
			workerStatus = new ArrayList<WorkerStatusInfo>();
			for (WorkerMonitoring monitor : workerPool.getWorkerMonitoring()) {
				WorkerStatusInfo status = monitor.getWorkerStatusInfo();
				poolSize++;
				switch (status.getStatus()) {
				case WAITING:
					stateWaiting++;
					break;
				case CONNECTED:
					stateConnected++;
					break;
				case DISCONNECTED:
					stateDisconnected++;
					break;
				default:
					break;
				}
				workerStatus.add(status);
			}
		}
	}

	public boolean isStatusAvailable() {
		return workerStatus != null;
	}

	public int getPoolSize() {
		return poolSize;
	}

	public int getStateConnected() {
		return stateConnected;
	}

	public int getStateDisconnected() {
		return stateDisconnected;
	}

	public int getStateWaiting() {
		return stateWaiting;
	}

	public Collection<WorkerStatusInfo> getWorkerStatus() {
		return workerStatus;
	}
}
