/*
 * Reads an HTTP Live Streaming playlist and presents the media segments it lists as one continuous
 * InputStream. A retriever thread parses the playlist into segmentUrlQueue, polls the playlist
 * again when that runs dry, and downloads each segment into an in-memory StreamSegment that it
 * queues on segmentQueue before filling it. The read methods take segments from that queue in
 * order, wait on segmentLock until one arrives, and discard each one once its bytes are used up.
 * Errors from the thread go into the shared exception field and are rethrown by the next read or
 * getMimeType. pause and resume block both the reading thread and the retriever.
 */
package com.velmetec.spodtronic.stream;

import android.util.Log;

import com.velmetec.apptronic.AppActivity;
import com.velmetec.spodtronic.httpserver.IOUtils;
import com.velmetec.spodtronic.httpserver.MiscUtils;
import com.bellemex.util.AppHttpKeepAliveStrategy;

import edu.emory.mathcs.backport.java.util.Arrays;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

public class HttpLiveInputStream extends InputStream implements PauseableStream {

    /**
     * Absolute URLs of every segment queued so far, so an entry listed again by a re-polled
     * playlist is not fetched twice.
     */
    private Set<String> urlSet = new HashSet<String>();

	/**
	 * Growable byte buffer for one media segment, written by the retriever thread and read by the
	 * consumer. index is the read position and size the bytes written. limit stays -1 until
	 * close() sets it to size, which marks the end of data.
	 */
	public class StreamSegment {

		private byte[] buffer;
		private int index = 0;
		private int size = 0;
		private int limit = -1;

		public int getDuration() {
			return duration;
		}

		public URL getUrl() {
			return url;
		}

		private URL url;
		private int duration;
		/**
		 * Seconds to wait before polling the playlist again after this segment; see getDelay.
		 */
		private int delay;
		/**
		 * Taken from the playlist's media sequence, counting up one per entry.
		 */
		private int sequenceIndex;

		public int getSequenceIndex() {
			return sequenceIndex;
		}
		
		public StreamSegment(URL url, int duration, int sequenceIndex) {
			// Starts at 1 KB and doubles whenever write() needs more room.
			buffer = new byte[1024];
			this.url = url;
			this.duration = duration;
			this.delay = duration;
			this.sequenceIndex = sequenceIndex;
		}

		private Object lock = new Object();

		public void write(byte b[], int off, int len) throws IOException {
			// discard() sets buffer to null, so writing into a segment the reader has dropped
			// throws.
			if (buffer == null) {
				throw new InterruptedIOException("Buffer closed");
			}
			// grown and filled under the lock, so a reader sees the new size with the new buffer
			synchronized (lock) {
				checkBuffer(len);
				System.arraycopy(b, off, buffer, size, len);
				size += len;
				// Wakes a reader blocked in available() that is waiting for more bytes.
				lock.notifyAll();
			}
		}

		/**
		 * Drops the bytes and wakes any blocked reader, which then finds a null buffer and gets
		 * -1.
		 */
		public void discard() throws IOException {
			buffer = null;
			synchronized (lock) {
				lock.notifyAll();
			}
		}

		/**
		 * Sets the end of data at the bytes written so far, so a reader that uses them up gets -1
		 * instead of waiting. It is called both when a download completes and from
		 * retrieveSegment's finally block, and a second call sets the same limit.
		 */
		public void close() {
			limit = size;
			synchronized (lock) {
				lock.notifyAll();
			}
		}

		/**
		 * Returns one byte as 0 to 255, blocking while the writer is still filling the segment. It
		 * returns -1 once the segment is exhausted or discarded, or if the wait is interrupted.
		 */
		public int read() throws IOException {
			int rc = -1;
			int available = available();
			if(available != -1) {
				rc = buffer[index] & 0xFF;
				index++;
			}
			return rc;
		}

		/**
		 * Copies at most what has been written so far, so a short count is normal while the
		 * download is still in progress.
		 */
		public int read(byte b[]) throws IOException {
			int rc = -1;
			int available = available();
			if(available != -1) {
				rc = Math.min(b.length, available);
				System.arraycopy(buffer, index, b, 0, rc);
				index+=rc;
			}
			return rc;
		}
		
