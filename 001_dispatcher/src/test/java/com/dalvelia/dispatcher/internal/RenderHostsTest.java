/*
 * Checks that RenderHosts finds a mapped alternate by host and index, and throws
 * OutOfAlternativesException past the list's end or for an unmapped host.
 */
package com.dalvelia.dispatcher.internal;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.Test;

public class RenderHostsTest {

	@Test
	public void resolveAlternateByIpAndByName() throws Exception {
		RenderHost first = new RenderHost("ren1:8091", null);
		RenderHost second = new RenderHost("ren2:8091", "https://load2:9000");
		RenderHosts hosts = new RenderHosts();
		hosts.put("localhost", Arrays.asList(first, second));
		hosts.put("no-such-host.invalid", Arrays.asList(second));
		assertSame(first, hosts.resolveAlternate("localhost", 0));
		assertSame(second, hosts.resolveAlternate("127.0.0.1", 1));
		for (String[] miss : new String[][] { { "localhost", "2" }, { "unmapped-host", "0" } }) {
			try {
				hosts.resolveAlternate(miss[0], Integer.parseInt(miss[1]));
				fail(miss[0]);
			} catch (OutOfAlternativesException e) {
				// expected
			}
		}
	}
}
