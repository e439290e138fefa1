/*
 * A parse script turns a raw event and its meta information into named parameters.
 */
package de.seldelia.event.util.efm.groovy;

import java.util.Map;

public interface EventParser {
	Map<String, Object> parseEvent(Object event, Map<String, Object> metaInfo);
}
