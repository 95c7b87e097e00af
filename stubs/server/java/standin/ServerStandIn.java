// Stand-in for the app's own server, which can't be had here: a small HTTP server on this
// machine that serves the files under stubs/server/www with Last-Modified (and 304 for
// If-Modified-Since), answers the /logging/ scripts with 200 and records every request it gets.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class ServerStandIn {
	/** the port the sample app's manifest names */
	public static final int PORT = 8765;
	/** Last-Modified of every file that was not given another date */
	public static final String DEFAULT_LAST_MODIFIED = "Mon, 03 Jun 2024 10:00:00 GMT";

	private final HttpServer server;
	private final File root;
	private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	private final Map<String, String> lastModified = Collections.synchronizedMap(new HashMap<String, String>());
	private final Map<String, File> replaced = Collections.synchronizedMap(new HashMap<String, File>());
	private volatile CountDownLatch gate = null;

	public ServerStandIn(int port, File root) throws IOException {
		this.root = root;
		server = HttpServer.create(new InetSocketAddress("localhost", port), 16);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", this::handle);
	}

	public static ServerStandIn start() throws IOException {
		ServerStandIn standIn = new ServerStandIn(PORT, new File("stubs/server/www"));
		standIn.server.start();
		return standIn;
	}

	public void stop() {
		server.stop(0);
	}

	/** holds every answer back until release(), as a slow network would */
	public void hold() {
		gate = new CountDownLatch(1);
	}

	public void release() {
		if (gate != null) gate.countDown();
		gate = null;
	}

	/** every request so far, as path and query */
	public List<String> getRequests() {
		synchronized (requests) {
			return new ArrayList<String>(requests);
		}
	}

	/** serves the file at path with another body and Last-Modified from now on */
	public void replace(String path, File file, String httpDate) {
		replaced.put(path, file);
		lastModified.put(path, httpDate);
	}

	static Date parseDate(String httpDate) {
		SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		try {
			return format.parse(httpDate);
		} catch (Exception e) {
			return null;
		}
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getRawQuery();
		requests.add(path + (query == null ? "" : "?" + query));
		CountDownLatch held = gate;
		try {
			if (held != null) held.await(30, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		try {
			if (path.startsWith("/logging/")) {
				send(exchange, 200, "text/plain", "ok".getBytes("US-ASCII"));
				return;
			}
			File file = replaced.containsKey(path) ? replaced.get(path) : new File(root, path);
			if (!file.isFile() || path.contains("..")) {
				send(exchange, 404, "text/plain", "not found".getBytes("US-ASCII"));
				return;
			}
			String modified = lastModified.containsKey(path) ? lastModified.get(path) : DEFAULT_LAST_MODIFIED;
			exchange.getResponseHeaders().set("Last-Modified", modified);
			String since = exchange.getRequestHeaders().getFirst("If-Modified-Since");
			Date sinceDate = since == null ? null : parseDate(since);
			if (sinceDate != null && !parseDate(modified).after(sinceDate)) {
				exchange.sendResponseHeaders(304, -1);
				exchange.close();
				return;
			}
			send(exchange, 200, contentType(path), Files.readAllBytes(file.toPath()));
		} catch (IOException e) {
			exchange.close();
		}
	}

	static String contentType(String path) {
		if (path.endsWith(".png")) return "image/png";
		if (path.endsWith(".jpg")) return "image/jpeg";
		if (path.endsWith(".html")) return "text/html";
		if (path.endsWith(".kml")) return "application/vnd.google-earth.kml+xml";
		if (path.endsWith(".xml")) return "text/xml";
		return "application/octet-stream";
	}

	static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
