/*
 * A worker's state at one moment: waiting for a connection, serving one, or finished.
 */
package de.seldelia.event.util.raw;

public class WorkerStatusInfo {
	public enum Status {
		WAITING, CONNECTED, DISCONNECTED
	}

	private final Status status;

	public WorkerStatusInfo(Status status) {
		this.status = status;
	}

	public Status getStatus() {
		return status;
	}
}
