/*
 * Tests DetectedServer on its own, with no sockets: which address becomes the server IP and how
 * the address list is ordered, how per-cycle flags for new, changed and detected are set, the IP
 * string helpers, and the clamp on the client refresh time. Each test builds a server through
 * server() and then feeds it addresses with addServerInetAddress, wrapped in multicastZyclusStart
 * and multicastZyclusEnd calls in the way the client would do for one refresh cycle.
 */
package BeldaVo;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetAddress;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;

// The rules behind detection, without the network: addresses here are values only.
public class DetectedServerTest {

	static InetAddress ip(String p_IP) throws Exception {
		return InetAddress.getByName(p_IP);
	}

	static ServerAutoDetect.DetectedServer server(String p_IP, boolean p_IsIP4) {
		// The identity fields are fixed, so only the starting address and the IP4 flag change from
		// one test to the next.
		return new ServerAutoDetect.DetectedServer("S", "T", "Maps", "PC", p_IP, 8080, false, p_IsIP4, "192.0.2.9", null, null);
	}

	/**
	 * Renders the stored addresses in their stored order, so assertions on this string check the
	 * ordering as well as the contents. getHostAddress writes IPv6 in full form, so fe80::7 comes
	 * out as fe80:0:0:0:0:0:0:7.
	 */
	static String addresses(ServerAutoDetect.DetectedServer p_Server) {
		ArrayList<String> o_IPs = new ArrayList<String>();
		for (InetAddress o_InetAddress : p_Server.getInetAddresses()) {
			o_IPs.add(ServerAutoDetect.cleanIPAddress(o_InetAddress.getHostAddress()));
		}
		return String.join(" ", o_IPs);
	}

	@Test
	void addressOrderAndServerIP() throws Exception {
		// The server starts from a scoped IPv6 address. The first IPv6 address added becomes the
		// server IP, without its scope. An IPv4 address then displaces it, and a later IPv6
		// address does not. The loopback address wins over both.
		ServerAutoDetect.DetectedServer o_Server = server("fe80::7%1", false);
		o_Server.addServerInetAddress(ip("fe80::7"), "fe80::9");
		assertEquals("fe80:0:0:0:0:0:0:7", o_Server.getServerIP());
		o_Server.addServerInetAddress(ip("192.0.2.7"), "192.0.2.9");
		o_Server.addServerInetAddress(ip("192.0.2.8"), "192.0.2.9");
		o_Server.addServerInetAddress(ip("192.0.2.7"), "192.0.2.9");
		assertEquals("192.0.2.7", o_Server.getServerIP());
		assertEquals("192.0.2.9", o_Server.getClientIP());
		o_Server.addServerInetAddress(ip("fe80::8"), "fe80::9");
		assertEquals("192.0.2.7", o_Server.getServerIP());
		o_Server.addServerInetAddress(ip("127.0.0.1"), "127.0.0.1");
		o_Server.addServerInetAddress(ip("::1"), "::1");
		o_Server.addServerInetAddress(ip("192.0.2.10"), "192.0.2.9");
		assertEquals("127.0.0.1", o_Server.getServerIP());
		o_Server.multicastZyclusEnd();
		assertEquals("127.0.0.1 192.0.2.7 192.0.2.8 fe80:0:0:0:0:0:0:7 fe80:0:0:0:0:0:0:8", addresses(o_Server));
		assertEquals("127.0.0.1", o_Server.getFirstIP());
	}

