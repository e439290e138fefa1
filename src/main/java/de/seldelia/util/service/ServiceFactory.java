/*
 * Gives typed JMX proxies for MBeans registered in the platform MBean server under
 * rts:service=<name>.
 */
package de.seldelia.util.service;

import java.lang.management.ManagementFactory;

import javax.management.JMX;
import javax.management.JMException;
import javax.management.ObjectName;

public class ServiceFactory {
	private static final ServiceFactory instance = new ServiceFactory();

	public static ServiceFactory getInstance() {
		return instance;
	}

	public <T> T getService(Class<T> type) throws JMException {
		// The default name drops a trailing MBean from the simple name, so MonitoringMBean looks
		// up rts:service=Monitoring.
		return getService(type, type.getSimpleName().replaceFirst("MBean$", ""));
	}

	public <T> T getService(Class<T> type, String name) throws JMException {
		return JMX.newMBeanProxy(ManagementFactory.getPlatformMBeanServer(), new ObjectName("rts:service=" + name), type);
	}
}
