/*
 * Servlet that, only when the "infoman.event.omnicom" setting is true, opens a server socket and
 * starts a pool of stream workers that each own their own OmnicomConnectionHandler. init reads all
 * settings and monitoring services into fields, and the pool's createWorker copies those fields
 * into each new worker and handler. The event interface starts disabled and is enabled once the
 * application server reports it has started. The pool is also published to EndpointStatus for
 * status reports. destroy stops the workers and then closes the socket.
 */
package de.seldelia.event.omnicom;

import de.seldelia.event.util.raw.AbstractRawEndpointInitServlet;
import de.seldelia.event.util.raw.Worker;
import de.seldelia.event.util.raw.WorkerPool;
import de.seldelia.event.util.raw.tcp.StreamWorker;
import de.seldelia.rts.configuration.infoman.InfomanEventServiceMBean;
import de.seldelia.rts.configuration.interfaces.event.EventInterfaceMBean;
import de.seldelia.rts.configuration.monitor.MonitoringMBean;
import de.seldelia.util.service.ServiceFactory;
import de.seldelia.wwt.logic.ejb.dataIn.event.traffic.TrafficMonitoringLocal;
import de.seldelia.wwt.logic.ejb.general.config.ConfigurationClient;
import de.seldelia.wwt.logic.ejb.general.server.ServerStartedUtil;

import java.io.IOException;
import java.net.ServerSocket;

