/*
 * Copies the parsed parameters and then the meta information into the event as strings, skipping
 * null values, so a meta key overwrites a parsed key of the same name.
 */
package de.seldelia.event.util.efm;

import java.util.List;
import java.util.Map;
import java.util.Properties;

public class EFMEventUtil {

	public static void addZeroConfParameters(Properties event, Map<String, Object> parsedEventParameters,
			Map<String, Object> metaInfo) {
		for (Map<String, Object> parameters : List.of(parsedEventParameters, metaInfo))
			parameters.forEach((key, value) -> {
				if (value != null)
					event.setProperty(key, String.valueOf(value));
			});
	}
}
