/*
 * A base servlet for raw-event endpoints. Its init reads the configuration, looks up the unit,
 * custom script and event mapping services through JNDI, and builds a serial number cache over the
 * unit service. It then reads the transmission delay and registers applicationServerStarted to run
 * when the server start is signalled. Subclasses reach all of these through the protected getters,
 * which return null until init has run.
 */
package de.seldelia.event.util.raw;

import de.seldelia.wwt.logic.ejb.dataIn.event.mapping.EventMappingLocal;
import de.seldelia.wwt.logic.ejb.general.config.ConfigurationClient;
import de.seldelia.wwt.logic.ejb.general.custom.CustomScriptFacadeLocal;
import de.seldelia.wwt.logic.ejb.general.server.ServerStartedUtil;
import de.seldelia.wwt.logic.ejb.general.unit.UnitFacadeLocal;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

import org.apache.commons.logging.Log;

public abstract class AbstractRawEndpointInitServlet extends HttpServlet {
	private final Log log;

	private ConfigurationClient configuration;
	private UnitFacadeLocal unitFacade;
	private CustomScriptFacadeLocal customScriptFacade;
	private EventMappingLocal eventMapping;
	private UnitSerialNumberCache unitSerialNumberCache;
	protected int transmissionDelay;

	protected AbstractRawEndpointInitServlet(Log log) {
		this.log = log;
	}

	@Override
	public void init(ServletConfig config) throws ServletException {
		// super.init has to come first, because getServletName, used in the log line, reads the
		// stored config.
		super.init(config);
		configuration = new ConfigurationClient();
		try {
			InitialContext context = new InitialContext();
			unitFacade = (UnitFacadeLocal) context.lookup("rts/UnitFacade/local");
			customScriptFacade = (CustomScriptFacadeLocal) context.lookup("rts/CustomScriptFacade/local");
			eventMapping = (EventMappingLocal) context.lookup("rts/EventMapping/local");
		} catch (NamingException ex) {
			// If any lookup fails, init fails with a ServletException and no cache or listener is
			// set up.
			throw new ServletException(ex);
		}
		// The cache wraps the unit facade, so it can only be built after the lookup has succeeded.
		unitSerialNumberCache = new UnitSerialNumberCache(unitFacade);
		String delay = config.getInitParameter("transmissionDelay");
		// A missing parameter means no delay; a non-numeric value throws NumberFormatException out
		// of init.
		transmissionDelay = delay == null ? 0 : Integer.parseInt(delay);
		// The listener runs only on a later setServerStarted(true), even if the server already
		// counts as started, and a stop before then drops it.
		ServerStartedUtil.getInstance().addServerStartedListener(this::applicationServerStarted);
		log.info(getServletName() + ": initialized");
	}

	protected abstract void applicationServerStarted();

	protected String getThreadNamePrefix() {
		return getServletName();
	}

	protected ConfigurationClient getConfiguration() {
		return configuration;
	}

	protected UnitFacadeLocal getUnitFacade() {
		return unitFacade;
	}

	protected CustomScriptFacadeLocal getCustomScriptFacade() {
		return customScriptFacade;
	}

	protected EventMappingLocal getEventMapping() {
		return eventMapping;
	}

	protected UnitSerialNumberCache getUnitSerialNumberCache() {
		return unitSerialNumberCache;
	}
}
