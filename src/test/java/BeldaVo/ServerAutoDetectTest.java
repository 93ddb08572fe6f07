/*
 * Runs end-to-end detection over real UDP on 127.0.0.1. The servers and clients come from the
 * static registries in ServerAutoDetect_Server and ServerAutoDetect_Client, and a Recorder
 * collects listener events that waitFor polls. Because the registries and the refresh time are
 * static, the refresh time is set before each test and everything is stopped after each test, so
 * no server or client carries over. Most tests use their own port from 16001 to 16016. Some tests
 * use a raw DatagramSocket that plays the client or the server, to pin down the wire format: the
 * request is "#SAD##,#" followed by the task ID, and the answer fields are joined by "#,#".
 */
package BeldaVo;

import static org.junit.jupiter.api.Assertions.*;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

// Real UDP on 127.0.0.1: run inside a network namespace of its own (see README).
public class ServerAutoDetectTest {

	/**
	 * This is the client refresh time in ms, the lowest it accepts. Every wait in this file is a
	 * multiple of it.
	 */
	static final int CYCLE = 1000;

	// Records every event as "Added:ID", "Removed:ID" or "Changed:ID:ProjectName".
	static class Recorder implements ServerAutoDetect.ServerAutoDetect_Listener {
		/**
		 * Events are kept in arrival order. m_Added keeps the server objects themselves, so
		 * identity checks with assertSame are possible.
		 */
		final List<String> m_Events = new ArrayList<String>();
		final List<ServerAutoDetect.DetectedServer> m_Added = new ArrayList<ServerAutoDetect.DetectedServer>();
		/**
		 * The methods are synchronized because callbacks arrive while the test thread polls has()
		 * inside waitFor.
		 */
		public synchronized void eventDetectedServer_Added(ServerAutoDetect.DetectedServer p_Server) {
			m_Events.add("Added:" + p_Server.getServerID());
			m_Added.add(p_Server);
		}
		public synchronized void eventDetectedServer_Removed(ServerAutoDetect.DetectedServer p_Server) {
			m_Events.add("Removed:" + p_Server.getServerID());
		}
		public synchronized void eventDetectedServer_Changed(ServerAutoDetect.DetectedServer p_Server) {
			m_Events.add("Changed:" + p_Server.getServerID() + ":" + p_Server.getServerProjectName());
		}
		synchronized boolean has(String p_Event) { return m_Events.contains(p_Event); }
	}

