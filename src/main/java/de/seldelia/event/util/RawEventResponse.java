/*
 * Wraps the properties built for one raw event, or null when no event was built.
 */
package de.seldelia.event.util;

import java.util.Properties;

public class RawEventResponse {
	final Properties event;

	public RawEventResponse(Properties event) {
		this.event = event;
	}
}
