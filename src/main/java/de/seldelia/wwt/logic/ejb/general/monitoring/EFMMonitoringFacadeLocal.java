/*
 * Takes a failure message for monitoring.
 */
package de.seldelia.wwt.logic.ejb.general.monitoring;

public interface EFMMonitoringFacadeLocal {
	void reportFailure(String message);
}
