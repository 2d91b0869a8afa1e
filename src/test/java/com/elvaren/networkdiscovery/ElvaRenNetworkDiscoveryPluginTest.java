/*
 * Tests the discover call of the network discovery plugin by starting scans through the page and
 * feeding advertised services, fake main-looper time or the activity's destruction to the host.
 * Each test then checks the candidates list or error that the bridge sends back.
 */
package com.elvaren.networkdiscovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elvaren.app.Page;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ElvaRenNetworkDiscoveryPluginTest {
	private final Page page = new Page();

	private String discover(String id, String options) throws Exception {
		return page.call(id, "ElvaRenNetworkDiscovery", "discover", options);
	}

	@Test
	public void discoverResolvesEachPort80HostOnceWithIpv6BracketedWithoutZone() throws Exception {
		discover("1", "{\"timeoutMs\":1000}");
		page.send("advertise printer 192.0.2.10 80");
		// The JVM writes fe80::1 out in full; an address without zero groups reads the same on Android.
		page.send("advertise nas fe80:1:2:3:4:5:6:7%2 80");
		page.send("advertise admin 192.0.2.11 8080");
		page.send("advertise printer 192.0.2.12 80");
		assertTrue(page.send("wait 1000").contains("{\"candidates\":[\"192.0.2.10\",\"[fe80:1:2:3:4:5:6:7]\"]}"));
	}

	@Test
	public void scanTimeIsClampedTo1000To5000WithDefault2500() throws Exception {
		String[][] cases = {{"{\"timeoutMs\":200}", "1000"}, {"{\"timeoutMs\":9000}", "5000"}, {"{}", "2500"}};
		for (String[] scan : cases) {
			// Each earlier scan has ended by its final wait, so reusing callback 1 is not rejected
			// as a second run.
			discover("1", scan[0]);
			// One millisecond short of the clamped time sends nothing, and one more ends the scan:
			// timeoutMs 200 stays silent at 999 ms and yields the empty list at 1000.
			assertEquals("", page.send("wait " + (Long.parseLong(scan[1]) - 1)));
			assertTrue(page.send("wait 1").contains("{\"candidates\":[]}"));
		}
	}

	@Test
	public void secondDiscoverWhileOneRunsIsRejected() throws Exception {
		discover("1", "{}");
		assertTrue(discover("2", "{}").contains("\"error\":{\"message\":\"A local network discovery is already running\"}"));
	}

	@Test
	public void destroyEndsARunningScanWithWhatWasFound() throws Exception {
		discover("1", "{\"timeoutMs\":5000}");
		page.send("advertise printer 192.0.2.10 80");
		assertTrue(page.send("destroy").contains("{\"candidates\":[\"192.0.2.10\"]}"));
	}
}
