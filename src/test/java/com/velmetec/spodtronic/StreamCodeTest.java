/*
 * Exercises the stream side end to end: ShoutcastInputStream stripping inline metadata,
 * StreamInputStream finding where MPEG audio starts, HttpLiveInputStream resolving playlists and
 * fetching segments, the StreamerServer proxy, and the IOUtils line and request parsers. A local
 * HTTP server, fresh for each test, serves fixed bodies registered through serve, and the byte
 * arrays built by frames, concat and block supply the stream content. One shared StreamListener
 * records station names and titles into titles and prepared proxy URLs into prepared, and the
 * tests then inspect both. readSoon and proxyAnswer bound their waits, so a blocked read or a
 * silent proxy fails the test instead of hanging it.
 */
package com.velmetec.spodtronic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;
import com.velmetec.spodtronic.httpserver.IOUtils;
import com.velmetec.spodtronic.httpserver.StreamerServer;
import com.velmetec.spodtronic.stream.HttpLiveInputStream;
import com.velmetec.spodtronic.stream.ShoutcastInputStream;
import com.velmetec.spodtronic.stream.StreamInputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StreamCodeTest {
	private static final byte[] HEADER = { (byte) 0xFF, (byte) 0xFB, (byte) 0x90, 0x00 };
	private HttpServer server;
	private String base;
	/**
	 * Collects, in arrival order, "name:" plus the station name from the initial metadata and then
	 * each stream title.
	 */
	private final List<String> titles = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Receives each proxy URL handed to handleStreamPrepared; proxyAnswer takes one out on each
	 * call, so the four slots never fill.
	 */
	private final BlockingQueue<String> prepared = new ArrayBlockingQueue<String>(4);

	/**
	 * Only the initial-metadata, metadata and stream-prepared callbacks record anything; start
	 * errors and the timeout timer are ignored, so failures show up only through the assertions.
	 */
	private final StreamListener listener = new StreamListener() {
		public void handleStartError(Exception e) {}
		public void handleStreamPrepared(String streamUrl) { prepared.add(streamUrl); }
		public void handleInitialMetaData(String name, String genre, boolean hasMetaint, Map<String, String> metaData) { titles.add("name:" + name); }
		public void metadataReceived(String streamTitle, Map<String, String> metaData) { titles.add(streamTitle); }
		public void startTimeoutTimer() {}
	};

	@Before
	public void start() throws IOException {
		// Bound to localhost on a free port with no contexts; each test registers its own paths
		// afterwards through serve or createContext.
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 4);
		server.start();
		base = "http://localhost:" + server.getAddress().getPort();
	}

	@After
	public void stop() {
		server.stop(0);
	}

	/**
	 * Answers each request under path with 200, the given Content-Type and the whole body at its
	 * exact length; HttpServer matches contexts by prefix, so anything below path is served too.
	 */
	private void serve(String path, String contentType, byte[] body) {
		server.createContext(path, exchange -> {
			exchange.getResponseHeaders().set("Content-Type", contentType);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
	}

	/**
	 * Builds count slots of 417 bytes, each starting with HEADER and otherwise zero; for example,
	 * frames(3) is 1251 bytes.
	 */
	private static byte[] frames(int count) {
		byte[] frames = new byte[count * 417];
		for (int i = 0; i < count; i++)
			System.arraycopy(HEADER, 0, frames, i * 417, 4);
		return frames;
	}

	private static byte[] concat(byte[]... parts) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : parts)
			out.write(part);
		return out.toByteArray();
	}

	/**
	 * Lays out one metadata block: a count byte, then that many 16-byte units holding the text,
	 * zero-padded. For StreamTitle='First'; (20 bytes), units is (20+15)/16 = 2, which gives a
	 * 33-byte block with 12 bytes of padding.
	 */
	private static byte[] block(byte[] text) {
		int units = (text.length + 15) / 16;
		byte[] block = new byte[1 + units * 16];
		block[0] = (byte) units;
		System.arraycopy(text, 0, block, 1, text.length);
		return block;
	}

	@Test
	public void shoutcastStripsMetadataBlocksAtTheMetaintBoundary() throws Exception {
		// With icy-metaint:4, each four audio bytes are followed by one metadata block. There are
		// two titled blocks, then a zero count byte (an empty block) before the last audio byte.
		byte[] stream = concat("ICY 200 OK\r\nicy-name:Sample FM\r\nicy-metaint:4\r\n\r\n".getBytes("US-ASCII"),
				new byte[] { 1, 2, 3, 4 }, block("StreamTitle='First';".getBytes("UTF-8")),
				new byte[] { 5, 6, 7, 8 }, block("StreamTitle='Caf\u00e9';".getBytes("ISO-8859-1")),
				new byte[] { 9, 10, 11, 12 }, new byte[] { 0 }, new byte[] { 13 });
		InputStream in = new ShoutcastInputStream(new ByteArrayInputStream(stream), listener);
		byte[] audio = new byte[13];
		int n = 0;
		// Reads until the array is full: at n == 13 the requested length is 0, read returns 0 and
		// the loop stops, while an earlier 0 or -1 would leave the array short.
		for (int read; (read = in.read(audio, n, audio.length - n)) > 0; n += read);
		assertArrayEquals(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13 }, audio);
		// zero padding dropped, an invalid UTF-8 title read as ISO-8859-1, an empty block skipped
		assertEquals(List.of("name:Sample FM", "First", "Caf\u00e9"), titles);
	}

	@Test
	public void mpegAudioStartsAtTheFirstRealFrame() throws Exception {
		byte[] falseSync = new byte[100];
		System.arraycopy(HEADER, 0, falseSync, 0, 4);
		// a sync word with the reserved sample rate is no frame either
		byte[] reservedRate = { (byte) 0xFF, (byte) 0xFB, (byte) 0x9C, 0x00, 7, 7 };
		// The three junk bytes, the reserved-rate header with its two trailing bytes and the lone
		// header in falseSync must all be skipped, so exactly the three frames come out.
		serve("/radio", "audio/mpeg", concat(new byte[] { 1, 2, 3 }, reservedRate, falseSync, frames(3)));
		StreamInputStream in = new StreamInputStream(new URL(base + "/radio"), null);
		in.connect(listener);
		byte[] audio = in.readAllBytes();
		assertArrayEquals(frames(3), audio);
		// The MIME type is taken from the server's Content-Type.
		assertEquals("audio/mpeg", in.getMimeType());
		in.close();
	}

	/** the next byte, or a failure where the read blocks */
	private static int readSoon(InputStream in) throws Exception {
		// The read runs on its own thread so the caller can stop waiting: a read that throws
		// surfaces as ExecutionException with that cause, and a read still blocked after 15
		// seconds surfaces as TimeoutException.
		FutureTask<Integer> read = new FutureTask<>(() -> in.read());
		new Thread(read).start();
		return read.get(15, TimeUnit.SECONDS);
	}

	@Test
	public void httpLiveFollowsANestedPlaylistToRelativeSegments() throws Exception {
		// a variant in its own folder, with a fractional duration, a path from the host's root and the end of the list
		serve("/hls/audio/variant.m3u8", "application/vnd.apple.mpegurl",
				"#EXTM3U\n#EXT-X-MEDIA-SEQUENCE:5\n#EXTINF:9.976,\nsegment5.aac\n#EXTINF:10,\n/hls/segment6.aac\n#EXT-X-ENDLIST\n".getBytes("US-ASCII"));
		serve("/hls/audio/segment5.aac", "audio/aac", new byte[] { 5, 5, 5 });
		serve("/hls/segment6.aac", "audio/aac", new byte[] { 6, 6 });
		// The master list is handed in as a stream along with its URL. So audio/variant.m3u8
		// resolves against /hls/ to /hls/audio/variant.m3u8, and segment5.aac then resolves
		// against /hls/audio/.
		HttpLiveInputStream in = new HttpLiveInputStream(new URL(base + "/hls/master.m3u8"),
				new ByteArrayInputStream("#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=64000\naudio/variant.m3u8\n".getBytes("US-ASCII")), null);
		assertEquals("audio/aac", in.getMimeType());
		byte[] audio = new byte[5];
		for (int i = 0; i < audio.length; i++)
			audio[i] = (byte) in.read();
		// The five bytes are read in order across the segment boundary: three from the first
		// segment, two from the second.
		assertArrayEquals(new byte[] { 5, 5, 5, 6, 6 }, audio);
		// After #EXT-X-ENDLIST the stream ends with -1 instead of waiting for more segments.
		assertEquals(-1, readSoon(in));
		in.close();

		// the media sequence is optional
		in = new HttpLiveInputStream(new URL(base + "/hls/live.m3u8"), new ByteArrayInputStream("#EXTM3U\n#EXTINF:10,\naudio/segment5.aac\n".getBytes("US-ASCII")), null);
		assertEquals(5, in.read());
		in.close();
	}

	@Test
	public void httpLiveFetchesThreeSegmentsAheadAndReportsAStalledOne() throws Exception {
		AtomicInteger fetched = new AtomicInteger();
		// Answers every segment under /many/ with one byte and counts each request.
		server.createContext("/many/", exchange -> {
			fetched.incrementAndGet();
			exchange.getResponseHeaders().set("Content-Type", "audio/aac");
			exchange.sendResponseHeaders(200, 1);
			exchange.getResponseBody().write(1);
			exchange.close();
		});
		StringBuilder list = new StringBuilder("#EXTM3U\n");
		for (int i = 0; i < 10; i++)
			list.append("#EXTINF:10,\nsegment" + i + ".aac\n");
		HttpLiveInputStream in = new HttpLiveInputStream(new URL(base + "/many/list.m3u8"), new ByteArrayInputStream(list.toString().getBytes("US-ASCII")), null);
		in.getMimeType();
		Thread.sleep(500);
		// Of the ten listed segments, only three have been requested half a second after
		// getMimeType, so the stream keeps just three segments ahead rather than fetching the
		// whole list.
		assertEquals(3, fetched.get());
		in.close();

		// a segment that stops coming is an error for the reader once the client's time is up
		server.createContext("/stalled/", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "audio/aac");
			// Promises 100 bytes but sends one and flushes it, then holds the connection for 8
			// seconds, so the reader gets byte 7 and then no more data.
			exchange.sendResponseHeaders(200, 100);
			exchange.getResponseBody().write(new byte[] { 7 });
			exchange.getResponseBody().flush();
			try {
				Thread.sleep(8000);
			} catch (InterruptedException e) {
			}
			exchange.close();
		});
		in = new HttpLiveInputStream(new URL(base + "/stalled/list.m3u8"), new ByteArrayInputStream("#EXTM3U\n#EXTINF:10,\nsegment.aac\n".getBytes("US-ASCII")), null);
		assertEquals(7, in.read());
		try {
			// The second read has to fail within readSoon's 15 seconds, and its IOException
			// arrives wrapped in ExecutionException.
			readSoon(in);
			fail("a stalled segment");
		} catch (ExecutionException e) {
			assertTrue(e.getCause() instanceof IOException);
		}
		in.close();
	}

	/** prepares the stream and asks the proxy for the path with the given header lines */
	private String proxyAnswer(StreamerServer proxy, int port, boolean rightPath, String headers) throws Exception {
		// handleStreamPrepared puts the proxy URL into prepared, and the poll waits up to 10
		// seconds for it.
		proxy.prepareStreamAsync(base + "/radio");
		URL proxyUrl = new URL(prepared.poll(10, TimeUnit.SECONDS));
		try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
			// An HTTP/1.0 request asks for either the prepared path or a path never prepared,
			// followed by the given header lines and a blank line.
			socket.getOutputStream().write(("GET " + (rightPath ? proxyUrl.getPath() : "/other.mp4") + " HTTP/1.0\r\nHost: localhost\r\n" + headers + "\r\n").getBytes("US-ASCII"));
			// Only the status line is read; readLine returns null when the proxy closes the
			// connection without answering.
			return IOUtils.readLine(socket.getInputStream());
		}
	}

	@Test
	public void theProxyServesOnlyThePreparedStreamAndNoRange() throws Exception {
		serve("/radio", "audio/mpeg", frames(40));
		StreamerServer proxy = new StreamerServer(listener, null);
		// the service hears of a client that went wrong
		StreamService service = new StreamService() {
			@Override
			public void proxyError() {
			}
		};
		// The proxy listens on loopback at the first free port it finds from 0 and returns that
		// port.
		int port = proxy.startOnNextFreePort(0, InetAddress.getLoopbackAddress(), service);
		try {
			// A wrong path and a Range request both see the connection closed with no status line;
			// only a plain request for the prepared path is answered.
			assertNull(proxyAnswer(proxy, port, false, ""));
			assertNull(proxyAnswer(proxy, port, true, "Range: bytes=0-\r\n"));
			assertEquals("HTTP/1.1 200 OK", proxyAnswer(proxy, port, true, ""));
		} finally {
			proxy.stop();
		}
	}

	@Test
	public void linesAndRequestsAreParsed() throws Exception {
		InputStream in = new ByteArrayInputStream("GET /id1.mp4 HTTP/1.1\r\nHost: x\nlast".getBytes("US-ASCII"));
		// readLine ends a line at \r\n or at a bare \n, and parseRequest splits the first line
		// into method, path and the HTTP minor version, here 1.
		IOUtils.HttpRequest request = IOUtils.parseRequest(IOUtils.readLine(in));
		assertEquals("GET", request.method);
		assertEquals("/id1.mp4", request.requestPath);
		assertEquals(1, request.version);
		assertEquals("Host: x", IOUtils.readLine(in));
		assertEquals("last", IOUtils.readLine(in));
		// The last line needs no terminator; after it, the end of input gives null.
		assertNull(IOUtils.readLine(in));
		try {
			// A request line naming a protocol other than HTTP is rejected with a message starting
			// Invalid HTTP.
			IOUtils.parseRequest("GET /id1.mp4 ICY/1.0");
			fail("not HTTP");
		} catch (Exception e) {
			assertTrue(e.getMessage().startsWith("Invalid HTTP"));
		}
	}
}
