/*
 * The service told about each received packet.
 */
package de.seldelia.wwt.logic.ejb.dataIn.event.traffic;

public interface TrafficMonitoringLocal {
	void addPacket();
}
