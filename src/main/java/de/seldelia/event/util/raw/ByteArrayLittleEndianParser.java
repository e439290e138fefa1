/*
 * Reads unsigned little-endian integers out of a byte array.
 */
package de.seldelia.event.util.raw;

public class ByteArrayLittleEndianParser {
	private final byte[] data;

	public ByteArrayLittleEndianParser(byte[] data) {
		this.data = data;
	}

	public long getUnsignedBytesAsLong(int offset, int count) {
		long value = 0;
		// The loop walks from the highest byte down, so the first byte ends up lowest: bytes 78 56
		// 34 12 give 0x12345678.
		for (int index = offset + count - 1; index >= offset; index--)
			value = value << 8 | ByteUtil.getInteger(data[index]);
		return value;
	}
}
