package de.seldelia.event.util.raw;

public class WorkerStatusInfo {
	public enum Status {
		WAITING, CONNECTED, DISCONNECTED
	}

	private final String name;
	private final Status status;

	public WorkerStatusInfo(String name, Status status) {
		this.name = name;
		this.status = status;
	}

	public String getName() {
		return name;
	}

	public Status getStatus() {
		return status;
	}
}