		public int read(byte b[], int off, int len) throws IOException {
			int rc = -1;
			int available = available();
			if(available != -1) {
				rc = Math.min(len, available);
				System.arraycopy(buffer, index, b, off, rc);
				index+=rc;
			}
			return rc;
		}

		/**
		 * Returns the number of bytes ready now, or -1 for end of data, blocking on lock when the
		 * reader has caught up with the writer. Example: with size 4096, index 4096 and limit -1
		 * it waits; a 1000-byte write wakes it and it returns 1000, while a close() instead sets
		 * limit to 4096 and it returns -1.
		 */
		private int available() {
			if (index != limit) {
				synchronized (lock) {
					if (index == size) {
						try {
							// a close() since the check above has already notified
							if (index != limit)
								lock.wait();
						} catch (InterruptedException e) {
							return -1;
						}
						if (index == limit) {
							return -1;
						}
					}
					if (buffer != null)
						return (size - index);
					else
						return -1;
				}
			}
			return -1;
		}
		
		/**
		 * Doubles the capacity until size + bytesToWrite fits, copying the old bytes each time.
		 * Example: length 1024, size 1000, writing 4096 grows the buffer to 2048, then 4096, then
		 * 8192.
		 */
		private void checkBuffer(int bytesToWrite) throws IOException {
			if( buffer.length < size + bytesToWrite ) {
				int newCap = buffer.length << 1;
				buffer = Arrays.copyOf(buffer, newCap);
				checkBuffer(bytesToWrite);
			}
		}

		/**
		 * The first call returns the full duration and every later call returns half of it,
		 * rounded down. So the first poll after this segment waits one segment length and later
		 * polls wait half. Example: duration 9 gives 9, then 4 on every call after that.
		 */
		public int getDelay() {
			int d = delay;
			if(delay == duration)
				delay = duration / 2;
			return d;
		}
	}

    /**
     * Last error from the retriever thread, shared with the reader. getCurrentSegment and
     * getMimeType wrap it in an IOException, throw it once, and clear it.
     */
    private Exception exception;
    private static String TAG = "HttpLive";
    private HttpLiveRetrieverThread retrieverThread = null;

    /**
     * Cleared by close() or by a fatal retrieval error; both loops in the retriever thread stop on
     * it.
     */
    private boolean running = true;

    /**
     * Segments whose download has started, in playlist order, waiting for the reader. The
     * retriever only fetches while two or fewer are queued, so this holds at most three.
     */
    LinkedBlockingQueue<StreamSegment> segmentQueue = new LinkedBlockingQueue<StreamSegment>();

	/**
	 * Background thread that does all of the HTTP work. It polls the playlist, turns its entries
	 * into StreamSegments on segmentUrlQueue, and downloads them onto segmentQueue.
	 */
	public class HttpLiveRetrieverThread extends Thread {
		/**
		 * Playlist URL. It is replaced by a variant playlist's URL, or by a segment URL whose
		 * response turns out to be a playlist.
		 */
		protected URL url = null;
		/**
		 * Request in flight, kept so that abort() can cancel a blocking execute from another
		 * thread.
		 */
		HttpGet request = null;
		/** set by #EXT-X-ENDLIST: the playlist is complete and is not polled again */
		boolean ended = false;
		/** set when this thread ends, after which no segment is queued */
		boolean finished = false;

		/**
		 * Parsed segments not yet downloaded, in playlist order.
		 */
		LinkedBlockingQueue<StreamSegment> segmentUrlQueue = new LinkedBlockingQueue<StreamSegment>();

		/**
		 * Copies request into a local first, since the retriever thread may set it to null between
		 * the check and the call. Failures from abort are ignored.
		 */
		public void abort() {
			HttpGet curr = request;
			if(curr!=null)
				try {
					curr.abort();
				} catch (Exception e) {}
		}
		/**
		 * Parses the initial playlist on the caller's thread, so the queue is already filled, or a
		 * variant playlist already fetched, before start().
		 */
		public HttpLiveRetrieverThread(URL url, InputStream playListInputStream) throws IOException {
			this.url = url;
			parsePlaylist(playListInputStream);
		}

		private Object pauseLock = new Object();
		private boolean paused = false;