import javax.naming.InitialContext;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class OmnicomEndpointInitServlet extends AbstractRawEndpointInitServlet {
	private static final Log log = LogFactory
			.getLog(OmnicomEndpointInitServlet.class);

	public OmnicomEndpointInitServlet() {
		super(log);
	}

	private ThreadGroup threadGroup;
	/**
	 * createWorker reads the servlet's fields when it runs, so a worker created before init has
	 * set them would get nulls, zero or false.
	 */
	private final WorkerPool workerPool = new WorkerPool(log) {
		// Gives each worker a distinct thread name suffix, counting up from 0 in creation order.
		int index;
		protected Worker createWorker() {
			StreamWorker worker = new StreamWorker(threadGroup,
					getThreadNamePrefix() + "-" + index++, serverSocket);
			worker.setSocketTimeout(socketTimeout);
			worker.setEventInterfaceMBean(eventInterfaceMBean);

			// Uses the public constructor, so each worker does its own JNDI lookup and fails with
			// IllegalStateException if the facade is missing.
			OmnicomConnectionHandler handler = new OmnicomConnectionHandler();
			handler.setEventMapping(getEventMapping());
			handler.setUnitFacade(getUnitFacade());
			handler.setUnitSerialNumberCache(getUnitSerialNumberCache());
			handler.setCustomScriptFacade(getCustomScriptFacade());
			handler.setTcpBeginConnectionMonitoringMBean(tcpBeginConnectionMonitoringMBean);
			handler.setTcpEndConnectionMonitoringMBean(tcpEndConnectionMonitoringMBean);
			handler.setEfmEventMonitoringMBean(efmEventMonitoringMBean);
			handler.setRawEventMonitoringMBean(rawEventMonitoringMBean);
			handler.setEventInterfaceMBean(eventInterfaceMBean);
			handler.setGroovyFailuresMonitoringMBean(groovyFailuresMonitoringMBean);
			handler.setInfomanEventService(infomanEventService);
			handler.setTransmissionDelay(transmissionDelay);
			handler.setHardChecksumCheckEnabled(hardChecksumCheckEnabled);
			handler.setTrafficMonitoring(trafficMonitoring);
			
			worker.setConnectionHandler(handler);

			return worker;
		}
	};
	ServerSocket serverSocket;


	private boolean hardChecksumCheckEnabled;

	private MonitoringMBean tcpBeginConnectionMonitoringMBean;
	private MonitoringMBean tcpEndConnectionMonitoringMBean;
	private MonitoringMBean rawEventMonitoringMBean;
	private MonitoringMBean efmEventMonitoringMBean;
	/**
	 * Stays null when the endpoint is disabled by configuration, which applicationServerStarted
	 * has to allow for.
	 */
	private volatile EventInterfaceMBean eventInterfaceMBean;
	private MonitoringMBean groovyFailuresMonitoringMBean;
	private InfomanEventServiceMBean infomanEventService;
	private TrafficMonitoringLocal trafficMonitoring;
	private int socketTimeout;
	private boolean reportFailuresToMonitoring;

	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);

		ConfigurationClient configClient = new ConfigurationClient();

		try {
			// When this is false nothing is opened or started, and every field keeps its default.
			if (configClient.getBoolean("infoman.event.omnicom")) {

				hardChecksumCheckEnabled = configClient.getBoolean("infoman.event.omnicom.checksumEnabled");

				// Binds to the address from the "infoman.event.infomanLite.bindAddr" setting, with
				// the port and backlog from the omnicom settings.
				serverSocket = new ServerSocket(configClient
						.getInteger("infoman.event.omnicom.port"),
						configClient.getInteger("infoman.event.omnicom.backLog"),
						configClient.getInetAddress("infoman.event.infomanLite.bindAddr"));
				threadGroup = new ThreadGroup(getServletName());

				workerPool.setPoolSize(configClient.getInteger("infoman.event.omnicom.threadCount"));
				socketTimeout = configClient.getInteger("infoman.event.omnicom.socketTimeout");
				reportFailuresToMonitoring = configClient.getBoolean("infoman.event.omnicom.reportFailuresToMonitoring");

				tcpBeginConnectionMonitoringMBean = ServiceFactory.getInstance().getService(MonitoringMBean.class,
						"OmnicomBeginTCPConnections");
				tcpEndConnectionMonitoringMBean = ServiceFactory.getInstance().getService(MonitoringMBean.class,
						"OmnicomEndTCPConnections");
				rawEventMonitoringMBean = ServiceFactory.getInstance().getService(MonitoringMBean.class,
						"OmnicomEvents");
				efmEventMonitoringMBean = ServiceFactory.getInstance().getService(MonitoringMBean.class,
						"OmnicomEFMEvents");
				eventInterfaceMBean = ServiceFactory.getInstance().getService(EventInterfaceMBean.class,
						"OmnicomEventInterface");
				groovyFailuresMonitoringMBean = ServiceFactory.getInstance().getService(MonitoringMBean.class,
						"OmnicomGroovyFailures");
				infomanEventService = ServiceFactory.getInstance().getService(InfomanEventServiceMBean.class);

				eventInterfaceMBean.setAcceptFaultyEventsPersistent(getConfiguration().getBoolean("infoman.event.omnicom.acceptFaultyEvents"));


				InitialContext context = new InitialContext();
				trafficMonitoring = (TrafficMonitoringLocal)context.lookup("rts/TrafficMonitoring/local");

				// Events stay disabled until the application server reports it has started. If it
				// already has, they are enabled right away; otherwise applicationServerStarted
				// enables them later.
				EndpointStatus.setWorkerPool(workerPool);
				eventInterfaceMBean.setEventInterfaceDisabled(true);
				eventInterfaceMBean.setReportFailuresToMonitoring(reportFailuresToMonitoring);
				if (ServerStartedUtil.getInstance().isServerStarted())
					applicationServerStarted();

				// Started last, after every field that createWorker copies has been set.
				workerPool.start();
			}
		} catch (Exception ex) {
			// Any failure during setup closes a socket that may already be bound before it is
			// reported as a ServletException.
			closeServerSocketSilently();
			throw new ServletException(ex);
		}
	}
	
	/**
	 * Errors on close are logged and not thrown, so they never replace the exception that init is
	 * reporting.
	 */
	void closeServerSocketSilently() {
		if (serverSocket != null) {
			try {
				serverSocket.close();
			} catch (IOException ex) {
				log.error("close()", ex);
			}
		}
	}

	@Override
	public void destroy() {
		// Workers are stopped before the socket they accept on is closed.
		workerPool.stop();
		closeServerSocketSilently();
		super.destroy();
	}

	@Override
	protected void applicationServerStarted() {
		// Returns without doing anything if the endpoint was never set up, for example when this
		// is called while omnicom is disabled by configuration.
		if (eventInterfaceMBean != null)
			eventInterfaceMBean.setEventInterfaceDisabled(false);
	}
}
