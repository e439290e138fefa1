/*
 * Holds one received packet's length, byte body and checksum, all fixed at construction. Only the
 * identification can change, and it stays 0 until setIdentification is called.
 */
package de.seldelia.event.omnicom.model;

public class OmnicomPacket {
	private final int length;
	private final byte[] container;
	private final int checksum;
	private long identification;

	public OmnicomPacket(int length, byte[] container, int checksum) {
		this.length = length;
		// The array is kept as given, so later changes made by the caller show through
		// getContainer.
		this.container = container;
		this.checksum = checksum;
	}

	public int getLength() {
		return length;
	}

	public byte[] getContainer() {
		return container;
	}

	public int getChecksum() {
		return checksum;
	}

	public long getIdentification() {
		return identification;
	}

	public void setIdentification(long identification) {
		this.identification = identification;
	}
}
