/*
 * Gives a byte's unsigned value, 0 to 255; (byte) 0xC2 gives 194.
 */
package de.seldelia.event.util.raw;

public class ByteUtil {

	public static int getInteger(byte value) {
		return value & 0xFF;
	}
}