	/**
	 * Polls every 50 ms. It fails with "timed out" after 8 cycles, which is 8000 ms.
	 */
	static void waitFor(BooleanSupplier p_Condition) throws InterruptedException {
		long longEnd = System.currentTimeMillis() + 8 * CYCLE;
		while (!p_Condition.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < longEnd, "timed out");
			Thread.sleep(50);
		}
	}

	@BeforeEach
	void setCycle() {
		ServerAutoDetect_Client.setMutlicastRefreshTime(CYCLE);
	}

	@AfterEach
	void stopAll() {
		ServerAutoDetect_Client.stopServerAutoDetect_All();
		ServerAutoDetect_Server.stopServerAutoDetect();
	}

	@Test
	void clientFindsServerOfItsTask() throws Exception {
		// The arguments are server ID, task ID, task name, detection port, service port, addition
		// and project name, as the getters below confirm.
		ServerAutoDetect_Server.startServerAutoDetect("S1", "T1", "Maps", 16001, 8080, "extra", "Proj");
		Recorder o_Recorder = new Recorder();
		ServerAutoDetect_Client o_Client = ServerAutoDetect_Client.startServerAutoDetect(o_Recorder, "T1", 16001);
		waitFor(() -> o_Recorder.has("Added:S1"));
		ServerAutoDetect.DetectedServer o_Server = o_Recorder.m_Added.get(0);
		assertEquals("T1", o_Server.getServerTaskID());
		assertEquals("Maps", o_Server.getServerTaskName());
		assertEquals(ServerAutoDetect_Server.s_ComputerName, o_Server.getComputerName());
		assertEquals(8080, o_Server.getServerPort());
		assertEquals("extra", o_Server.getServerAddition());
		assertEquals("Proj", o_Server.getServerProjectName());
		// Over loopback, the detected server IP is 127.0.0.1.
		assertEquals("127.0.0.1", o_Server.getServerIP());
		// Each lookup returns the same object that the listener received. With one server, its
		// index is 0.
		assertSame(o_Server, o_Client.getDetectedServer_ByID("S1"));
		assertSame(o_Server, o_Client.getDetectedServer_ByIPPort("127.0.0.1", 8080));
		assertSame(o_Server, o_Client.getDetectedServer_ByHostNamePort(ServerAutoDetect_Server.s_ComputerName, 8080));
		assertNull(o_Client.getDetectedServer_ByIPPort("127.0.0.1", 8081));
		assertEquals(0, o_Client.getIndexOfDetectedServer(o_Server));
	}

	@Test
	void clientIgnoresServerOfAnotherTask() throws Exception {
		ServerAutoDetect_Server.startServerAutoDetect("S2", "T2", "Maps", 16002, 8080, "", "");
		ServerAutoDetect_Server.startServerAutoDetect("S2b", "T2b", "Maps", 16003, 8080, "", "");
		Recorder o_Recorder = new Recorder();
		// The client's port matches S2, not S2b, yet only S2b is added: the task ID decides which
		// servers count. The sleep of two cycles gives S2 time to show up if it were going to.
		ServerAutoDetect_Client o_Client = ServerAutoDetect_Client.startServerAutoDetect(o_Recorder, "T2b", 16002);
		waitFor(() -> o_Recorder.has("Added:S2b"));
		Thread.sleep(2 * CYCLE);
		assertEquals(1, o_Client.getDetectedServerCount());
		assertFalse(o_Recorder.has("Added:S2"));
	}

	@Test
	void clientSearchingAllServersFindsEveryTask() throws Exception {
		ServerAutoDetect_Server.startServerAutoDetect("S3", "T3", "Maps", 16004, 8080, "", "");
		ServerAutoDetect_Server.startServerAutoDetect("S3b", "T3b", "Mail", 16005, 8081, "", "");
		Recorder o_Recorder = new Recorder();
		// A null task ID becomes SEARCH_ALL_SERVERS, so both tasks are found even though they use
		// different ports and service ports.
		ServerAutoDetect_Client o_Client = ServerAutoDetect_Client.startServerAutoDetect(o_Recorder, null, 16004);
		assertEquals(ServerAutoDetect.SEARCH_ALL_SERVERS, o_Client.getServerTaskID());
		waitFor(() -> o_Recorder.has("Added:S3") && o_Recorder.has("Added:S3b"));
		assertEquals("T3", o_Client.getDetectedServer_ByID("S3").getServerTaskID());
		assertEquals("T3b", o_Client.getDetectedServer_ByID("S3b").getServerTaskID());
	}

	@Test
	void stoppedServersAreRemoved() throws Exception {
		ServerAutoDetect_Server.startServerAutoDetect("S4", "T4", "Maps", 16006, 8080, "", "");
		ServerAutoDetect_Server.startServerAutoDetect("S4b", "T4", "Maps", 16007, 8081, "", "");
		Recorder o_Recorder = new Recorder();
		ServerAutoDetect_Client o_Client = ServerAutoDetect_Client.startServerAutoDetect(o_Recorder, "T4", 16006);
		waitFor(() -> o_Recorder.has("Added:S4") && o_Recorder.has("Added:S4b"));
		ServerAutoDetect_Server.stopServerAutoDetect("S4b");
		waitFor(() -> o_Recorder.has("Removed:S4b"));
		assertNull(o_Client.getDetectedServer_ByID("S4b"));
		assertNotNull(o_Client.getDetectedServer_ByID("S4"));
		ServerAutoDetect_Server.stopServerAutoDetect();
		assertNull(ServerAutoDetect_Server.getServerAutoDetect_Server("S4"));
		waitFor(() -> o_Recorder.has("Removed:S4"));
		assertEquals(0, o_Client.getDetectedServerCount());
	}

	@Test
	void newProjectNameIsReportedAsChanged() throws Exception {
		ServerAutoDetect_Server.startServerAutoDetect("S5", "T5", "Maps", 16008, 8080, "", "Old");
		Recorder o_Recorder = new Recorder();
		ServerAutoDetect_Client.startServerAutoDetect(o_Recorder, "T5", 16008);
		waitFor(() -> o_Recorder.has("Added:S5"));
		// Starting again with the same ID and a new project name is reported as Changed, and the
		// event carries the new name.
		ServerAutoDetect_Server.startServerAutoDetect("S5", "T5", "Maps", 16008, 8080, "", "New");
		waitFor(() -> o_Recorder.has("Changed:S5:New"));
	}

	@Test
	void clientRunsUntilItsLastCallerStops() throws Exception {
		// Two callers share one client per task ID, and an extra listener is added directly.
		// Stopping the first caller leaves the client running. Stopping the last caller
		// deregisters the client, after which even the extra listener gets no Removed event within
		// 3 cycles. A later start then builds a new instance.
		Object o_Caller = new Object();
		Recorder o_Caller2 = new Recorder();
		Recorder o_Recorder = new Recorder();
		ServerAutoDetect_Client o_Client = ServerAutoDetect_Client.startServerAutoDetect(o_Caller, "T6", 16009);
		assertSame(o_Client, ServerAutoDetect_Client.startServerAutoDetect(o_Caller2, "T6", 16009));
		o_Client.addServerAutoDetectListener(o_Recorder);
		ServerAutoDetect_Client.stopServerAutoDetect(o_Caller, "T6");
		ServerAutoDetect_Server.startServerAutoDetect("S6", "T6", "Maps", 16009, 8080, "", "");
		waitFor(() -> o_Recorder.has("Added:S6") && o_Caller2.has("Added:S6"));
		ServerAutoDetect_Client.stopServerAutoDetect(o_Caller2, "T6");
		assertNull(ServerAutoDetect_Client.getServerAutoDetect_Client("T6"));
		ServerAutoDetect_Server.stopServerAutoDetect("S6");
		Thread.sleep(3 * CYCLE);
		assertFalse(o_Recorder.has("Removed:S6"));
		assertNotSame(o_Client, ServerAutoDetect_Client.startServerAutoDetect(o_Caller, "T6", 16009));
		ServerAutoDetect_Client.stopServerAutoDetect_All();
		assertNull(ServerAutoDetect_Client.getServerAutoDetect_Client("T6"));
		assertNull(ServerAutoDetect_Client.getServerAutoDetect_Client(0));
	}

	@Test
	void restartedClientRunsOneSendLoop() throws Exception {
		Object o_Caller = new Object();
		// The peer socket plays the server and counts the client's requests.
		try (DatagramSocket o_Peer = new DatagramSocket(new InetSocketAddress("127.0.0.1", 16015))) {
			ServerAutoDetect_Client o_Client = ServerAutoDetect_Client.startServerAutoDetect(o_Caller, "T10", 16015);
			o_Peer.setSoTimeout(8 * CYCLE);
			// Waiting for the first request makes sure the stop and restart act on a running
			// client.
			o_Peer.receive(new DatagramPacket(new byte[100], 100));
			o_Client.stopDetection(o_Caller);
			o_Client.startDetection(o_Caller);
			int intRequests = 0;
			long longEnd = System.currentTimeMillis() + 3 * CYCLE + CYCLE / 2;
			// A short timeout lets the loop check its deadline often.
			o_Peer.setSoTimeout(CYCLE / 10);
			while (System.currentTimeMillis() < longEnd) {
				try {
					o_Peer.receive(new DatagramPacket(new byte[100], 100));
					intRequests++;
				} catch (SocketTimeoutException e) {
				}
			}
			// At one request per cycle, 3.5 cycles allow 3 or 4 requests. A second send loop left
			// running after the restart would push the count to about double.
			assertTrue(intRequests >= 3 && intRequests <= 4, intRequests + " requests");
		}
	}

	@Test
	void lateListenerHearsOfKnownServers() throws Exception {
		ServerAutoDetect_Server.startServerAutoDetect("S7", "T7", "Maps", 16010, 8080, "", "");
		Recorder o_Early = new Recorder();
		ServerAutoDetect_Client o_Client = ServerAutoDetect_Client.startServerAutoDetect(o_Early, "T7", 16010);
		waitFor(() -> o_Early.has("Added:S7"));
		Recorder o_Late = new Recorder();
		o_Client.addServerAutoDetectListener(o_Late);
		waitFor(() -> o_Late.has("Added:S7"));
		Thread.sleep(2 * CYCLE);
		assertEquals(1, o_Early.m_Events.size());
		assertEquals(1, o_Late.m_Events.size());
	}

	/**
	 * Sends one request and collects answers until 1.5 s pass with nothing more. The timeout is
	 * how the loop ends, not an error.
	 */
	static List<String> exchange(DatagramSocket p_Socket, String p_Request, int p_Port) throws Exception {
		byte[] byteArray_Send = p_Request.getBytes(ServerAutoDetect.CHARSET);
		p_Socket.send(new DatagramPacket(byteArray_Send, byteArray_Send.length, InetAddress.getByName("127.0.0.1"), p_Port));
		List<String> o_Answers = new ArrayList<String>();
		p_Socket.setSoTimeout(1500);
		byte[] byteArray_Received = new byte[ServerAutoDetect.BYTEBUFFERSIZE];
		try {
			while (true) {
				DatagramPacket o_Packet = new DatagramPacket(byteArray_Received, byteArray_Received.length);
				p_Socket.receive(o_Packet);
				o_Answers.add(new String(o_Packet.getData(), 0, o_Packet.getLength(), ServerAutoDetect.CHARSET));
			}
		} catch (SocketTimeoutException e) {
			return o_Answers;
		}
	}

	@Test
	void serverAnswersWellFormedRequestsOnly() throws Exception {
		ServerAutoDetect_Server.startServerAutoDetect("S8", "T8", "Maps", 16011, 8080, "extra", "Proj");
		ServerAutoDetect_Server.startServerAutoDetect("S8b", "T8", "Maps", 16012, 8081, "", "");
		ServerAutoDetect_Server.startServerAutoDetect("S8c", "T8c", "Maps", 16013, 8082, "", "");
		Thread.sleep(CYCLE);
		try (DatagramSocket o_Socket = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
			List<String> o_Answers = exchange(o_Socket, "#SAD##,#T8", 16011);
			// Both T8 servers answer, S8b too even though it listens on 16012. Since their order
			// can vary, the answer for S8 is picked out by its prefix. Its fields are task ID,
			// task name, server ID, computer, service port, IP, addition and project name.
			assertEquals(2, o_Answers.size());
			String stringFirst = o_Answers.get(0).startsWith("#SAD##,#T8#,#Maps#,#S8#,#") ? o_Answers.get(0) : o_Answers.get(1);
			assertEquals("#SAD##,#T8#,#Maps#,#S8#,#" + ServerAutoDetect_Server.s_ComputerName + "#,#8080#,#127.0.0.1#,#extra#,#Proj", stringFirst);
			// A request without the leading "#", or one with no task part, gets no answer.
			assertEquals(0, exchange(o_Socket, "SAD##,#T8", 16011).size());
			assertEquals(0, exchange(o_Socket, "#SAD#", 16011).size());
		}
	}

	/**
	 * Counts the live threads with the IPv6 listener thread name.
	 */
	static long listenerThreads() {
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("ServerAutoDetect_ServerIP6")).count();
	}

	@Test
	void restartedServerListensOnPort15110WithOneThread() throws Exception {
		// Waiting until the IPv6 listener is running makes the stop hit a running listener. After
		// the restart, exactly one listener thread exists, and it answers on port 15110.
		ServerAutoDetect_Server.startServerAutoDetect("S11", "T11", "Maps", 16016, 8080, "", "");
		waitFor(() -> ServerAutoDetect_Server.s_IsMulticastRunning_IP6);
		ServerAutoDetect_Server.stopServerAutoDetect();
		ServerAutoDetect_Server.startServerAutoDetect("S11", "T11", "Maps", 16016, 8080, "", "");
		assertEquals(1, listenerThreads());
		waitFor(() -> ServerAutoDetect_Server.s_IsMulticastRunning_IP6);
		try (DatagramSocket o_Socket = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
			assertEquals(1, exchange(o_Socket, "#SAD##,#T11", 15110).size());
		}
	}

	@Test
	void clientDropsMalformedAnswers() throws Exception {
		Recorder o_Recorder = new Recorder();
		// The peer plays the server. It first checks the request text, then sends three answers:
		// one with too few fields, one with a non-numeric port and one valid one.
		try (DatagramSocket o_Peer = new DatagramSocket(new InetSocketAddress("127.0.0.1", 16014))) {
			ServerAutoDetect_Client o_Client = ServerAutoDetect_Client.startServerAutoDetect(o_Recorder, "T9", 16014);
			o_Peer.setSoTimeout(8 * CYCLE);
			DatagramPacket o_Request = new DatagramPacket(new byte[100], 100);
			o_Peer.receive(o_Request);
			assertEquals("#SAD##,#T9", new String(o_Request.getData(), 0, o_Request.getLength(), ServerAutoDetect.CHARSET));
			String[] stringAnswers = {"#SAD##,#T9#,#Maps#,#Short#,#PC#,#8080", "#SAD##,#T9#,#Maps#,#BadPort#,#PC#,#80x#,#127.0.0.1",
				"#SAD##,#T9#,#Maps#,#Good#,#PC#,#8080#,#127.0.0.1"};
			for (String stringAnswer : stringAnswers) {
				byte[] byteArray_Send = stringAnswer.getBytes(ServerAutoDetect.CHARSET);
				o_Peer.send(new DatagramPacket(byteArray_Send, byteArray_Send.length, o_Request.getSocketAddress()));
			}
			waitFor(() -> o_Recorder.has("Added:Good"));
			// Only the valid answer is added. Its missing project name field reads as "".
			assertEquals(1, o_Client.getDetectedServerCount());
			assertEquals("", o_Client.getDetectedServer_ByID("Good").getServerProjectName());
		}
	}
}
