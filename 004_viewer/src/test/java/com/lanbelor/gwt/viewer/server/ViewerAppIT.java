/*
 * Runs the built viewer web app from target/004_viewer in an embedded Jetty on a free loopback
 * port. It checks the receiver servlet, which stores request parameters per session and redirects,
 * and the GWT RPC service, which returns those parameters. It also checks, in HtmlUnit, the page
 * that displays them. Stored parameters are read back from the WADOParameterSessionMap singleton
 * through the session cookie.
 */
package com.lanbelor.gwt.viewer.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.gargoylesoftware.htmlunit.BrowserVersion;
import com.gargoylesoftware.htmlunit.WebClient;
import com.gargoylesoftware.htmlunit.html.HtmlPage;
import com.lanbelor.gwt.viewer.client.WADOParameter;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The built web app (GWT compile included), as web.xml wires it, in an embedded Jetty.
 */
public class ViewerAppIT {

	/**
	 * Single names one study, series and instance; Multi lists two loadWADOIDs values instead.
	 */
	static final String Single = "applet=viewer.html&aet=PACS_A&patIDs=P1&studyIDs=1.2&seriesIDs=1.2.3&instanceIDs=1.2.3.4&hangingProtocol=HP1";
	static final String Multi = "applet=viewer.html&aet=PACS_A&patIDs=P1&loadWADOIDs=a&loadWADOIDs=b&hangingProtocol=HP1";

	static Server server;
	static String base;

	@BeforeClass
	public static void start() throws Exception {
		server = new Server();
		ServerConnector conn = new ServerConnector(server);
		conn.setHost("127.0.0.1");
		server.addConnector(conn);
		WebAppContext app = new WebAppContext("target/004_viewer", "/");
		app.setParentLoaderPriority(true);
		server.setHandler(app);
		server.start();
		base = "http://127.0.0.1:" + conn.getLocalPort();
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	/** Sends an HTTP request, following no redirect; returns status, body, Location and session cookie. */
	static String[] send(String method, String path, String body, String... headers) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
		// Redirects are not followed, so the 302 status and its Location header stay visible.
		c.setInstanceFollowRedirects(false);
		c.setRequestMethod(method);
		for (int i = 0; i < headers.length; i += 2)
			c.setRequestProperty(headers[i], headers[i + 1]);
		if (body != null) {
			c.setDoOutput(true);
			try (OutputStream out = c.getOutputStream()) {
				out.write(body.getBytes("UTF-8"));
			}
		}
		int status = c.getResponseCode();
		InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
		Scanner text = new Scanner(in, "UTF-8").useDelimiter("\\A");
		String cookie = c.getHeaderField("Set-Cookie");
		return new String[] { String.valueOf(status), text.hasNext() ? text.next() : "", c.getHeaderField("Location"),
				cookie == null ? null : cookie.split(";")[0] };
	}

	static WADOParameter stored(String cookie) {
		// The cookie value, cut at its first dot, is the map's session key.
		return WADOParameterSessionMap.getInstance().get(cookie.substring(cookie.indexOf('=') + 1).replaceAll("\\..*", ""));
	}

	@Test
	public void receiverStoresParametersAndRedirectsToLocalTarget() throws Exception {
		// Multi with HP2 and a study ID. The relative target viewer.html is answered with a
		// redirect to it under base, and the repeated loadWADOIDs values are kept in order.
		String[] rsp = send("POST", "/WADOParameterReceiverService", Multi.replace("HP1", "HP2") + "&studyIDs=1.2",
				"Content-Type", "application/x-www-form-urlencoded");
		assertEquals("302", rsp[0]);
		assertEquals(base + "/viewer.html", rsp[2]);
		WADOParameter param = stored(rsp[3]);
		assertEquals("PACS_A|P1|1.2|HP2|viewer.html", param.getAet() + "|" + param.getPatIDs() + "|" + param.getStudyIDs()
				+ "|" + param.getHPName() + "|" + param.getApplet());
		assertArrayEquals(new String[] { "a", "b" }, param.getMulti());
		// Without hangingProtocol the stored name is empty, not null.
		assertEquals("", stored(send("GET", "/WADOParameterReceiverService?applet=viewer.html", null)[3]).getHPName());
	}

	@Test
	public void receiverRefusesTargetOnAnotherHost() throws Exception {
		for (String target : new String[] { "http://elsewhere.example/viewer.html", "//elsewhere.example/viewer.html" })
			assertEquals(target, "400", send("GET", "/WADOParameterReceiverService?aet=A&applet=" + target, null)[0]);
		assertEquals("302", send("GET", "/WADOParameterReceiverService?aet=A&applet=http://127.0.0.1/viewer.html", null)[0]);
	}

	@Test
	public void rpcRequestAnswersTheSessionsParameters() throws Exception {
		// The policy strong name is the name of the .gwt.rpc file the build wrote into the module
		// folder.
		String policy = new File("target/004_viewer/viewer").list((dir, name) -> name.endsWith(".gwt.rpc"))[0].replace(".gwt.rpc", "");
		String payload = "7|0|4|" + base + "/viewer/|" + policy + "|com.lanbelor.gwt.viewer.client.WADOParameterRequestService|request|1|2|3|4|0|";
		String[] headers = { "Content-Type", "text/x-gwt-rpc; charset=utf-8", "X-GWT-Permutation", "0", "Cookie", "" };
		// The empty cookie means no session, so the service answers null.
		assertEquals("//OK[0,[],0,7]", send("POST", "/viewer/WADOParameterRequestService", payload, headers)[1]);
		// The receiver's session cookie replaces the empty Cookie value, so the second call finds
		// the Single parameters.
		headers[5] = send("GET", "/WADOParameterReceiverService?" + Single, null)[3];
		String rsp = send("POST", "/viewer/WADOParameterRequestService", payload, headers)[1];
		assertTrue(rsp, rsp.startsWith("//OK") && rsp.contains("\"PACS_A\"") && rsp.contains("\"1.2.3.4\"") && rsp.contains("\"HP1\""));
	}

	@Test
	public void pageCallsInitialDisplayOrMultiDisplayOnce() throws Exception {
		try (WebClient browser = new WebClient(BrowserVersion.CHROME)) {
			// The browser follows the redirect to the viewer page; the viewer-calls element shows
			// the call the page made.
			HtmlPage page = browser.getPage(base + "/WADOParameterReceiverService?" + Single);
			browser.waitForBackgroundJavaScript(4000);
			assertEquals("initialDisplay(PACS_A, P1, 1.2, 1.2.3, 1.2.3.4, HP1)", page.getElementById("viewer-calls").asNormalizedText().trim());
			// The same browser, and so the same session, now sends Multi; the element still shows
			// exactly one call, multiDisplay with the loadWADOIDs in order.
			page = browser.getPage(base + "/WADOParameterReceiverService?" + Multi);
			browser.waitForBackgroundJavaScript(4000);
			assertEquals("multiDisplay(PACS_A, P1, |-loadWADOIDs=a|-loadWADOIDs=b, HP1)", page.getElementById("viewer-calls").asNormalizedText().trim());
		}
	}
}