		/**
		 * Blocks this thread while paused until resumeRetrieval notifies it. An interrupt also
		 * ends the wait and lets the loop go on.
		 */
		private void checkPaused() {
			synchronized(pauseLock) {
				if(paused) {
					try {
						pauseLock.wait();
					} catch(InterruptedException ie) {}
				}
			}
		}
        @Override
        public void run() {
        	// Each pass refills segmentUrlQueue from the playlist when it is empty, waits while
        	// more than two segments are queued for the reader, then downloads until two or more
        	// are queued again or the parsed list runs out.
        	while(running) {
        		checkPaused();
        		try {
        			if (segmentUrlQueue.size() == 0) {
        				// a complete playlist ends once its segments are fetched
        				if (ended)
        					break;
        				// getPlaylist returns false when the fetch failed; its error, if any, is
        				// left in exception.
        				if (!getPlaylist(false))
        					break;
        				// A re-polled live playlist brought no new entries, so this waits before
        				// polling again, for as long as the newest segment's getDelay gives.
        				if (segmentUrlQueue.size() == 0) {
        					StreamSegment segment = lastSegment;
        					if (segment != null) {
        						try {
        							sleep(segment.getDelay() * 1000);
        						} catch (InterruptedException ie) {
        							break;
        						}
        					}
        				}
        			}
        		} catch (Exception e) {
        			exception = e;
        			// Wakes a reader blocked in getCurrentSegment so it sees the error.
        			synchronized(segmentLock) {
        				segmentLock.notifyAll();
        			}
        			running = false;
        			break;
        		}
        		// Holds back while more than two segments wait for the reader, which bounds
        		// memory; it checks every 50 ms instead of waiting on a lock.
        		while(running && segmentQueue.size()>2) {
        			try {
        				sleep(50);
        			} catch (InterruptedException ie) {
        				running = false;
        				break;
        			}
        		}
        		checkPaused();
        		while(running && segmentUrlQueue.size()>0 && segmentQueue.size()<=2) {
        			try {
        				retrieveSegment(segmentUrlQueue.remove(), false);
        			} catch (Exception e) {
        				exception = e;
        				synchronized(segmentLock) {
        					segmentLock.notifyAll();
        				}
        				running = false;
        				break;
        			}
        		}
        	}
        	// Waking the reader after clearing lets it find an empty queue and return end of
        	// stream; the segments of a complete playlist are read to its end first.
        	if (!ended)
        		segmentQueue.clear();
        	segmentUrlQueue.clear();
        	synchronized(segmentLock) {
        		// Set under segmentLock so that getCurrentSegment cannot check it and then miss
        		// this notify.
        		finished = true;
        		segmentLock.notifyAll();
        	}
        }

		/**
		 * Downloads one segment. If the response is a playlist, its URL becomes the playlist URL
		 * and nothing is queued. Otherwise the segment is queued before its body is read, so the
		 * reader can start on it while bytes stream in. A SocketException is retried once after a
		 * second, and other errors go to exception.
		 */
		public void retrieveSegment(StreamSegment segment, boolean retrying) throws IOException, URISyntaxException {
			InputStream segmentInputStream = null;
			try {
				request = new HttpGet();
				// no Host header of its own: the client names the host of each request, a redirect's too
				request.addHeader("User-Agent", AppActivity.streamUserAgent);
				request.addHeader("Cache-Control", "no-transform");
				request.setURI(new URI(segment.getUrl().toString()));

				HttpResponse response = httpClient.execute(request, httpContext);
				// The blocking execute is over, so abort() no longer has a request to cancel.
				request = null;

				if( response.getStatusLine().getStatusCode() != 200 ) {
					response.getEntity().consumeContent();
					throw new IOException("HTTP not OK:"+response.getStatusLine().getStatusCode()+" "+response.getStatusLine().getReasonPhrase());
				}
				// Takes the first Content-Type header; a response without one ends in the generic
				// catch below.
				String type = response.getHeaders("Content-Type")[0].getValue();
				if(type != null && "application/vnd.apple.mpegurl".equals(type)) {
					// The next playlist poll fetches this URL instead.
					url = segment.getUrl();
				} else {
			        	// Shared with getMimeType, which reports the type of the newest segment
			        	// response.
			        	mimeType = type;
					synchronized(segmentLock) {
						// Queued before the body is read, under segmentLock so the reader's wait
						// cannot miss it.
						segmentQueue.offer(segment);
						lastSegment = segment;
						segmentLock.notifyAll();
					}
					segmentInputStream = response.getEntity().getContent();
					byte[] buffer = new byte[4096];
					while (true) {
						int len = segmentInputStream.read(buffer);
						if (len == -1)
							break;
						segment.write(buffer, 0, len);
						// close() interrupts this thread, which stops the copy after the current
						// chunk.
						if(isInterrupted())
							break;
					}
					segmentInputStream.close();
					segment.close();
				}

			} catch (SocketException e) {
				// A socket closed by close() is recorded, not retried.
				if( !running ) {
					exception = e;
				} else if( !retrying ) {
					Log.w(TAG, "Http Live segment retrieval Socket closed, retrying:"+segment.getUrl());
					try {
						sleep(1000);
					} catch (InterruptedException ie) {}
					retrieveSegment(segment, true);
				} else {
					Log.w(TAG, "Http Live segment retrieval Socket closed, giving up:"+segment.getUrl());
					exception = e;
				}
			} catch (InterruptedIOException e) {
				// interrupted for teardown, nothing to do; a timeout is an error for the reader
				if (running)
					exception = e;
			} catch (Exception e) {
				Log.w(TAG, "Http Live segment retrieval error", e);
				exception = e;
			} finally {
				MiscUtils.closeQuietly(segmentInputStream);
				// a reader waiting on the segment gets what came of it
				segment.close();
			}
		}

