/*
 * A counter the endpoint raises once for each counted occurrence.
 */
package de.seldelia.rts.configuration.monitor;

public interface MonitoringMBean {
	void count();
}
