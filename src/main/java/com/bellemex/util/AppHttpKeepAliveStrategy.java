package com.bellemex.util;

import org.apache.http.HeaderElement;
import org.apache.http.HeaderElementIterator;
import org.apache.http.HttpResponse;
import org.apache.http.conn.ConnectionKeepAliveStrategy;
import org.apache.http.message.BasicHeaderElementIterator;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;

/**
 * Keeps a connection alive as long as the response's Keep-Alive timeout says, and for a
 * default time when it says nothing.
 */
public class AppHttpKeepAliveStrategy implements ConnectionKeepAliveStrategy {

	private static final long DEFAULT_KEEP_ALIVE_MS = 30 * 1000;

	/**
	 * A response with "Keep-Alive: timeout=5" keeps its connection for 5000 ms.
	 */
	@Override
	public long getKeepAliveDuration(HttpResponse response, HttpContext context) {
		HeaderElementIterator it = new BasicHeaderElementIterator(response.headerIterator(HTTP.CONN_KEEP_ALIVE));
		// Looks at every element of every Keep-Alive header, and the first usable timeout wins.
		while (it.hasNext()) {
			HeaderElement he = it.nextElement();
			if ("timeout".equalsIgnoreCase(he.getName()) && he.getValue() != null) {
				try {
					// A timeout that is not a number is skipped, and the search goes on to the
					// next element.
					return Long.parseLong(he.getValue()) * 1000;
				} catch (NumberFormatException ignore) {
				}
			}
		}
		// Used when no header gives a numeric timeout: 30 s.
		return DEFAULT_KEEP_ALIVE_MS;
	}
}
