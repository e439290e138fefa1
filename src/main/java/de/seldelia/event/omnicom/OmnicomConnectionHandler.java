/*
 * Reads length-prefixed binary frames from a TCP stream, checks each one against a CRC-16, and
 * answers each frame with a single byte before it reads the next. processData drives the loop:
 * readEvent builds an OmnicomPacket, and compareChecksum decides between passing it to the
 * inherited handleRawEvent and sending the accept byte, or sending the resend byte. All handler
 * instances share one static script loader, which the first constructor to run creates. Before
 * unit ids are looked up by the "hwsn" meta value, a timestamp is added to each parsed event that
 * lacks one.
 */
package de.seldelia.event.omnicom;

import de.seldelia.event.omnicom.model.OmnicomPacket;
import de.seldelia.event.util.RawEventResponse;
import de.seldelia.event.util.efm.EFMEventUtil;
import de.seldelia.event.util.efm.groovy.EventParser;
import de.seldelia.event.util.raw.ByteArrayLittleEndianParser;
import de.seldelia.event.util.raw.ByteUtil;
import de.seldelia.event.util.raw.tcp.AbstractTCPConnectionHandler;
import de.seldelia.wwt.logic.ejb.general.custom.ScriptLoader;
import de.seldelia.wwt.logic.ejb.general.monitoring.EFMMonitoringFacadeLocal;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.naming.InitialContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class OmnicomConnectionHandler extends AbstractTCPConnectionHandler  {

	private static final Log log = LogFactory.getLog(OmnicomConnectionHandler.class);

	/**
	 * When true, a checksum mismatch leads to a resend reply and a calculation error becomes an
	 * IOException; when false, both are only logged and the packet is accepted.
	 */
	private boolean hardChecksumCheckEnabled;
	private final EFMMonitoringFacadeLocal efmMonitoringFacade;

	private static final String PARSE_ENTRY_POINT = "infoman.event.omnicom.parseEvent";

	private static ScriptLoader<EventParser> eventParserScriptLoader;
	
	public boolean isHardChecksumCheckEnabled() {
		return hardChecksumCheckEnabled;
	}

	public void setHardChecksumCheckEnabled(boolean hardChecksumCheckEnabled) {
		this.hardChecksumCheckEnabled = hardChecksumCheckEnabled;
	}

	/**
	 * Sends a single byte, flushes so the device gets it at once, and counts it in the traffic
	 * counter; processData sends it after a checksum mismatch.
	 */
	protected void writeDataResendResponse(OmnicomPacket event) throws IOException {
		if (log.isTraceEnabled())
			log.trace(event.getIdentification() + ": writeDataResendResponse");
		out.write(0x0F);
		out.flush();
		trafficCounterAddPacket();
	}

	/**
	 * The eventResponse argument does not change the reply: every accepted frame gets the same
	 * single byte.
	 */
	protected void writeDataAcceptResponse(OmnicomPacket event, RawEventResponse eventResponse) throws IOException {
		if (log.isTraceEnabled())
			log.trace(event.getIdentification() + ": writeDataAcceptResponse");
		out.write(0x0C);
		out.flush();
		trafficCounterAddPacket();
	}

	private OmnicomPacket readEvent() throws IOException {
		return readEvent(in);
	}



	/**
	 * Frame layout: 2-byte little-endian length, body of that length, then 2-byte little-endian
	 * checksum. For example, length bytes 0x10 0x02 give 0x0210 = 528. Each part is read until it is
	 * complete; a stream that ends first counts as corruption.
	 */
	protected OmnicomPacket readEvent(InputStream ins) throws IOException {
		byte[] lengthRaw = new byte[2];
		if (ins.readNBytes(lengthRaw, 0, 2) != 2)
			throw new IOException("corrupt header. read count not 2");
		int length = ByteUtil.getInteger(lengthRaw[0]);
		length = length | (ByteUtil.getInteger(lengthRaw[1]) << 8);

		byte[] container = new byte[length];
		if (ins.readNBytes(container, 0, length) != length)
			throw new IOException("corrupt container body");

		byte[] crcRaw = new byte[2];
		if (ins.readNBytes(crcRaw, 0, 2) != 2)
			throw new IOException("corrupt checksum");
		int checksum = ByteUtil.getInteger(crcRaw[0]);
		checksum = checksum | ByteUtil.getInteger(crcRaw[1]) << 8;
		OmnicomPacket packet = new OmnicomPacket(length, container, checksum);

		// A failed identification read is only logged, so the packet is still returned and
		// checked, and its identification stays unset.
		try {
			ByteArrayLittleEndianParser dataParser = new ByteArrayLittleEndianParser(
					container);
			long hwsn = dataParser.getUnsignedBytesAsLong(1, 4);
			packet.setIdentification(hwsn);
		} catch (Exception ex) {
			log.warn("runs during extracting the identification of a currupted packet into", ex);
		}

		return packet;
	}
	
	/**
	 * The CRC covers the two length bytes, written low byte first as in the frame, followed by the
	 * body. For example, len 528 puts 0x10 and 0x02 in front of the data.
	 */
	protected int calculateChecksum(byte[] data, int len) {
		byte[] crcRelevant = new byte[len + 2];
		System.arraycopy(data, 0, crcRelevant, 2, len);
		crcRelevant[0] = (byte) (len & 0xFF);
		crcRelevant[1] = (byte) ((len & 0xFF00) >> 8);

		data = crcRelevant;
		len = crcRelevant.length;

		// CRC-16 with polynomial 0x1021 and start value 0xFFFF, fed one byte at a time into the
		// high byte and shifted out most significant bit first.
		int crc = 0xFFFF;
		int containerBodyIndex = 0;

		while (len-- > 0) {
			int unsignedBodyByte = ByteUtil.getInteger(data[containerBodyIndex]);
			crc ^= unsignedBodyByte << 8;
			containerBodyIndex++;
			for (int index = 0; index < 8; index++) {
				crc = (crc & 0x8000) > 0 ? (crc << 1 ^ 0x1021) : crc << 1;
				// Masking keeps the register at 16 bits after the left shift.
				crc &= 0xFFFF;
			}
		}

		return crc;
	}

	protected boolean compareChecksum(OmnicomPacket event) throws IOException {
		int calculatedChecksum = 0;
		try {
			calculatedChecksum = calculateChecksum(event.getContainer(), event.getLength());
		} catch (Exception ex) {
			if (hardChecksumCheckEnabled) throw new IOException(ex);
			log.warn(event.getIdentification() + ": runs during calculate checksum into", ex);
			return true;
		}
		if (calculatedChecksum != event.getChecksum()) {
			String msg = event.getIdentification()
				+ ": wrong checksum. got:"
				+ Integer.toString(event.getChecksum(), 16) 
				+ " expected:"
				+ Integer.toString(calculatedChecksum, 16);

			if (hardChecksumCheckEnabled) return false;
			
			log.warn(msg);
		}
		return true;
	}

	public OmnicomConnectionHandler() {
		super(null, log);
		// Passing true here enables JMS for the shared loader, but only if this is the first
		// handler created in the JVM.
		initScriptLoader(true);

		try {
			InitialContext context = new InitialContext();
			// A failed JNDI lookup makes the constructor throw IllegalStateException, so no
			// handler can exist without the facade.
			efmMonitoringFacade = (EFMMonitoringFacadeLocal)context.lookup("rts/EFMMonitoringFacade/local");
			super.setEFMMonitoringFacade(efmMonitoringFacade);
		} catch (Exception ex) {
			throw new IllegalStateException(ex);
		}
	}

	/**
	 * Skips the JNDI lookup and leaves the monitoring facade null, so this constructor works
	 * outside a container.
	 */
	protected OmnicomConnectionHandler(boolean test) {
		super(null, log);
		initScriptLoader(false);
		efmMonitoringFacade = null;
	}

	/**
	 * Synchronized so that concurrent constructors create only one loader; the jmsEnabled value of
	 * the first call applies to every later handler.
	 */
	protected static synchronized void initScriptLoader(boolean jmsEnabled) {
		if (eventParserScriptLoader == null)
			eventParserScriptLoader = new ScriptLoader<EventParser>(
					"OmnicomConnectionHandler", OmnicomConnectionHandler.class.getClassLoader(), jmsEnabled);
	}

	/**
	 * The loop ends only when readEvent returns null or throws. An IOException from a short read
	 * passes out of this method to the caller.
	 */
	protected void processData() throws IOException {
		OmnicomPacket event;
		do {
			event = readEvent();

			if (event != null) {
				if (compareChecksum(event)) {
					RawEventResponse eventResponse = handleRawEvent(event, System.currentTimeMillis(), null);
					writeDataAcceptResponse(event, eventResponse);
				} else {
					writeDataResendResponse(event);
				}
			}
		} while (event != null);
	}

	@Override
	protected String getParseEntryPoint() {
		return PARSE_ENTRY_POINT;
	}

	@Override
	protected ScriptLoader<EventParser> getParseEntryPointLoader() {
		return eventParserScriptLoader;
	}

	@Override
	protected Properties createEasyInstallEvent(
			Map<String, Object> parsedEventParameters,
			Map<String, Object> metaInfo) {
		Properties easyInstallEvent = new Properties();

		// The timestamp value must be a Long or absent, since any other type makes the cast throw
		// ClassCastException. A missing one is set to the current time in the caller's map before
		// the zero-conf parameters are copied.
		Long timestamp = (Long) parsedEventParameters.get("timestamp");
		if (timestamp == null) {
			parsedEventParameters.put("timestamp", System.currentTimeMillis());
		}

		EFMEventUtil.addZeroConfParameters(easyInstallEvent,
				parsedEventParameters, metaInfo);
		return easyInstallEvent;
	}

	@Override
	protected void lookupUnitId(Object event, Map<String, Object> parsedEventParameters, Map<String, Object> metaInfo) {
		// metaInfo must hold "hwsn" as a String; the resulting list is stored under "efm.unitIds"
		// for later steps.
		List<Long> unitIds = getUnitSerialNumberCache().getUnitIds((String)metaInfo.get("hwsn"));
		metaInfo.put("efm.unitIds", unitIds);
	}
}
