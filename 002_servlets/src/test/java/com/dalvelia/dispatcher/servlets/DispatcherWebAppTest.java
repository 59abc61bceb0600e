/*
 * Runs the dispatcher web app from src/main/webapp in an embedded Jetty on a free loopback port,
 * next to two RenderServer instances whose lastQuery and lastBody show what reached them. Each
 * test first writes proxy.xml into the temporary config folder with config() and reloads the
 * Config singleton. It then drives the servlets over HTTP with call() and checks the answers and
 * the render servers' requests. The server, render servers and Config singleton are shared, so
 * each test sets its own configuration first.
 */
package com.dalvelia.dispatcher.servlets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalvelia.config.ConfigResolver;
import com.dalvelia.dispatcher.cfg.Config;
import com.dalvelia.dispatcher.logging.SysLog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Scanner;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import renderserver.RenderServer;

/**
 * The dispatcher web app as web.xml wires it, in an embedded Jetty, with render server stand-ins.
 */
public class DispatcherWebAppTest {

	static final String Study = "aet=wado:http://localhost:8042/wado&patID=P1&studyIDs=1.2&seriesIDs=1.2.3&instanceIDs=1.2.3.4";

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	static Server server;
	static String base;
	static RenderServer ren1, ren2;
	static String stickyBeforeUse;

	@BeforeClass
	public static void start() throws Exception {
		ren1 = new RenderServer(0);
		ren2 = new RenderServer(0);
		System.setProperty(ConfigResolver.ConfigDirProperty, tmp.getRoot().getAbsolutePath());
		server = new Server();
		ServerConnector conn = new ServerConnector(server);
		conn.setHost("127.0.0.1");
		server.addConnector(conn);
		WebAppContext app = new WebAppContext("src/main/webapp", "/");
		// Classes come from the test's class path first, so Config, SysLog and the other
		// singletons the test touches are the ones the servlets use.
		app.setParentLoaderPriority(true);
		server.setHandler(app);
		server.start();
		base = "http://127.0.0.1:" + conn.getLocalPort();
		// Read here so that the sticky page is seen before any test makes a viewer request,
		// whatever order the tests run in.
		stickyBeforeUse = call("GET", "/sticky", null, null)[1];
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
		ren1.stop();
		ren2.stop();
	}

	/** Writes proxy.xml with the alternates for localhost and reloads it. */
	static void config(String... alternates) throws Exception {
		StringBuilder alts = new StringBuilder();
		for (String alt : alternates)
			alts.append("<alternate").append(alt).append("</alternate>");
		// Subnet 127.0 selects the test's own loopback requests; lp=1 and rp=2 come back in the
		// render server query and the frame URL.
		Files.write(new File(tmp.getRoot(), "proxy.xml").toPath(), ("<content><selection><subnet>127.0</subnet></selection>"
				+ "<mapping><server host='localhost'>" + alts + "</server></mapping>"
				+ "<loading>&amp;lp=1</loading><rendering>&amp;rp=2</rendering><stickysessions>true</stickysessions></content>").getBytes("UTF-8"));
		Config.getInstance().reload();
	}

	static String at(RenderServer rs) {
		return ">127.0.0.1:" + rs.getPort();
	}

