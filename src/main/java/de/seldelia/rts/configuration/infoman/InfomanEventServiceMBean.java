/*
 * The service that takes each finished event as properties.
 */
package de.seldelia.rts.configuration.infoman;

import java.util.Properties;

public interface InfomanEventServiceMBean {
	void sendEvent(Properties event);
}
