/*
 * A pool worker that accepts one connection at a time from a shared server socket and hands it to
 * the connection handler, publishing whether it is waiting, serving or finished. While the event
 * interface is disabled, each accepted socket is closed unserved. The stop flag and the socket's
 * closed state are checked only between connections.
 */
package de.seldelia.event.util.raw.tcp;

import de.seldelia.event.util.raw.Worker;
import de.seldelia.event.util.raw.WorkerStatusInfo;
import de.seldelia.event.util.raw.WorkerStatusInfo.Status;
import de.seldelia.rts.configuration.interfaces.event.EventInterfaceMBean;

import java.net.ServerSocket;
import java.net.Socket;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StreamWorker extends Worker {
	private static final Log log = LogFactory.getLog(StreamWorker.class);

	private final ServerSocket serverSocket;
	private int socketTimeout;
	private EventInterfaceMBean eventInterfaceMBean;
	private AbstractTCPConnectionHandler connectionHandler;
	/**
	 * This is volatile so that monitoring threads see the latest state.
	 */
	private volatile Status status = Status.WAITING;

	public StreamWorker(ThreadGroup group, String name, ServerSocket serverSocket) {
		super(group, name);
		this.serverSocket = serverSocket;
	}

	public void setSocketTimeout(int socketTimeout) {
		this.socketTimeout = socketTimeout;
	}

	public void setEventInterfaceMBean(EventInterfaceMBean eventInterfaceMBean) {
		this.eventInterfaceMBean = eventInterfaceMBean;
	}

	public void setConnectionHandler(AbstractTCPConnectionHandler connectionHandler) {
		this.connectionHandler = connectionHandler;
	}

	@Override
	public void run() {
		while (!stopRequested && !serverSocket.isClosed()) {
			status = Status.WAITING;
			// accept blocks, so a stop request alone is noticed only after the next connection;
			// closing the server socket makes accept throw and ends the loop.
			try (Socket socket = serverSocket.accept()) {
				if (eventInterfaceMBean.isEventInterfaceDisabled())
					continue;
				status = Status.CONNECTED;
				// A timeout of 0 means reads wait forever.
				socket.setSoTimeout(socketTimeout);
				connectionHandler.handleConnection(socket);
			} catch (Exception ex) {
				// Every failure, including a handler IOException or a read timeout, is only
				// logged, and the worker goes back to accepting.
				log.debug(getName() + ": connection ended", ex);
			}
		}
		status = Status.DISCONNECTED;
	}

	@Override
	public WorkerStatusInfo getWorkerStatusInfo() {
		return new WorkerStatusInfo(status);
	}
}