	@Test
	void cycleRules() throws Exception {
		ServerAutoDetect.DetectedServer o_Server = server("192.0.2.7", true);
		o_Server.addServerInetAddress(ip("192.0.2.7"), "192.0.2.9");
		o_Server.addServerInetAddress(ip("192.0.2.8"), "192.0.2.9");
		o_Server.multicastZyclusEnd();
		assertTrue(o_Server.isNew());
		assertFalse(o_Server.isChanged());
		assertTrue(o_Server.IsDetected());

		// In this cycle the same two addresses arrive in reverse order. That counts as neither new
		// nor changed, and the stored order stays .7 then .8.
		o_Server.multicastZyclusStart();
		o_Server.addServerInetAddress(ip("192.0.2.8"), "192.0.2.9");
		o_Server.addServerInetAddress(ip("192.0.2.7"), "192.0.2.9");
		o_Server.multicastZyclusEnd();
		assertFalse(o_Server.isNew());
		assertFalse(o_Server.isChanged());
		assertEquals("192.0.2.7 192.0.2.8", addresses(o_Server));

		// Here .8 is replaced by .10, which marks the server changed.
		o_Server.multicastZyclusStart();
		o_Server.addServerInetAddress(ip("192.0.2.7"), "192.0.2.9");
		o_Server.addServerInetAddress(ip("192.0.2.10"), "192.0.2.9");
		o_Server.multicastZyclusEnd();
		assertTrue(o_Server.isChanged());
		assertEquals("192.0.2.7 192.0.2.10", addresses(o_Server));

		// Losing an address also marks the server changed.
		o_Server.multicastZyclusStart();
		o_Server.addServerInetAddress(ip("192.0.2.7"), "192.0.2.9");
		o_Server.multicastZyclusEnd();
		assertTrue(o_Server.isChanged());

		o_Server.multicastZyclusStart();
		assertFalse(o_Server.setServerProjectName(null));
		assertTrue(o_Server.setServerProjectName("Proj"));
		o_Server.addServerInetAddress(ip("192.0.2.7"), "192.0.2.9");
		o_Server.multicastZyclusEnd();
		assertTrue(o_Server.isChanged());

		// In a cycle with no address at all, the server is no longer detected, and that loss also
		// counts as a change.
		o_Server.multicastZyclusStart();
		o_Server.multicastZyclusEnd();
		assertFalse(o_Server.IsDetected());
		assertTrue(o_Server.isChanged());
	}

	@Test
	void ipAddressHelpers() {
		// The slashes around the address are stripped. An empty string stays empty, and null comes
		// back as null.
		assertEquals("192.0.2.7", ServerAutoDetect.cleanIPAddress("//192.0.2.7/"));
		assertEquals("", ServerAutoDetect.cleanIPAddress(""));
		assertNull(ServerAutoDetect.cleanIPAddress(null));
		// The second address keeps its own address part but takes the first address's named scope
		// "%eth0", replacing "%3" or adding a scope where there was none. When the first address
		// has no scope, the second is returned unchanged.
		assertEquals("fe80::2%eth0", ServerAutoDetect.correctIP6Address("fe80::1%eth0", "fe80::2%3"));
		assertEquals("fe80::2%eth0", ServerAutoDetect.correctIP6Address("fe80::1%eth0", "fe80::2"));
		assertEquals("fe80::2%3", ServerAutoDetect.correctIP6Address("fe80::1", "fe80::2%3"));
		assertEquals("%1", ServerAutoDetect.correctIP6Address("%eth0", "%1"));
	}

	@Test
	void refreshTimeIsClamped() {
		// The refresh time is clamped to the range 1000 to 60000 ms. s_MulticastZyclusTime is
		// static and shared with every other test, so the finally block restores 1000.
		try {
			ServerAutoDetect_Client.setMutlicastRefreshTime(500);
			assertEquals(1000, ServerAutoDetect_Client.s_MulticastZyclusTime);
			ServerAutoDetect_Client.setMutlicastRefreshTime(90000);
			assertEquals(60000, ServerAutoDetect_Client.s_MulticastZyclusTime);
			ServerAutoDetect_Client.setMutlicastRefreshTime(2000);
			assertEquals(2000, ServerAutoDetect_Client.s_MulticastZyclusTime);
		} finally {
			ServerAutoDetect_Client.setMutlicastRefreshTime(1000);
		}
	}
}
