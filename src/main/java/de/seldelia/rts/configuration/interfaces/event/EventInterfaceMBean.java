/*
 * Switches the endpoint reads: whether accepted connections are closed unserved, whether faulty
 * events are kept instead of failing, and whether parse failures are reported to monitoring.
 */
package de.seldelia.rts.configuration.interfaces.event;

public interface EventInterfaceMBean {
	boolean isEventInterfaceDisabled();

	void setEventInterfaceDisabled(boolean eventInterfaceDisabled);

	boolean isAcceptFaultyEventsPersistent();

	void setAcceptFaultyEventsPersistent(boolean acceptFaultyEvents);

	boolean isReportFailuresToMonitoring();

	void setReportFailuresToMonitoring(boolean reportFailuresToMonitoring);
}
