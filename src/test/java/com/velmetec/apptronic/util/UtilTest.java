/*
 * Checks Util.fetchFile against a local HTTP server started fresh for each test, with one handler
 * for each case: conditional requests, a server that always answers 304, a gzip-encoded body, a
 * redirect to another host name and an echo of the Host header. Each test calls fetchFile, then
 * either reads the body through getIn or checks isNotModified. The second test checks the
 * exceptions for a 304 with no date and for a 404.
 */
package com.velmetec.apptronic.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.zip.GZIPOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {
	private HttpServer server;
	private String base;

	/**
	 * Port 0 asks for any free port; both base and the redirect's Location read the chosen port
	 * back from getAddress.
	 */
	@Before
	public void start() throws IOException {
		// on every address, so that the machine's name reaches it too
		server = HttpServer.create(new InetSocketAddress(0), 4);
		// Answers 304 only when If-Modified-Since is present and the URL has no query; otherwise
		// it answers 200 with the header echoed, so a body of since=null shows that no header was
		// sent.
		server.createContext("/conditional", exchange -> {
			String since = exchange.getRequestHeaders().getFirst("If-Modified-Since");
			byte[] body = ("since=" + since).getBytes();
			if (since != null && exchange.getRequestURI().getQuery() == null) {
				exchange.sendResponseHeaders(304, -1);
			} else {
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
			}
			exchange.close();
		});
		server.createContext("/always304", exchange -> {
			exchange.sendResponseHeaders(304, -1);
			exchange.close();
		});
		server.createContext("/gzip", exchange -> {
			ByteArrayOutputStream zipped = new ByteArrayOutputStream();
			try (OutputStream out = new GZIPOutputStream(zipped)) {
				out.write("unwrapped".getBytes());
			}
			exchange.getResponseHeaders().set("Content-Encoding", "gzip");
			exchange.sendResponseHeaders(200, zipped.size());
			exchange.getResponseBody().write(zipped.toByteArray());
			exchange.close();
		});
		server.createContext("/moved", exchange -> {
			// Location uses the machine's host name rather than localhost, so following it reaches
			// the same server under a different host.
			exchange.getResponseHeaders().set("Location", "http://" + InetAddress.getLocalHost().getHostName() + ":" + server.getAddress().getPort() + "/host");
			exchange.sendResponseHeaders(302, -1);
			exchange.close();
		});
		server.createContext("/host", exchange -> {
			byte[] body = exchange.getRequestHeaders().getFirst("Host").getBytes();
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		base = "http://localhost:" + server.getAddress().getPort();
	}

	@After
	public void stop() {
		server.stop(0);
	}

	private static String read(Util.HttpResult result) throws IOException {
		return new String(result.getIn().readAllBytes());
	}

	@Test
	public void fetchFileAsksConditionallyOnlyWithADate() throws Exception {
		assertTrue(Util.fetchFile(base + "/conditional", "Mon, 03 Jun 2024 10:00:00 GMT").isNotModified());
		assertEquals("since=null", read(Util.fetchFile(base + "/conditional", null)));
		// An empty date counts as no date: no If-Modified-Since goes out, so the body is
		// since=null.
		assertEquals("since=null", read(Util.fetchFile(base + "/conditional", "")));
		// The body reads as unwrapped only if fetchFile undoes the gzip encoding.
		assertEquals("unwrapped", read(Util.fetchFile(base + "/gzip", null)));
		// a redirect to another host is asked of that host
		assertEquals(InetAddress.getLocalHost().getHostName() + ":" + server.getAddress().getPort(), read(Util.fetchFile(base + "/moved", null)));
	}

	@Test
	public void fetchFileFailsOnNotModifiedWithoutADateAndOnAMissingFile() throws Exception {
		try {
			Util.fetchFile(base + "/always304", null);
			fail("304 without a date");
		} catch (IOException e) {
			// A 304 with no date to be conditional on must be an IOException whose message begins
			// with Not Modifed.
			assertTrue(e.getMessage().startsWith("Not Modifed"));
		}
		try {
			Util.fetchFile(base + "/missing", null);
			fail("404");
		} catch (FileNotFoundException e) {
			// No context matches /missing, so the server answers 404, which must surface as
			// FileNotFoundException carrying the requested URL.
			assertEquals(base + "/missing", e.getMessage());
		}
	}
}
