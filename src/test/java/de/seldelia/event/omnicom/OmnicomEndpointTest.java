/*
 * End-to-end tests of the Omnicom TCP endpoint. Each test takes a free port, passes it on through
 * a system property, starts the host with a map from serials to unit ids, and talks to the
 * endpoint over a socket. It then checks the replies, the recorded events, the counters and the
 * worker status. After each test the host stops and every infoman.* system property is removed, so
 * no setting leaks into the next test.
 */
package de.seldelia.event.omnicom;

import static org.junit.Assert.*;

import de.seldelia.event.omnicom.model.OmnicomPacket;
import de.seldelia.stub.StandInHost;
import de.seldelia.wwt.logic.ejb.general.server.ServerStartedUtil;

import java.io.IOException;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import javax.servlet.ServletException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class OmnicomEndpointTest {
	/** Type 1 from hwsn 305419896 (0x12345678). */
	private static final byte[] FRAME = { 5, 0, 1, 0x78, 0x56, 0x34, 0x12, (byte) 0xC2, (byte) 0xF2 };
	/** No body, so the parse script fails. */
	private static final byte[] EMPTY_FRAME = { 0, 0, 0x0F, 0x1D };

	private final StandInHost host = new StandInHost();
	private int port;

	@Before
	public void useFreePort() throws IOException {
		// Port 0 lets the system pick a free port, which is released right away for the endpoint
		// to bind.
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
			// Reads a single reply byte and blocks for up to the 10 second timeout set in connect.
			return socket.getInputStream().read();
		} catch (SocketException ex) {
			// A reset while writing or reading counts as a closed connection, just like end of
			// stream.
			return -1;
		}
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Polls up to 100 times at 50 ms, about five seconds, then asserts once more so that a
		// timeout fails the test.
		for (int tries = 0; !condition.getAsBoolean() && tries < 100; tries++)
			Thread.sleep(50);
		assertTrue(condition.getAsBoolean());
	}

	private List<Integer> counts(String... names) {
		// A name the host never counted throws NullPointerException; Failures only appears once a
		// failure has been reported.
		return Stream.of(names).map(name -> host.counts.get(name).get()).toList();
	}

	@Test
	public void startServesAtOnceWhenTheServerHadStarted() throws Exception {
		System.setProperty("infoman.event.omnicom.threadCount", "3");
		// The server is started before the host, so the endpoint is expected to serve without
		// waiting for a later start.
		ServerStartedUtil.getInstance().setServerStarted(true);
		host.start(Map.of());
		EndpointStatus status = new EndpointStatus();
		// Three configured workers, and all of them wait before any client connects.
		assertEquals(List.of(3, 3), List.of(status.getPoolSize(), status.getStateWaiting()));
		try (Socket socket = connect()) {
			assertEquals(0x0C, send(socket, FRAME));
			// While this socket is open, one worker serves it and the other two wait.
			assertEquals(1, new EndpointStatus().getStateConnected());
			assertEquals(2, new EndpointStatus().getStateWaiting());
		}
		// The host maps no units to this serial, so the unit service returns an empty list, which
		// prints as [].
		assertEquals("[]", host.events.get(0).get("efm.unitIds"));
	}

	@Test
	public void switchedOffOpensNothing() throws Exception {
		System.setProperty("infoman.event.omnicom", "false");
		// The status reads a shared pool, so it is reset here to keep an earlier test's pool from
		// being counted.
		EndpointStatus.setWorkerPool(null);
		host.start(Map.of());
		assertThrows(ConnectException.class, this::connect);
		assertEquals(0, new EndpointStatus().getPoolSize());
	}

	@Test
	public void stopOrFailingInitFreesThePort() throws Exception {
		host.start(Map.of());
		host.stop();
		// Without a threadCount property, the test expects four workers, all of which end in the
		// disconnected state.
		waitFor(() -> new EndpointStatus().getStateDisconnected() == 4);
		System.setProperty("infoman.event.omnicom.threadCount", "none");
		// A non-numeric thread count has to fail init with exactly a ServletException.
		assertEquals(ServletException.class, assertThrows(Exception.class, () -> host.start(Map.of())).getClass());
		// Binding here works only if the failed start released the port.
		new ServerSocket(port).close();
	}

	@Test
	public void framesAreAnsweredOnceTheServerHasStarted() throws Exception {
		host.start(Map.of("305419896", List.of(7L, 8L)));
		try (Socket socket = connect()) {
			// Before the server start, the test expects the connection to be closed without a
			// reply.
			assertEquals(-1, send(socket, FRAME));
		}
		ServerStartedUtil.getInstance().setServerStarted(true);
		try (Socket socket = connect()) {
			assertEquals(0x0C, send(socket, FRAME));
			byte[] wrongChecksum = FRAME.clone();
			// Changing the last byte breaks the checksum; the reply is 0x0F, and the connection
			// stays usable.
			wrongChecksum[8]++;
			assertEquals(0x0F, send(socket, wrongChecksum));
			// A frame split over two writes with a pause must still be answered once it is
			// complete.
			socket.getOutputStream().write(FRAME, 0, 4);
			Thread.sleep(100);
			socket.getOutputStream().write(FRAME, 4, 5);
			assertEquals(0x0C, socket.getInputStream().read());
		}
		Properties event = host.events.get(0);
		assertEquals(List.of("305419896", "1", "[7, 8]"),
				List.of(event.get("hwsn"), event.get("messageType"), event.get("efm.unitIds")));
		assertNotNull(event.get("timestamp"));
		// The end counter rises in the handler's finally block after the client closes, so the
		// test waits for it.
		waitFor(() -> host.counts.get("OmnicomEndTCPConnections").get() == 1);
		// The test expects one counted connection, two events from the two valid frames, and three
		// packets counted as traffic, including the one with the wrong checksum.
		assertEquals(List.of(1, 2, 2, 3),
				counts("OmnicomBeginTCPConnections", "OmnicomEvents", "OmnicomEFMEvents", "Traffic"));
	}

	@Test
	public void checksumRules() throws IOException {
		OmnicomConnectionHandler handler = new OmnicomConnectionHandler(true);
		byte[] body = "123456789".getBytes();
		assertEquals(0x9F0B, handler.calculateChecksum(body, 9));
		OmnicomPacket wrong = new OmnicomPacket(9, body, 0x9F0C);
		// A checksum that does not match is accepted while the hard check is off and rejected once
		// it is on.
		assertTrue(handler.compareChecksum(wrong));
		handler.setHardChecksumCheckEnabled(true);
		assertFalse(handler.compareChecksum(wrong));
	}

	@Test
	public void failingParserIsAcceptedOrClosesTheConnection() throws Exception {
		ServerStartedUtil.getInstance().setServerStarted(true);
		host.start(Map.of());
		host.eventInterface.setAcceptFaultyEventsPersistent(true);
		try (Socket socket = connect()) {
			// With faulty events accepted, a frame the parser rejects is still answered 0x0C.
			assertEquals(0x0C, send(socket, EMPTY_FRAME));
		}
		host.eventInterface.setAcceptFaultyEventsPersistent(false);
		host.eventInterface.setReportFailuresToMonitoring(false);
		try (Socket socket = connect()) {
			// Without acceptance, the parse failure propagates and the connection closes without a
			// reply.
			assertEquals(-1, send(socket, EMPTY_FRAME));
		}
		// The test expects two parser failures, one failure report and no event sent.
		assertEquals(List.of(2, 1, 0), counts("OmnicomGroovyFailures", "Failures", "OmnicomEFMEvents"));
	}
}
