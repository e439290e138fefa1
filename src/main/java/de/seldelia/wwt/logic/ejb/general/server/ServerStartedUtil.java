/*
 * A process-wide started flag with one-shot listeners, all guarded by the instance's lock.
 */
package de.seldelia.wwt.logic.ejb.general.server;

import java.util.ArrayList;
import java.util.List;

/** Listeners wait for the next start; a stop drops them. */
public class ServerStartedUtil {
	private static final ServerStartedUtil instance = new ServerStartedUtil();

	private final List<Runnable> listeners = new ArrayList<>();
	private boolean serverStarted;

	public static ServerStartedUtil getInstance() {
		return instance;
	}

	public synchronized boolean isServerStarted() {
		return serverStarted;
	}

	public synchronized void addServerStartedListener(Runnable listener) {
		listeners.add(listener);
	}

	public synchronized void setServerStarted(boolean serverStarted) {
		this.serverStarted = serverStarted;
		// Listeners run on the calling thread while the lock is held, and each runs at most once,
		// because the list is cleared after a start and after a stop alike.
		if (serverStarted)
			listeners.forEach(Runnable::run);
		listeners.clear();
	}
}
