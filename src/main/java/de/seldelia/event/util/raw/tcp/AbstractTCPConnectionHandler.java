/*
 * A base for TCP protocol handlers. handleConnection stores the socket's streams in the in and out
 * fields and calls the subclass's processData, counting the begin and end of each connection. For
 * each event it decodes, the subclass calls handleRawEvent. That method runs the parse script, has
 * the subclass hooks look up unit ids and build the event properties, and sends them to the event
 * service. Every collaborator comes in through a setter and must be set before the first
 * connection.
 */
package de.seldelia.event.util.raw.tcp;

import de.seldelia.event.util.RawEventResponse;
import de.seldelia.event.util.efm.groovy.EventParser;
import de.seldelia.event.util.raw.UnitSerialNumberCache;
import de.seldelia.rts.configuration.infoman.InfomanEventServiceMBean;
import de.seldelia.rts.configuration.interfaces.event.EventInterfaceMBean;
import de.seldelia.rts.configuration.monitor.MonitoringMBean;
import de.seldelia.wwt.logic.ejb.dataIn.event.mapping.EventMappingLocal;
import de.seldelia.wwt.logic.ejb.dataIn.event.traffic.TrafficMonitoringLocal;
import de.seldelia.wwt.logic.ejb.general.custom.CustomScriptFacadeLocal;
import de.seldelia.wwt.logic.ejb.general.custom.ScriptLoader;
import de.seldelia.wwt.logic.ejb.general.monitoring.EFMMonitoringFacadeLocal;
import de.seldelia.wwt.logic.ejb.general.unit.UnitFacadeLocal;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.logging.Log;

public abstract class AbstractTCPConnectionHandler {
	private final Log log;
	/**
	 * This is set by the constructor and can be replaced through setEFMMonitoringFacade.
	 */
	private EFMMonitoringFacadeLocal efmMonitoringFacade;

	protected InputStream in;
	protected OutputStream out;

	private EventMappingLocal eventMapping;
	private UnitFacadeLocal unitFacade;
	private UnitSerialNumberCache unitSerialNumberCache;
	private CustomScriptFacadeLocal customScriptFacade;
	private MonitoringMBean tcpBeginConnectionMonitoringMBean;
	private MonitoringMBean tcpEndConnectionMonitoringMBean;
	private MonitoringMBean efmEventMonitoringMBean;
	private MonitoringMBean rawEventMonitoringMBean;
	private MonitoringMBean groovyFailuresMonitoringMBean;
	private EventInterfaceMBean eventInterfaceMBean;
	private InfomanEventServiceMBean infomanEventService;
	private TrafficMonitoringLocal trafficMonitoring;
	private int transmissionDelay;

	protected AbstractTCPConnectionHandler(EFMMonitoringFacadeLocal efmMonitoringFacade, Log log) {
		this.efmMonitoringFacade = efmMonitoringFacade;
		this.log = log;
	}

	protected abstract void processData() throws IOException;

	protected abstract String getParseEntryPoint();

	protected abstract ScriptLoader<EventParser> getParseEntryPointLoader();

	protected abstract Properties createEasyInstallEvent(Map<String, Object> parsedEventParameters,
			Map<String, Object> metaInfo);

	protected abstract void lookupUnitId(Object event, Map<String, Object> parsedEventParameters,
			Map<String, Object> metaInfo);

	public void handleConnection(Socket socket) throws IOException {
		// The begin counter rises before the streams are taken, and the end counter is in finally,
		// so failed connections count too and both totals match once every connection has closed.
		tcpBeginConnectionMonitoringMBean.count();
		try {
			in = socket.getInputStream();
			out = socket.getOutputStream();
			// processData reads and answers through in and out; closing the socket is left to the
			// caller.
			processData();
		} finally {
			tcpEndConnectionMonitoringMBean.count();
		}
	}

	protected void trafficCounterAddPacket() {
		trafficMonitoring.addPacket();
	}