		/**
		 * Fetches url and parses the result into segmentUrlQueue. It returns parsePlaylist's
		 * result, or false after a non-200 reply, which also stops the thread, or after an error
		 * stored in exception. A SocketException gets one retry after a second.
		 */
		private boolean getPlaylist(boolean retrying) {
			boolean rc = false;
			try {
				try {
					request = new HttpGet();
					// no Host header of its own: the client names the host of each request, a redirect's too
					request.addHeader("User-Agent", AppActivity.streamUserAgent);
					request.addHeader("Cache-Control", "no-cache, no-transform");
					request.setURI(new URI(url.toString()));

					HttpResponse response = httpClient.execute(request, httpContext);

					if( response.getStatusLine().getStatusCode() != 200 ) {
						response.getEntity().consumeContent();
						running = false;
						exception = new IOException("HTTP not OK:"+response.getStatusLine().getStatusCode()+" "+response.getStatusLine().getReasonPhrase());
						return false;
					}
					String type = response.getHeaders("Content-Type")[0].getValue();
					if(type == null || !"application/vnd.apple.mpegurl".equals(type)) {
						// A wrong type is recorded for the reader, but parsing still goes on.
						exception = new IOException("Wrong mime type in playlist:"+type);
					}
					// Kept in the outer field so that close() can close it and unblock this read.
					playListInputStream = response.getEntity().getContent();

					rc = parsePlaylist(playListInputStream);
				} catch (SocketException e) {
					if( !running ) {
						exception = e;
					} else if( !retrying ) {
						Log.w(TAG, "Http Live segment list Socket closed, retrying");
						try {
							sleep(1000);
						} catch (InterruptedException ie) {}
						rc = getPlaylist(true);
					} else {
						Log.w(TAG, "Http Live segment list  Socket closed, giving up");
						exception = e;
					}
				} catch (Exception e) {
					exception = e;
				}
			} finally {
				if(playListInputStream!=null) {
					try {
						playListInputStream.close();
					} catch (IOException ioe) {}
				}
			}

			return rc;
		}