	/**
	 * The socket is closed on return, so the port is most likely free and connections to it are
	 * refused, which makes an alternate that cannot be reached.
	 */
	static String deadPort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return ">127.0.0.1:" + s.getLocalPort();
		}
	}

	/** Returns status, body and session cookie. */
	static String[] call(String method, String path, String form, String... headers) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
		c.setRequestMethod(method);
		// Headers come as name, value pairs; headers is null when a caller passes a lone null as
		// the varargs argument, as start() does.
		for (int i = 0; headers != null && i < headers.length; i += 2)
			c.setRequestProperty(headers[i], headers[i + 1]);
		if (form != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = c.getOutputStream()) {
				out.write(form.getBytes("UTF-8"));
			}
		}
		int status = c.getResponseCode();
		// For error codes the body is only in the error stream, which can be null when there is no
		// body.
		InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
		Scanner body = new Scanner(in == null ? new ByteArrayInputStream(new byte[0]) : in, "UTF-8").useDelimiter("\\A");
		String cookie = c.getHeaderField("Set-Cookie");
		return new String[] { String.valueOf(status), body.hasNext() ? body.next() : "", cookie == null ? null : cookie.split(";")[0] };
	}

	@Test
	public void webViewerLoadsOnFirstAlternateAndAnswersFramePage() throws Exception {
		config(at(ren1), at(ren2));
		String[] rsp = call("GET", "/viewer?" + Study, null);
		assertEquals("200", rsp[0]);
		// The session ID is generated, so it is read back from the query the render server got
		// before the expected query is built.
		String sId = ren1.lastQuery.replaceAll(".*&sId=([^&]*)&.*", "$1");
		assertEquals("load=spirit-wado:http://localhost:8042/wado&sId=" + sId + "&patID=P1&lp=1", ren1.lastQuery);
		assertEquals("{\"1.2\":{\"1.2.3\":[\"1.2.3.4\"]}}", ren1.lastBody);
		assertTrue(rsp[1], rsp[1].contains("function onLoad()"));
		assertTrue(rsp[1], rsp[1].contains("src='http://127.0.0.1:" + ren1.getPort() + "/va/renderer.html?sId=" + sId + "&rp=2'"));
		assertEquals("200", call("OPTIONS", "/viewer", null)[0]);
		// P%261%3D2 is a patient ID holding an ampersand and an equals sign; it must stay encoded
		// in the forwarded query so it does not split into extra parameters.
		call("GET", "/viewer?" + Study.replace("P1", "P%261%3D2"), null);
		assertTrue(ren1.lastQuery, ren1.lastQuery.contains("&patID=P%261%3D2&"));
	}

	@Test
	public void postFailsOverToNextAlternate() throws Exception {
		config(deadPort(), at(ren2));
		String[] rsp = call("POST", "/viewer", Study);
		assertEquals("200", rsp[0]);
		assertTrue(rsp[1], rsp[1].contains("src='http://127.0.0.1:" + ren2.getPort() + "/va/renderer.html"));
	}

	@Test
	public void noAlternateLeftAnswers500() throws Exception {
		config(deadPort(), deadPort());
		String[] rsp = call("GET", "/viewer?" + Study, null);
		assertEquals("500", rsp[0]);
		assertEquals("Renderserver not available for: localhost", rsp[1]);
	}

	@Test
	public void stickySessionKeepsItsPatientOnItsHost() throws Exception {
		config(deadPort(), at(ren2));
		String cookie = call("GET", "/viewer?" + Study, null)[2];
		config(at(ren1), at(ren2));
		// The first request landed on ren2 because the first alternate was closed. Now ren1 comes
		// first again, yet the same session and patient stay on ren2, while a new patient in that
		// session goes to ren1.
		String again = call("GET", "/viewer?" + Study, null, "Cookie", cookie)[1];
		assertTrue(again, again.contains("127.0.0.1:" + ren2.getPort() + "/va/renderer.html"));
		String other = call("GET", "/viewer?" + Study.replace("P1", "P2"), null, "Cookie", cookie)[1];
		assertTrue(other, other.contains("127.0.0.1:" + ren1.getPort() + "/va/renderer.html"));
	}

	@Test
	public void forwardedClientsGetNotSupportedPageOrHttpsFrame() throws Exception {
		config(at(ren1));
		String[] rsp = call("GET", "/viewer?" + Study, null, "X-Forwarded-For", "10.9.8.7");
		assertTrue(rsp[1], rsp[1].contains("not available for this client"));
		config(" load='http://127.0.0.1:" + ren1.getPort() + "'" + at(ren1));
		// A forwarded address inside the subnet gets a frame URL with https, though the
		// alternate's load URL says http.
		rsp = call("GET", "/viewer?" + Study, null, "X-Forwarded-For", "127.0.5.5");
		assertTrue(rsp[1], rsp[1].contains("src='https://127.0.0.1:" + ren1.getPort() + "/va/renderer.html"));
	}

	@Test
	public void decisionTellsNewViewerByAddress() throws Exception {
		config(at(ren1));
		assertEquals("{\"new\":true}", call("GET", "/decision", null)[1]);
		assertEquals("{\"new\":false}", call("GET", "/decision", null, "X-Forwarded-For", "10.9.8.7")[1]);
	}

	@Test
	public void configPageAsHtmlJsonAndError() throws Exception {
		config(at(ren1));
		String html = call("GET", "/config", null)[1];
		assertTrue(html, html.contains("<div class='sub'>  127.0<br></div>") && html.contains("Loading   params: &lp=1"));
		JSONObject json = new JSONObject(call("GET", "/config?ContentType=application/json", null)[1]);
		assertEquals("&rp=2", json.getJSONObject("Rendering params").getString("Parameters"));
		String dir = System.getProperty(ConfigResolver.ConfigDirProperty);
		// No reload runs before the next request, so its error shows that the page itself looks up
		// the config in the new, empty folder; the finally block restores the folder and reloads.
		System.setProperty(ConfigResolver.ConfigDirProperty, tmp.newFolder().getAbsolutePath());
		try {
			assertTrue(call("GET", "/config", null)[1].contains("Error: Could not load config"));
		} finally {
			System.setProperty(ConfigResolver.ConfigDirProperty, dir);
			Config.getInstance().reload();
		}
	}

	@Test
	public void logPageShowsMessagesOldestFirst() throws Exception {
		SysLog.log("first marker");
		SysLog.log("second marker");
		String page = call("GET", "/log", null)[1];
		// An index above 0 also proves the first marker is present, since indexOf gives -1 for a
		// missing one.
		assertTrue(page, page.indexOf("first marker") < page.indexOf("second marker") && page.indexOf("first marker") > 0);
		assertTrue(page, page.contains("Access Logs") && page.contains("Web viewer"));
	}

	@Test
	public void stickyPageBeforeAndAfterProxyUse() throws Exception {
		assertTrue(stickyBeforeUse, stickyBeforeUse.contains("Session Sticky Container not initialized yet."));
		config(at(ren1));
		call("GET", "/viewer?" + Study.replace("P1", "P-sticky"), null);
		String page = call("GET", "/sticky", null)[1];
		assertTrue(page, page.contains("<td>P-sticky</td><td>127.0.0.1:" + ren1.getPort() + "</td>"));
		call("GET", "/viewer?" + Study.replace("P1", "M%C3%BCller"), null);
		page = call("GET", "/sticky", null)[1];
		assertTrue(page, page.contains("<td>M&uuml;ller</td>"));
	}

	@Test
	public void telemetryAnswersOk() throws Exception {
		assertEquals("{\"sys\":\"OK\"}", call("GET", "/telemetry", null)[1]);
		assertEquals("{\"sys\":\"OK\"}", call("GET", "/telemetry", null)[1]);
	}
}