	protected RawEventResponse handleRawEvent(Object event, long receiveTime, Map<String, Object> metaInfo)
			throws IOException {
		// Every event is counted here, including those the parser rejects.
		rawEventMonitoringMBean.count();
		// A null metaInfo is replaced so that the script and the hooks always get a writable map.
		if (metaInfo == null)
			metaInfo = new HashMap<>();
		Map<String, Object> parsedEventParameters;
		try {
			// The script is fetched for every event: a custom script wins over the classpath
			// resource, and ScriptLoader reuses the compiled instance for the same source.
			parsedEventParameters = getParseEntryPointLoader().getScript(getParseEntryPoint(), customScriptFacade)
					.parseEvent(event, metaInfo);
		} catch (Exception ex) {
			// Failures to load or compile the script land here as well, since getScript runs
			// inside the try.
			groovyFailuresMonitoringMBean.count();
			if (eventInterfaceMBean.isReportFailuresToMonitoring())
				efmMonitoringFacade.reportFailure(getParseEntryPoint() + ": " + ex);
			// When faulty events are not accepted, the failure propagates as an IOException out of
			// handleRawEvent; otherwise it is logged and dropped.
			if (!eventInterfaceMBean.isAcceptFaultyEventsPersistent())
				throw new IOException(ex);
			log.warn(getParseEntryPoint() + ": faulty event accepted", ex);
			// A dropped event gets no unit lookup, sends no event and raises no EFM event count.
			return new RawEventResponse(null);
		}
		// This runs before createEasyInstallEvent so that whatever it puts into the maps reaches
		// the built event.
		lookupUnitId(event, parsedEventParameters, metaInfo);
		Properties easyInstallEvent = createEasyInstallEvent(parsedEventParameters, metaInfo);
		infomanEventService.sendEvent(easyInstallEvent);
		// The EFM count rises only after sendEvent returns; if sending throws, the exception
		// propagates and nothing is counted.
		efmEventMonitoringMBean.count();
		return new RawEventResponse(easyInstallEvent);
	}

	public void setEFMMonitoringFacade(EFMMonitoringFacadeLocal efmMonitoringFacade) {
		this.efmMonitoringFacade = efmMonitoringFacade;
	}

	public void setEventMapping(EventMappingLocal eventMapping) {
		this.eventMapping = eventMapping;
	}

	public void setUnitFacade(UnitFacadeLocal unitFacade) {
		this.unitFacade = unitFacade;
	}

	public UnitSerialNumberCache getUnitSerialNumberCache() {
		return unitSerialNumberCache;
	}

	public void setUnitSerialNumberCache(UnitSerialNumberCache unitSerialNumberCache) {
		this.unitSerialNumberCache = unitSerialNumberCache;
	}

	public void setCustomScriptFacade(CustomScriptFacadeLocal customScriptFacade) {
		this.customScriptFacade = customScriptFacade;
	}

	public void setTcpBeginConnectionMonitoringMBean(MonitoringMBean tcpBeginConnectionMonitoringMBean) {
		this.tcpBeginConnectionMonitoringMBean = tcpBeginConnectionMonitoringMBean;
	}

	public void setTcpEndConnectionMonitoringMBean(MonitoringMBean tcpEndConnectionMonitoringMBean) {
		this.tcpEndConnectionMonitoringMBean = tcpEndConnectionMonitoringMBean;
	}

	public void setEfmEventMonitoringMBean(MonitoringMBean efmEventMonitoringMBean) {
		this.efmEventMonitoringMBean = efmEventMonitoringMBean;
	}

	public void setRawEventMonitoringMBean(MonitoringMBean rawEventMonitoringMBean) {
		this.rawEventMonitoringMBean = rawEventMonitoringMBean;
	}

	public void setGroovyFailuresMonitoringMBean(MonitoringMBean groovyFailuresMonitoringMBean) {
		this.groovyFailuresMonitoringMBean = groovyFailuresMonitoringMBean;
	}

	public void setEventInterfaceMBean(EventInterfaceMBean eventInterfaceMBean) {
		this.eventInterfaceMBean = eventInterfaceMBean;
	}

	public void setInfomanEventService(InfomanEventServiceMBean infomanEventService) {
		this.infomanEventService = infomanEventService;
	}

	public void setTrafficMonitoring(TrafficMonitoringLocal trafficMonitoring) {
		this.trafficMonitoring = trafficMonitoring;
	}

	public void setTransmissionDelay(int transmissionDelay) {
		this.transmissionDelay = transmissionDelay;
	}
}
