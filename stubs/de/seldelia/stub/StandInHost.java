/*
 * Stand-in for the application server: its services, Jetty deploying src/main/webapp, its start.
 */
package de.seldelia.stub;

import de.seldelia.event.omnicom.EndpointStatus;
import de.seldelia.rts.configuration.infoman.InfomanEventServiceMBean;
import de.seldelia.rts.configuration.interfaces.event.EventInterfaceMBean;
import de.seldelia.rts.configuration.monitor.MonitoringMBean;
import de.seldelia.wwt.logic.ejb.dataIn.event.mapping.EventMappingLocal;
import de.seldelia.wwt.logic.ejb.dataIn.event.traffic.TrafficMonitoringLocal;
import de.seldelia.wwt.logic.ejb.general.custom.CustomScriptFacadeLocal;
import de.seldelia.wwt.logic.ejb.general.monitoring.EFMMonitoringFacadeLocal;
import de.seldelia.wwt.logic.ejb.general.server.ServerStartedUtil;
import de.seldelia.wwt.logic.ejb.general.unit.UnitFacadeLocal;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.StandardMBean;
import javax.naming.Context;
import javax.naming.InitialContext;

import org.eclipse.jetty.jndi.InitialContextFactory;
import org.eclipse.jetty.jndi.NamingUtil;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Runs the webapp in Jetty with the services it looks up: local facades bound in Jetty's JNDI
 * under rts/... names, and MBeans registered as rts:service=NAME whose calls only increment
 * counters in counts, store flags, or append events. main parses HWSN=UNITID arguments, starts the
 * host and marks the server started, then prints endpoint pool states for each stdin line until
 * input ends. stop clears the started flag and unregisters every rts: MBean, so start can register
 * the same names again.
 */
public class StandInHost {
	private static final MBeanServer mbeans = ManagementFactory.getPlatformMBeanServer();

	/** Counts by MBean name, "Traffic" and "Failures". */
	public final Map<String, AtomicInteger> counts = new ConcurrentHashMap<>();
	public final List<Properties> events = new CopyOnWriteArrayList<>();
	private final Map<String, Object> flags = new ConcurrentHashMap<>();
	/** The event interface: isX gives what setX set. */
	public final EventInterfaceMBean eventInterface = (EventInterfaceMBean) Proxy.newProxyInstance(
			EventInterfaceMBean.class.getClassLoader(), new Class<?>[] { EventInterfaceMBean.class },
			(proxy, method, args) -> args == null ? flags.getOrDefault(method.getName().substring(2), false)
					: flags.put(method.getName().substring(3), args[0]));
	private final Server server = new Server();

	private AtomicInteger count(String name) {
		return counts.computeIfAbsent(name, key -> new AtomicInteger());
	}

	public void start(Map<String, List<Long>> units) throws Exception {
		System.setProperty(Context.INITIAL_CONTEXT_FACTORY, InitialContextFactory.class.getName());
		InitialContext context = new InitialContext();
		NamingUtil.bind(context, "rts/UnitFacade/local", (UnitFacadeLocal) hwsn -> units.getOrDefault(hwsn, List.of()));
		NamingUtil.bind(context, "rts/CustomScriptFacade/local", (CustomScriptFacadeLocal) name -> null);
		NamingUtil.bind(context, "rts/EventMapping/local", new EventMappingLocal() {});
		NamingUtil.bind(context, "rts/TrafficMonitoring/local", (TrafficMonitoringLocal) count("Traffic")::incrementAndGet);
		NamingUtil.bind(context, "rts/EFMMonitoringFacade/local",
				(EFMMonitoringFacadeLocal) message -> count("Failures").incrementAndGet());
		for (String name : List.of("OmnicomBeginTCPConnections", "OmnicomEndTCPConnections", "OmnicomEvents",
				"OmnicomEFMEvents", "OmnicomGroovyFailures"))
			register(name, count(name)::incrementAndGet, MonitoringMBean.class);
		register("OmnicomEventInterface", eventInterface, EventInterfaceMBean.class);
		register("InfomanEventService", event -> {
			System.out.println("event: " + event);
			events.add(event);
		}, InfomanEventServiceMBean.class);

		WebAppContext webapp = new WebAppContext("src/main/webapp", "/");
		webapp.setThrowUnavailableOnStartupException(true);
		server.setHandler(webapp);
		server.start();
	}

	private static <T> void register(String name, T service, Class<T> type) throws Exception {
		mbeans.registerMBean(new StandardMBean(service, type), new ObjectName("rts:service=" + name));
	}

	public void stop() throws Exception {
		server.stop();
		ServerStartedUtil.getInstance().setServerStarted(false);
		for (ObjectName name : mbeans.queryNames(new ObjectName("rts:*"), null))
			mbeans.unregisterMBean(name);
	}

	/** Arguments HWSN=UNITID[,UNITID...]. */
	public static void main(String[] args) throws Exception {
		Map<String, List<Long>> units = new HashMap<>();
		for (String arg : args)
			units.put(arg.split("=")[0], List.of(arg.split("=")[1].split(",")).stream().map(Long::valueOf).toList());
		StandInHost host = new StandInHost();
		host.start(units);
		ServerStartedUtil.getInstance().setServerStarted(true);
		for (Scanner input = new Scanner(System.in); input.hasNextLine(); input.nextLine()) {
			EndpointStatus status = new EndpointStatus();
			System.out.println("pool " + status.getPoolSize() + ": waiting " + status.getStateWaiting() + ", connected "
					+ status.getStateConnected() + ", disconnected " + status.getStateDisconnected());
		}
		host.stop();
	}
}
