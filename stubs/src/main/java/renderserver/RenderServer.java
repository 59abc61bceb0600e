package renderserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;

/**
 * Stand-in for the render server, a renderer that is not rebuilt here. It answers the load
 * command (POST /va/cmd/control: prints its query and JSON body, answers 200) and the renderer
 * page (GET /va/renderer.html: a plain page naming the sId it was given).
 * Start: java -cp stubs/target/classes renderserver.RenderServer PORT
 */
public class RenderServer {

	protected final HttpServer server;
	/** The query and body of the last load command. */
	public volatile String lastQuery;
	public volatile String lastBody;

	public RenderServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/va/cmd/control", this::control);
		server.createContext("/va/renderer.html", this::renderer);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	protected void control(HttpExchange ex) throws IOException {
		lastQuery = ex.getRequestURI().getRawQuery();
		lastBody = new String(readAll(ex.getRequestBody()), "UTF-8");
		System.out.println("load " + URLDecoder.decode(lastQuery, "UTF-8") + "\n  body " + lastBody);
		answer(ex, "text/plain", "OK");
	}

	protected void renderer(HttpExchange ex) throws IOException {
		String query = ex.getRequestURI().getQuery();
		String page = "<!DOCTYPE html><html><body><h1>Render server stand-in on port " + getPort()
				+ "</h1><p>Renderer page for " + (query == null ? "" : query.replace("<", "&lt;")) + "</p></body></html>";
		answer(ex, "text/html;charset=UTF-8", page);
	}

	protected static void answer(HttpExchange ex, String type, String text) throws IOException {
		byte[] bytes = text.getBytes("UTF-8");
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	protected static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		for (int n; (n = in.read(b)) > 0; )
			buf.write(b, 0, n);
		return buf.toByteArray();
	}

	public static void main(String[] args) throws IOException {
		RenderServer rs = new RenderServer(Integer.parseInt(args[0]));
		System.out.println("Render server stand-in listening on 127.0.0.1:" + rs.getPort());
	}
}
