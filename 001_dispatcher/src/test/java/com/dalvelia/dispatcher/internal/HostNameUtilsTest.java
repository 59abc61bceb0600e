/*
 * Checks HostNameUtils.check on an IPv4 address, short and full IPv6 forms, a dotless name
 * (Hostname) and a dotted one (FQDN), and that isIP holds for the address types.
 */
package com.dalvelia.dispatcher.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HostNameUtilsTest {

	@Test
	public void checkClassifiesHostForms() {
		assertEquals(HostNameUtils.Type.IPv4, HostNameUtils.check("10.1.2.3"));
		assertEquals(HostNameUtils.Type.IPv6, HostNameUtils.check("fe80::1"));
		assertEquals(HostNameUtils.Type.IPv6, HostNameUtils.check("0:0:0:0:0:0:0:1"));
		assertEquals(HostNameUtils.Type.Hostname, HostNameUtils.check("render1"));
		assertEquals(HostNameUtils.Type.FQDN, HostNameUtils.check("render1.example.org"));
		assertTrue(HostNameUtils.isIP(HostNameUtils.check("10.1.2.3")));
		assertFalse(HostNameUtils.isIP(HostNameUtils.check("render1.example.org")));
	}
}
