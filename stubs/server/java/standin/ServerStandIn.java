// Stand-in for the app's own server, which can't be had here: a small HTTP server on this
// machine that serves the files under stubs/server/www with Last-Modified (a configuration's
// own date) and 304 for If-Modified-Since, answers the /logging/ scripts with 200 and records every request it gets, with its cookies.
// It also makes what a radio server gives from its own data: an ICY stream of silent MPEG audio
// frames with in-stream titles, a redirect to it, and a live HLS playlist with its segments; and
// the VAST documents of a preroll, whose tracking requests it answers and records.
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
	private final Map<String, File> replaced = Collections.synchronizedMap(new HashMap<String, File>());
	private volatile CountDownLatch gate = null;
	private volatile String loggingContentType = "text/plain";
	private volatile int streamSeconds = 60;
	private final java.util.Set<String> offAir = Collections.synchronizedSet(new java.util.HashSet<String>());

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

	/** the content type of the logging scripts' answers: text/plain, or text/html for a page */
	public void answerLoggingWith(String contentType) {
		loggingContentType = contentType;
	}

	/** how long a radio stream lasts before the server drops it */
	public void setStreamSeconds(int seconds) {
		streamSeconds = seconds;
	}

	/** answers 404 for the path from now on */
	public void takeOffAir(String path) {
		offAir.add(path);
	}

	/** every request so far, as path and query, and the cookies it sent */
	public List<String> getRequests() {
		synchronized (requests) {
			return new ArrayList<String>(requests);
		}
	}

	/** serves the file at path with another body from now on */
	public void replace(String path, File file) {
		replaced.put(path, file);
	}

	/** a configuration was modified when it says, any other file on the default date */
	static String lastModified(File file) throws IOException {
		if (file.getName().equals("config.xml") || file.getName().startsWith("config-")) {
			java.util.regex.Matcher m = java.util.regex.Pattern.compile("<lastmodified>([^<]*)</lastmodified>")
					.matcher(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
			if (m.find()) return m.group(1);
		}
		return DEFAULT_LAST_MODIFIED;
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
		String cookie = exchange.getRequestHeaders().getFirst("Cookie");
		requests.add(path + (query == null ? "" : "?" + query) + (cookie == null ? "" : " Cookie: " + cookie));
		CountDownLatch held = gate;
		try {
			if (held != null) held.await(30, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		try {
			if (offAir.contains(path)) {
				send(exchange, 404, "text/plain", "not found".getBytes("US-ASCII"));
				return;
			}
			if (path.startsWith("/vast/track")) {
				send(exchange, 200, "text/plain", "ok".getBytes("US-ASCII"));
				return;
			}
			if (path.startsWith("/logging/")) {
				String answer = "<html><body>" + path + "?" + query + "</body></html>";
				send(exchange, 200, loggingContentType, answer.getBytes("US-ASCII"));
				return;
			}
			if (path.equals("/streams/icy")) {
				icyStream(exchange, query(query, "title", "Sample Artist - Sample Song"), Integer.parseInt(query(query, "metaint", String.valueOf(METAINT))),
						streamSeconds);
				return;
			}
			if (path.equals("/streams/redirect")) {
				exchange.getResponseHeaders().set("Location", "http://localhost:" + server.getAddress().getPort() + "/streams/icy?title=");
				send(exchange, 302, "text/plain", new byte[0]);
				return;
			}
			if (path.equals("/streams/live.m3u8")) {
				send(exchange, 200, "application/vnd.apple.mpegurl", livePlaylist().getBytes("US-ASCII"));
				return;
			}
			if (path.startsWith("/streams/live/")) {
				send(exchange, 200, "audio/mpeg", silentFrames(SEGMENT_SECONDS * FRAMES_PER_SECOND));
				return;
			}
			File file = replaced.containsKey(path) ? replaced.get(path) : new File(root, path);
			if (!file.isFile() || path.contains("..")) {
				send(exchange, 404, "text/plain", "not found".getBytes("US-ASCII"));
				return;
			}
			String modified = lastModified(file);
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

	/** MPEG-1 Layer III, 128 kbit/s, 44100 Hz, no padding: 417 bytes a frame */
	static final byte[] FRAME_HEADER = { (byte) 0xFF, (byte) 0xFB, (byte) 0x90, 0x00 };
	static final int FRAME_SIZE = 417;
	static final int FRAMES_PER_SECOND = 38;
	static final int METAINT = 8192;
	static final int SEGMENT_SECONDS = 2;
	private final long started = System.currentTimeMillis();

	static byte[] silentFrames(int count) {
		byte[] frames = new byte[count * FRAME_SIZE];
		for (int i = 0; i < count; i++)
			System.arraycopy(FRAME_HEADER, 0, frames, i * FRAME_SIZE, FRAME_HEADER.length);
		return frames;
	}

	static String query(String query, String name, String otherwise) {
		if (query != null)
			for (String pair : query.split("&"))
				if (pair.startsWith(name + "="))
					return java.net.URLDecoder.decode(pair.substring(name.length() + 1), java.nio.charset.StandardCharsets.UTF_8);
		return otherwise;
	}

	/** a metadata block: its length in 16 byte units, then the zero padded text */
	static byte[] metadataBlock(String title) {
		byte[] text = ("StreamTitle='" + title + "';").getBytes(java.nio.charset.StandardCharsets.UTF_8);
		int units = (text.length + 15) / 16;
		byte[] block = new byte[1 + units * 16];
		block[0] = (byte) units;
		System.arraycopy(text, 0, block, 1, text.length);
		return block;
	}

	/** sends audio for the given seconds, or until the client goes, at the stream's bit rate */
	private void icyStream(HttpExchange exchange, String title, int metaint, int seconds) throws IOException {
		exchange.getResponseHeaders().set("icy-name", "Sample FM");
		exchange.getResponseHeaders().set("icy-genre", "Pop");
		if (metaint > 0)
			exchange.getResponseHeaders().set("icy-metaint", String.valueOf(metaint));
		exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
		exchange.sendResponseHeaders(200, 0);
		OutputStream out = exchange.getResponseBody();
		byte[] second = silentFrames(FRAMES_PER_SECOND);
		int toMetadata = metaint > 0 ? metaint : Integer.MAX_VALUE;
		try {
			for (int s = 0; s < seconds; s++) {
				int offset = 0;
				while (offset < second.length) {
					int n = Math.min(toMetadata, second.length - offset);
					out.write(second, offset, n);
					offset += n;
					toMetadata -= n;
					if (toMetadata == 0) {
						out.write(metadataBlock(title));
						toMetadata = metaint;
					}
				}
				out.flush();
				Thread.sleep(1000);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} finally {
			out.close();
		}
	}

	/** a live playlist whose window moves on every segment's time */
	private String livePlaylist() {
		long sequence = (System.currentTimeMillis() - started) / (SEGMENT_SECONDS * 1000);
		StringBuilder playlist = new StringBuilder("#EXTM3U\n#EXT-X-TARGETDURATION:" + SEGMENT_SECONDS + "\n#EXT-X-MEDIA-SEQUENCE:" + sequence + "\n");
		for (long i = sequence; i < sequence + 3; i++)
			playlist.append("#EXTINF:" + SEGMENT_SECONDS + ",\nlive/segment-" + i + ".mp3\n");
		return playlist.toString();
	}

	static String contentType(String path) {
		if (path.endsWith(".png")) return "image/png";
		if (path.endsWith(".jpg")) return "image/jpeg";
		if (path.endsWith(".html")) return "text/html";
		if (path.endsWith(".kml")) return "application/vnd.google-earth.kml+xml";
		if (path.endsWith(".xml")) return "text/xml";
		if (path.endsWith(".m3u")) return "audio/x-mpegurl";
		if (path.endsWith(".pls")) return "audio/x-scpls";
		if (path.endsWith(".mp4")) return "video/mp4";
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
