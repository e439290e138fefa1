import de.seldelia.event.util.efm.groovy.EventParser

// Only the message type (body byte 0) and the hwsn are known.
class OmnicomEventParser implements EventParser {
	Map<String, Object> parseEvent(Object packet, Map<String, Object> metaInfo) {
		String hwsn = packet.identification
		metaInfo.hwsn = hwsn
		[hwsn: hwsn, messageType: packet.container[0] & 0xFF]
	}
}
