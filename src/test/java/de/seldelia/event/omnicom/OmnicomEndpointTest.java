package de.seldelia.event.omnicom;

import static org.junit.Assert.*;

import de.seldelia.stub.StandInHost;
import de.seldelia.wwt.logic.ejb.general.server.ServerStartedUtil;

import java.io.IOException;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.servlet.ServletException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class OmnicomEndpointTest {
	/** Type 1 from hwsn 305419896 (0x12345678). */
	private static final byte[] FRAME = { 5, 0, 1, 0x78, 0x56, 0x34, 0x12, (byte) 0xC2, (byte) 0xF2 };

	private final StandInHost host = new StandInHost();
	private int port;

	@Before
	public void useFreePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		System.setProperty("infoman.event.omnicom.port", String.valueOf(port));
	}

	@After
	public void stopHost() throws Exception {
		host.stop();
		System.getProperties().keySet().removeIf(key -> key.toString().startsWith("infoman."));
	}

	private Socket connect() throws IOException {
		Socket socket = new Socket("127.0.0.1", port);
		socket.setSoTimeout(10000);
		return socket;
	}

	/** The reply, or -1 when the connection was closed. */
	private static int send(Socket socket, byte[] frame) throws IOException {
		try {
			socket.getOutputStream().write(frame);
			return socket.getInputStream().read();
		} catch (SocketException ex) {
			return -1;
		}
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int tries = 0; !condition.getAsBoolean() && tries < 100; tries++)
			Thread.sleep(50);
		assertTrue(condition.getAsBoolean());
	}

	@Test
	public void startServesAtOnceWhenTheServerHadStarted() throws Exception {
		System.setProperty("infoman.event.omnicom.threadCount", "3");
		ServerStartedUtil.getInstance().setServerStarted(true);
		host.start(Map.of());
		EndpointStatus status = new EndpointStatus();
		assertEquals(List.of(3, 3), List.of(status.getPoolSize(), status.getStateWaiting()));
		try (Socket socket = connect()) {
			assertEquals(0x0C, send(socket, FRAME));
			assertEquals(1, new EndpointStatus().getStateConnected());
			assertEquals(2, new EndpointStatus().getStateWaiting());
		}
		assertEquals("[]", host.events.get(0).get("efm.unitIds"));
	}

	@Test
	public void switchedOffOpensNothing() throws Exception {
		System.setProperty("infoman.event.omnicom", "false");
		EndpointStatus.setWorkerPool(null);
		host.start(Map.of());
		assertThrows(ConnectException.class, this::connect);
		assertEquals(0, new EndpointStatus().getPoolSize());
	}

	@Test
	public void eventsStayOffUntilTheServerHasStarted() throws Exception {
		host.start(Map.of());
		try (Socket socket = connect()) {
			assertEquals(-1, send(socket, FRAME));
		}
		ServerStartedUtil.getInstance().setServerStarted(true);
		try (Socket socket = connect()) {
			assertEquals(0x0C, send(socket, FRAME));
		}
	}

	@Test
	public void stopOrFailingInitFreesThePort() throws Exception {
		host.start(Map.of());
		host.stop();
		waitFor(() -> new EndpointStatus().getStateDisconnected() == 4);
		System.setProperty("infoman.event.omnicom.threadCount", "none");
		assertEquals(ServletException.class, assertThrows(Exception.class, () -> host.start(Map.of())).getClass());
		new ServerSocket(port).close();
	}
}