		/**
		 * Reads the playlist line by line until the end of the stream. Each #EXTINF entry, with
		 * the URI line after it, becomes a StreamSegment. A #EXT-X-STREAM-INF entry switches to
		 * the variant playlist named on the next line and returns what fetching that playlist
		 * returns. Otherwise it returns true.
		 */
		private boolean parsePlaylist(InputStream playListInputStream)
				throws IOException {
			String line = "";
			// the media sequence is optional and starts at 0
			int mediaSequenceIndex = 0;
			boolean rc = true;
			while(line != null) {
				line = IOUtils.readLine(playListInputStream);
				// readLine gives null at the end of the stream; continue lets the loop condition
				// end it.
				if(line == null) {
					continue;
				}
				if(line.startsWith("#EXTM3U")) {
					continue;
				}
				if(line.startsWith("#EXT-X-ENDLIST")) {
					ended = true;
					continue;
				}
				if(line.startsWith("#EXT-X-MEDIA-SEQUENCE:")) {
					line = line.substring("#EXT-X-MEDIA-SEQUENCE:".length());
					// The next segment gets this number, and each later one the number after.
					mediaSequenceIndex = Integer.parseInt(line.trim());
					continue;
				}
				if(line.startsWith("#EXT-X-STREAM-INF:")) {
					// found playlist in playlist - do it all over
					line = IOUtils.readLine(playListInputStream);
					// relative entries resolve against the playlist's URL, as a browser's do
					url = new URL(url, line);
					rc = getPlaylist(false);
					return rc;
				}
				if(line.startsWith("#EXTINF:")) {
					line = line.substring("#EXTINF:".length());
					if(line.indexOf(',')!=-1)
						line = line.substring(0,line.indexOf(','));
					// durations may have a fraction, e.g. 9.976; a partial second counts as one
					int duration = (int) Math.ceil(Double.parseDouble(line.trim()));

					// Resolved against url, so the set and all requests hold absolute URLs.
					line = new URL(url, IOUtils.readLine(playListInputStream)).toString();

					StreamSegment segment = new StreamSegment(new URL(line), duration, mediaSequenceIndex++);

					// A URL already seen in an earlier poll of a live playlist is skipped, so a
					// playlist that repeats entries yields each segment once.
					boolean found = false;
					for(String urlStr : urlSet) {
						if(urlStr.equals(line)) {
							found = true;
						}
					}

					if (!found) {
						urlSet.add(line);
						segmentUrlQueue.offer(segment);
					}
				}
			}
			return rc;
		}
		
		public void pauseRetrieval() {
			synchronized(pauseLock) {
				if(!paused) {
					paused = true;
				}
			}
		}
		
		/**
		 * Notifies so that a thread blocked in checkPaused goes on.
		 */
		public void resumeRetrieval() {
			synchronized(pauseLock) {
				if(paused) {
					paused = false;
					pauseLock.notifyAll();
				}
			}
		}

	}

    private String mimeType = null;
    
    private InputStream playListInputStream = null;

    /**
     * Builds an HTTP/1.1 client with 5-second connect and read timeouts, with http on port 80 and
     * https on port 443, then parses the first playlist and starts the retriever. httpClient and
     * httpContext must be set before the retriever is built, since parsing a variant playlist in
     * its constructor already sends requests.
     */
    public HttpLiveInputStream(URL url, InputStream playListInputStream, HttpContext httpContext) throws IOException {

	SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

        HttpParams params = new BasicHttpParams();
        params.setParameter("http.protocol.version", HttpVersion.HTTP_1_1);
        params.setParameter("http.socket.buffer-size", 8192);
        final int TIMEOUT = 5000;
        params.setIntParameter(HttpConnectionParams.CONNECTION_TIMEOUT, TIMEOUT);
        params.setIntParameter(HttpConnectionParams.SO_TIMEOUT, TIMEOUT);

        ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);

        httpClient = new DefaultHttpClient(cm, params);
        httpClient.setKeepAliveStrategy(new AppHttpKeepAliveStrategy());

