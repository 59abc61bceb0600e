/*
 * Runs the built web app from target/003_dispatcher, including the compiled GWT module, in an
 * embedded Jetty on a free loopback port, so it needs the packaged build. The tests reach the app
 * in three ways. They send raw GWT RPC posts through send(), make plain servlet requests while
 * System.out is captured, and load the host page in an HtmlUnit browser.
 */
package com.dalvelia.web.dispatcher.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalvelia.web.dispatcher.shared.DispatcherContent;
import com.gargoylesoftware.htmlunit.BrowserVersion;
import com.gargoylesoftware.htmlunit.WebClient;
import com.gargoylesoftware.htmlunit.WebConsole;
import com.gargoylesoftware.htmlunit.html.HtmlPage;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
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
public class DispatcherAppIT {

	static Server server;
	static String base;

	@BeforeClass
	public static void start() throws Exception {
		server = new Server();
		ServerConnector conn = new ServerConnector(server);
		conn.setHost("127.0.0.1");
		server.addConnector(conn);
		WebAppContext app = new WebAppContext("target/003_dispatcher", "/");
		app.setParentLoaderPriority(true);
		server.setHandler(app);
		server.start();
		base = "http://127.0.0.1:" + conn.getLocalPort();
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	/** Sends an HTTP request; returns the body and the session cookie. */
	static String[] send(String method, String path, String body, String... headers) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
		c.setRequestMethod(method);
		// headers must not be null here, and an error status makes getInputStream throw, which
		// fails the calling test.
		for (int i = 0; i < headers.length; i += 2)
			c.setRequestProperty(headers[i], headers[i + 1]);
		if (body != null) {
			c.setDoOutput(true);
			try (OutputStream out = c.getOutputStream()) {
				out.write(body.getBytes("UTF-8"));
			}
		}
		Scanner in = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A");
		String cookie = c.getHeaderField("Set-Cookie");
		return new String[] { in.hasNext() ? in.next() : "", cookie == null ? null : cookie.split(";")[0] };
	}

	/** Calls DispatcherService.request() as the GWT client does. */
	static String[] rpcRequest(String cookie) throws Exception {
		// A GWT RPC request in stream version 7 with flags 0. It holds a table of four strings
		// (module base, policy name 0, service interface and method name), their indexes 1 to 4,
		// and zero arguments.
		String payload = "7|0|4|" + base + "/dispatcher/|0|com.dalvelia.web.dispatcher.client.DispatcherService|request|1|2|3|4|0|";
		return send("POST", "/dispatcher/WADOParameterRequestService", payload, "Content-Type", "text/x-gwt-rpc; charset=utf-8",
				"X-GWT-Permutation", "0", "X-GWT-Module-Base", base + "/dispatcher/", "Cookie", cookie == null ? "" : cookie);
	}

	@Test
	public void rpcRequestAnswersTheSessionsContent() throws Exception {
		String[] first = rpcRequest(null);
		// With no session the service answers null, which GWT writes as //OK[0,[],0,7].
		assertEquals("//OK[0,[],0,7]", first[0]);
		// The cookie is name=value, and the value may carry a dot and a node suffix that the map
		// key lacks, so everything from the first dot is dropped: abc.node0 becomes abc.
		String sessionId = first[1].substring(first[1].indexOf('=') + 1).replaceAll("\\..*", "");
		// The map is the same singleton the servlet reads, since the app loads classes from the
		// test class path first.
		DispatcherContentMap.getInstance().put(sessionId, new DispatcherContent());
		String second = rpcRequest(first[1])[0];
		assertTrue(second, second.startsWith("//OK") && second.contains("com.dalvelia.web.dispatcher.shared.DispatcherContent"));
	}

	@Test
	public void servletPrintsWhichMethodArrived() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// The servlet runs in this JVM, so replacing System.out captures its prints; the original
		// stream is restored in finally.
		System.setOut(new PrintStream(buf, true));
		try {
			send("GET", "/DispatcherServlet", null);
			send("POST", "/DispatcherServlet", "");
		} finally {
			System.setOut(out);
		}
		assertEquals("Dispatcher Servlet (GET)\nDispatcher Servlet (POST)\n", buf.toString().replace("\r", ""));
	}

	@Test
	public void pageShowsLabelAndLogsToConsole() throws Exception {
		List<String> console = new ArrayList<>();
		try (WebClient browser = new WebClient(BrowserVersion.CHROME)) {
			// A dynamic proxy implements the console logger: its is... methods answer true, so
			// every level is on, and each log call adds its first argument to console.
			browser.getWebConsole().setLogger((WebConsole.Logger) Proxy.newProxyInstance(getClass().getClassLoader(),
					new Class<?>[] { WebConsole.Logger.class },
					(proxy, method, args) -> method.getName().startsWith("is") ? true : console.add(String.valueOf(args[0]))));
			HtmlPage page = browser.getPage(base + "/Dispatcher.html");
			// Gives the GWT module up to 5000 ms to load and run.
			browser.waitForBackgroundJavaScript(5000);
			assertEquals("DALVELIA Viewing Dispatcher", page.getElementById("dispatcher-content").asNormalizedText());
		}
		assertFalse(console.isEmpty());
		assertTrue(console.toString(), console.toString().contains("Not implemented."));
	}
}
