/*
 * Reads the same dispatcher settings from two XML layouts through ConfigFile and checks that they
 * give equal ConfigContent. ProxyXml keeps values in attributes under a content root, and
 * ConfigXml keeps them in child elements under config, devices and dispatcher-device. Each test
 * writes its XML to a fresh temporary file with read(), which also checks the loc field. The test
 * then inspects either the parsed fields or the JSON form that asJSONString returns.
 */
package com.dalvelia.dispatcher.cfg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfigFileTest {

	/**
	 * Attribute layout: a server's host and an alternate's load URL are attributes, and two
	 * loading options both cover subnet 10.1. The &amp; entities decode to a leading ampersand, so
	 * the loading parameters read as &l=1.
	 */
	static final String ProxyXml = "<content>"
			+ "<selection><subnet>127.0</subnet><subnet>10.1</subnet><single>192.168.5.5</single></selection>"
			+ "<mapping><server host='localhost'><alternate>127.0.0.1:8091</alternate>"
			+ "<alternate load='https://127.0.0.1:8093'>127.0.0.1:8092</alternate></server></mapping>"
			+ "<aet ip='10.1.2.3' aet='PACS_A' site='Site A' host='pacs-a'/>"
			+ "<loading>&amp;l=1</loading><rendering>&amp;r=1</rendering>"
			+ "<loadingoptions><loadingoption option='a=1'><subnet>10.1</subnet><single>10.1.2.3</single></loadingoption>"
			+ "<loadingoption option='b=2'><subnet>10.1</subnet></loadingoption></loadingoptions>"
			+ "<renderingoptions><renderingoption option='c=3'><single>10.1.2.3</single></renderingoption></renderingoptions>"
			+ "<validatessl>false</validatessl><stickysessions>true</stickysessions></content>";

	/**
	 * Element layout of the same settings, with hostname, alternate-ext view and load, and option
	 * elements; it has no validatessl or stickysessions element.
	 */
	static final String ConfigXml = "<config><devices><dispatcher-device>"
			+ "<selection><subnet>127.0</subnet><subnet>10.1</subnet><single>192.168.5.5</single></selection>"
			+ "<mapping><server><hostname>localhost</hostname><alternate>127.0.0.1:8091</alternate>"
			+ "<alternate-ext><view>127.0.0.1:8092</view><load>https://127.0.0.1:8093</load></alternate-ext></server></mapping>"
			+ "<aets><aet><ip>10.1.2.3</ip><title>PACS_A</title><site>Site A</site><host>pacs-a</host><vendor>v</vendor></aet></aets>"
			+ "<loading>&amp;l=1</loading><rendering>&amp;r=1</rendering>"
			+ "<loadingoptions><loadingoption><option>a=1</option><subnet>10.1</subnet><single>10.1.2.3</single></loadingoption>"
			+ "<loadingoption><option>b=2</option><subnet>10.1</subnet></loadingoption></loadingoptions>"
			+ "<renderingoptions><renderingoption><option>c=3</option><single>10.1.2.3</single></renderingoption></renderingoptions>"
			+ "</dispatcher-device></devices></config>";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The name becomes the file name in the temporary folder, so the tests pass proxy.xml or
	 * config.xml to match the layout; loc must hold the file's absolute path.
	 */
	ConfigContent read(String name, String xml) throws Exception {
		File file = tmp.newFile(name);
		Files.write(file.toPath(), xml.getBytes("UTF-8"));
		ConfigContent cont = new ConfigFile().read(file);
		assertNotNull(name, cont);
		assertEquals(file.getAbsolutePath(), cont.loc);
		return cont;
	}

	@Test
	public void proxyXmlAndConfigXmlReadAlike() throws Exception {
		ConfigContent proxy = read("proxy.xml", ProxyXml);
		ConfigContent config = read("config.xml", ConfigXml);
		for (ConfigContent cont : Arrays.asList(proxy, config)) {
			assertEquals(new HashSet<>(Arrays.asList("127.0", "10.1")), cont.selection);
			assertEquals(new HashSet<>(Arrays.asList("192.168.5.5")), cont.single);
			// Two loading options list subnet 10.1, and their option strings are joined with an
			// ampersand in file order into a=1&b=2; only the first also lists 10.1.2.3.
			assertEquals("a=1&b=2", cont.loadingOptions.get("10.1"));
			assertEquals("a=1", cont.loadingOptions.get("10.1.2.3"));
			assertEquals("c=3", cont.renderingOptions.get("10.1.2.3"));
			assertEquals("[127.0.0.1:8091, 127.0.0.1:8092 (load: https://127.0.0.1:8093)]",
					cont.renHosts.getMappings().get(0).getAlternatives().toString());
		}
		// loc differs by path, so it is cleared on both. Both strings are then parsed and printed
		// again by JSONObject, so only content is compared. Equal JSON also requires the element
		// layout to give the same ssl and sticky flags as the attribute one.
		proxy.loc = config.loc = null;
		assertEquals(new JSONObject(proxy.asJSONString()).toString(), new JSONObject(config.asJSONString()).toString());
	}

	@Test
	public void asJSONStringHoldsTheConfig() throws Exception {
		JSONObject json = new JSONObject(read("proxy.xml", ProxyXml).asJSONString());
		assertEquals(new HashSet<>(Arrays.asList("127.0", "10.1")), new HashSet<>(json.getJSONArray("selection").toList()));
		assertEquals(Arrays.asList("192.168.5.5"), json.getJSONArray("single").toList());
		assertEquals("&l=1", json.getString("lparams"));
		assertEquals("&r=1", json.getString("rparams"));
		assertEquals(false, json.getBoolean("sslvali"));
		assertEquals(true, json.getBoolean("stickys"));
		assertEquals("PACS_A", json.getJSONObject("aets").getJSONObject("10.1.2.3").getString("aet"));
		assertEquals("Site A", json.getJSONObject("aets").getJSONObject("10.1.2.3").getString("name"));
		// Mapping keys in the JSON are addresses, so host localhost appears as 127.0.0.1. Index 1
		// is the second alternate, whose https load URL gives the protocol.
		assertEquals("127.0.0.1:8092", json.getJSONObject("mapping").getJSONArray("127.0.0.1").getJSONObject(1).getString("renHost"));
		assertEquals("https", json.getJSONObject("mapping").getJSONArray("127.0.0.1").getJSONObject(1).getString("loadProt"));
		assertEquals("a=1&b=2", json.getJSONObject("optsLoa").getString("10.1"));
		assertEquals("c=3", json.getJSONObject("optsRen").getString("10.1.2.3"));
	}

	@Test
	public void configXmlOptionWithOnlySubnetsLoads() throws Exception {
		// A minimal device with a rendering option limited to a subnet and a loading option
		// limited to one address; each is still read.
		String xml = "<config><devices><dispatcher-device><loading>x=0</loading>"
				+ "<renderingoptions><renderingoption><option>c=3</option><subnet>10.2</subnet></renderingoption></renderingoptions>"
				+ "<loadingoptions><loadingoption><option>s=1</option><single>10.2.0.1</single></loadingoption></loadingoptions>"
				+ "</dispatcher-device></devices></config>";
		ConfigContent cont = read("config.xml", xml);
		assertEquals("c=3", cont.renderingOptions.get("10.2"));
		assertEquals("s=1", cont.loadingOptions.get("10.2.0.1"));
	}
}