	this.httpContext = httpContext;
	this.playListInputStream = playListInputStream;
        retrieverThread = new HttpLiveRetrieverThread(url, playListInputStream);
        retrieverThread.setName("Http Live Retriever");
        retrieverThread.start();
    }

	/**
	 * Newest segment queued; its getDelay paces the playlist polls.
	 */
	private StreamSegment lastSegment;

	/**
	 * Reads from the current segment. When that segment is used up, it is discarded and the read
	 * repeats on the next one, so -1 comes only when no segment remains or the wait is
	 * interrupted.
	 */
	@Override
	public int read() throws IOException {
		StreamSegment segment = getCurrentSegment();
		if (segment == null)
			return -1;
		// Blocks here while the stream is paused.
		checkPaused();
		int rc = segment.read();
		if (rc == -1) {
			segment.discard();
			currentSegment = null;
			return read();
		} else {
			return rc;
		}
	}
	
	@Override
	public int read(byte b[]) throws IOException {
		StreamSegment segment = getCurrentSegment();
		if(segment == null)
			return -1;
		checkPaused();
		int rc = segment.read(b);
		if(rc == -1) {
			segment.discard();
			currentSegment = null;
			return read(b);
		} else {
			return rc;
		}
	}

	@Override
	public int read(byte b[], int off, int len) throws IOException {
		StreamSegment segment = getCurrentSegment();
		if(segment == null)
			return -1;
		checkPaused();
		int rc = segment.read(b, off, len);
		if(rc == -1) {
			segment.discard();
			currentSegment = null;
			return read(b, off, len);
		} else {
			return rc;
		}
	}

	/**
	 * Blocks the reading thread while the stream is paused; resume() notifies it.
	 */
	private void checkPaused() {
		synchronized(pauseLock) {
			if(paused) {
				try {
					pauseLock.wait();
				} catch(InterruptedException ie) {}
			}
		}
	}

	private StreamSegment currentSegment;
	private DefaultHttpClient httpClient;
	private HttpContext httpContext = null;

	/**
	 * Returns the segment being read, taking the next one from segmentQueue when there is none. It
	 * waits on segmentLock while the queue is empty and the retriever has not finished. A pending
	 * retriever error is thrown first, once. null means end of stream.
	 */
	private StreamSegment getCurrentSegment() throws IOException {
		if(exception!=null)
		{
			if(currentSegment!=null)
				currentSegment.discard();
			// the next read goes on with the next segment, not the discarded one
			currentSegment = null;
			IOException ioe = new IOException(exception.getMessage());
			ioe.initCause(exception);
			exception = null;
			throw ioe;
		}
		if (currentSegment == null) {
			synchronized (segmentLock) {
				// Checked under segmentLock, where the retriever queues segments and sets
				// finished, so no notify is lost.
				if (segmentQueue.size() == 0 && !retrieverThread.finished) {
					try {
						segmentLock.wait();
					} catch (InterruptedException e) {
						return null;
					}
				}
			}
			// Woken with nothing queued because the retriever finished or hit an error, so this
			// read reports end of stream.
			if (segmentQueue.size() == 0) {
				Log.e(TAG, "Segment queue empty");
				return null;
			}

			currentSegment = segmentQueue.remove();
		}
		return currentSegment;
	}

	private Object segmentLock = new Object();

	/**
	 * Stops the retriever by clearing running, releasing it from a pause, interrupting any sleep
	 * or copy, aborting a pending request and closing the playlist stream. It then resumes a
	 * paused reader and discards every segment so blocked reads return -1. Shutting down the
	 * connection manager last releases its connections.
	 */
	public void close() throws IOException {
		running = false;
		retrieverThread.resumeRetrieval();
		retrieverThread.interrupt();
		retrieverThread.abort();
		MiscUtils.closeQuietly(playListInputStream);
		resume();
		super.close();
		if(currentSegment != null) {
			currentSegment.discard();
		}
		Iterator<StreamSegment> itr = segmentQueue.iterator();
		StreamSegment segment;
		while(itr.hasNext()) {
			segment = itr.next();
			segment.discard();
		}
		httpClient.getConnectionManager().shutdown();
	}
	
	/**
	 * Waits once for the first segment to be queued, or for an error or finish notify. It then
	 * rethrows a pending error or reports a stopped retriever; otherwise it returns the newest
	 * segment's Content-Type.
	 */
	public String getMimeType() throws IOException {

		synchronized (segmentLock) {
			if (segmentQueue.size() == 0) {
				try {
					segmentLock.wait();
				} catch (InterruptedException e) {
					throw new IOException("Retrieval cancelled");
				}
			}
		}
		if(exception != null) {
			IOException ioe = new IOException(exception.getMessage());
			ioe.initCause(exception);
			exception = null;
			throw ioe;
		} else if (!running) {
			throw new IOException("Retrieval cancelled");
		}
		return mimeType;
	}
	
	private boolean paused = false;
	private Object pauseLock = new Object();

	/**
	 * Pauses both the reader and the retriever; repeat calls do nothing.
	 */
	public void pause() {
		synchronized(pauseLock) {
			if(!paused) {
				paused = true;
				retrieverThread.pauseRetrieval();
			}
		}
	}
	
	/**
	 * Releases the retriever and every reader blocked in checkPaused.
	 */
	public void resume() {
		synchronized(pauseLock) {
			if(paused) {
				paused = false;
				retrieverThread.resumeRetrieval();
				pauseLock.notifyAll();
			}
		}
	}

}
