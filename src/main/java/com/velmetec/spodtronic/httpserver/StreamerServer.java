/*
 * Runs a localhost HTTP proxy that hands one prepared audio stream to one client at a time.
 * prepareStreamAsync opens the remote stream on its own thread, publishes it as
 * preparedAudioStream under a fresh path and gives the matching localhost URL to the listener.
 * startOnNextFreePort binds a server socket and runs a single accept loop on the executor. An
 * accepted GET or HEAD for that path gets a 200 header and then the stream's bytes until end of
 * stream or an interrupt, after which the served stream is closed. pause and resume act on the
 * prepared stream, and the paused flag re-applies a pause to a stream prepared later.
 */
package com.velmetec.spodtronic.httpserver;

import android.util.Log;

import com.velmetec.spodtronic.StreamListener;
import com.velmetec.spodtronic.StreamService;
import com.velmetec.spodtronic.stream.StreamInputStream;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.net.ServerSocketFactory;

import org.apache.http.protocol.HttpContext;

public final class StreamerServer implements ThreadFactory, Closeable
{

    static final String LOG_TAG = StreamerServer.class.toString();
    /**
     * start and stop hold the write lock while they change executor and serverSocket, and
     * isStarted takes the read lock. Holding the write lock lets start and stop also take the read
     * lock through isStarted.
     */
    private final ReadWriteLock serverStateLock = new ReentrantReadWriteLock();
    /**
     * The accept loop holds this lock while it waits in accept and sets up the client socket.
     * cancelSingleServerThread only tries the lock, so it does nothing during that time or while
     * another cancel runs.
     */
    private final ReentrantLock singleThreadServerCancelLock = new ReentrantLock();
    private final AtomicInteger threadId = new AtomicInteger();
    private final StreamListener shoutcastListener;
    private ExecutorService executor;
    /**
     * Used to build the proxy URL; startOnNextFreeLocalPort replaces it with the port actually
     * bound, so it must run before a prepare for the URL to match.
     */
    private int proxyPort = 5420;
    private HttpContext httpContext;
    private String preparedProxyUrlPath;
    private String preparedMimeType;
    protected StreamInputStream preparedAudioStream;
    private StreamInputStream audioStream = null;
    private Thread prepareThread;
    /**
     * Volatile because the prepare thread reads it after connect while cancelPrepareStreamAsync
     * sets it from another thread.
     */
    private volatile boolean prepareThreadCanceled;
    private boolean prepareCancelled = false;
    private boolean paused = false;
    private Socket socket = null;
    private OutputStream out;


    private volatile ServerSocket serverSocket;
    /**
     * Non-null only while a request is being handled, so interrupts from cancelSingleServerThread
     * reach request handling and not accept.
     */
    private volatile Thread singleServerThread;

    public StreamerServer(StreamListener shoutcastListener_, HttpContext httpContext_) {
        shoutcastListener = shoutcastListener_;
        httpContext = httpContext_;
    }

    public final boolean isStarted() {
        serverStateLock.readLock().lock();
        try {
            return executor != null;
        } finally {
            serverStateLock.readLock().unlock();
        }
    }

    public int startOnNextFreePort(int port, InetAddress bindTo, StreamService service) throws IOException
    {
        serverStateLock.writeLock().lock();
        try {
            if (isStarted()) throw new IOException("already started");
            // Ports are tried upward from 8000, and each BindException moves on to the next one.
            // The 1002nd failure is rethrown, so ports 8000 to 9001 are tried. A backlog of 0
            // selects the default queue length.
            int currentPort = 8000;
            int retries = 0;
            ServerSocketFactory factory = ServerSocketFactory.getDefault();
            while (true) {
                try {
                    serverSocket = factory.createServerSocket(currentPort, 0, bindTo);
                    break;
                } catch (BindException err) {
                    if (retries > 1000) throw err;
                    currentPort++;
                }
                retries++;
            }
            // With this class as the thread factory, the pool's threads are low-priority daemons.
            // Only one SingleThreadServer is submitted, so requests are served one after another.
            executor = Executors.newCachedThreadPool(this);
            executor.execute(new SingleThreadServer(service));
            return currentPort;
        } finally {serverStateLock.writeLock().unlock();}
    }

    public final void stop()
    {
        serverStateLock.writeLock().lock();
        try {
            if (!isStarted()) return;
            // Closing the socket first makes a blocked accept fail, and clearing the field lets
            // the loop see null and exit; shutdownNow then interrupts the pool thread.
            MiscUtils.closeQuietly(serverSocket);
            onStopping();
            serverSocket = null;
            executor.shutdownNow();
            executor = null;
        } finally {serverStateLock.writeLock().unlock();}
    }

    protected void onStopping()
    {
        resume();
    }

    public void close()
    {
        stop();
    }

    public final Thread newThread(Runnable r)
    {
        Thread result = new Thread(r, getClass().getSimpleName() + "-t-" + threadId.getAndIncrement());
        result.setPriority(Thread.MIN_PRIORITY);
        result.setDaemon(true);
        return result;
    }

    /**
     * Ends the current request from another thread. It closes the client output, shuts down and
     * closes the socket, then interrupts the serving thread every 10 ms until that thread clears
     * singleServerThread or dies.
     */
    public void cancelSingleServerThread() {
        if (!singleThreadServerCancelLock.tryLock()) {
            return;
        }
        MiscUtils.closeQuietly(out);
        Socket socket_ = socket;
        if (socket_ != null) {
            try {
                socket_.shutdownOutput();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            try {
                socket_.shutdownInput();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                socket_.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            long count = 0;
            for (Thread t; ((t = singleServerThread) != null) && t.isAlive(); count++) {
                // After 100 attempts, each round also sleeps one second. If the caller is
                // interrupted while sleeping it returns, and the finally block still resumes the
                // stream and releases the lock.
                if (count >= 100) {
                    // back off after many attempts
                    try {Thread.sleep(1000);} catch (InterruptedException ex) {return;}
                }
                t.interrupt();
                Thread.yield();
                try {Thread.sleep(10);} catch (InterruptedException ex) {return;}
            }
        }
        finally {
            resume();
            singleThreadServerCancelLock.unlock();
        }
    }


    /**
     *  Main method - handles one HTTP client request
     **/
    private void handleRequest(StreamService service) throws IOException, InterruptedException
    {
        InputStream in = socket.getInputStream();
        out = socket.getOutputStream();
        // The stream is captured before serving so the finally block can tell whether a newer
        // prepare replaced it.
        StreamInputStream servedAudioStream = preparedAudioStream;
        try {
          handleRequest(socket, in, out);
        }
        catch (Exception ex)
        {
            // Failures after a cancelled prepare are expected and are not logged.
            if (!prepareCancelled) Log.e(LOG_TAG, "HTTP error", ex);
            return;
        }
        finally
        {
          // The prepared stream is served once; after any request it is closed and cleared, so a
          // new prepare is needed. A stream that a newer prepare published meanwhile stays.
          MiscUtils.closeQuietly(servedAudioStream);
          MiscUtils.closeQuietly(out);
          MiscUtils.closeQuietly(in);
          if (socket != null) {
              try {socket.close();} catch (Exception e) {}
          }
          socket = null;
          resume();
          if (preparedAudioStream == servedAudioStream) preparedAudioStream = null;
        }
    }

    /**
     * Reads the request line and accepts only GET and HEAD, then skips one line and collects
     * headers up to a blank line. The path must equal preparedProxyUrlPath. It then writes a 200
     * header and copies the prepared stream in 4096-byte chunks.
     */
    protected void handleRequest(Socket clientSocket, InputStream clientSocketInStream, OutputStream clientSocketOutStream) throws IOException, Exception
    {
      try {
          String request = IOUtils.readLine(clientSocketInStream);
          // A null from end of stream becomes an empty string, which parseRequest rejects because
          // splitting it yields one token.
          request = MiscUtils.emptyIfNull(request);
          if (Thread.currentThread().isInterrupted()) return;
          IOUtils.HttpRequest req = IOUtils.parseRequest(request);
          if (!req.method.equals("HEAD") && !req.method.equals("GET")) throw new IOException("Unsupported method: " + req.method);
          IOUtils.readLine(clientSocketInStream); // skip the line after the request line
          // create map of "header" values
          Map<String, String> headerMap = new HashMap<String, String>();

          String headerRow = IOUtils.readLine(clientSocketInStream);
          
          while (true)
          {
              if (headerRow.length() == 0) break;
              int separatorIndex = headerRow.indexOf(':');
              String mdName = headerRow.substring(0, separatorIndex);
              String mdValue = headerRow.substring(separatorIndex + 1, headerRow.length());
              // Names are lowercased and values trimmed, and only the first colon splits, so Host:
              // a:80 gives key host and value a:80. A repeated name keeps its last value.
              headerMap.put(mdName.toLowerCase(), mdValue.trim());
              headerRow = IOUtils.readLine(clientSocketInStream);
          }

          // range requests are not served; just close the connection
          if (headerMap.get("range") != null) {
              MiscUtils.closeQuietly(clientSocketOutStream);
              return;
          }
          
          String path = req.requestPath;
          if (!path.equals(preparedProxyUrlPath)) throw new IOException("stream not prefetched: " + path);
          String mimeType = preparedMimeType;
          
          StringBuilder proxyResponseHttpHeader = new StringBuilder(500);
          proxyResponseHttpHeader.append("HTTP/1.1 200 OK\r\n");
          proxyResponseHttpHeader.append("Accept-Ranges: none\r\n");
          proxyResponseHttpHeader.append("Connection: close\r\n");
          proxyResponseHttpHeader.append("Content-Type: ");
          proxyResponseHttpHeader.append(mimeType);
          proxyResponseHttpHeader.append("\r\n");
          proxyResponseHttpHeader.append("\r\n");
          String httpHeaderLine = proxyResponseHttpHeader.toString();
          byte[] httpHeaderBytes = httpHeaderLine.getBytes();
          clientSocketOutStream.write(httpHeaderBytes);
          byte[] buf = new byte[4096];

          shoutcastListener.startTimeoutTimer(); //restart stream timeout countdown
          while (true) {
              IOUtils.throwIfInterrupted();
              // Reads the field rather than the stream captured by the caller; a read of 0 bytes
              // writes nothing.
              int read = preparedAudioStream.read(buf);
              if (read < 0) return;
              if (read != 0) clientSocketOutStream.write(buf, 0, read);
          }

      } catch (InterruptedException | InterruptedIOException | SocketException ex)
      {
          // An interrupt, a client read timeout (SocketTimeoutException is an
          // InterruptedIOException) or a closed socket ends the request quietly after resuming the
          // stream.
          resume();
      }
    }

    /**
     *  Cancels a running prepare, closes the streams and waits for the prepare thread to end
     **/
    public synchronized void cancelPrepareStreamAsync()
    {
        // Suppresses error reports and logging from the prepare and from the request that fail
        // because of this cancel.
        prepareCancelled = true;
        MiscUtils.closeQuietly(audioStream);
        MiscUtils.closeQuietly(preparedAudioStream);
        prepareThreadCanceled = true;
        if (prepareThread != null) {
            // The prepare thread is interrupted every 10 ms until it ends. If the caller is
            // interrupted during the wait, it returns early and leaves prepareThread and
            // audioStream set.
            for (;;) {
                if (!prepareThread.isAlive()) break;
                prepareThread.interrupt();
                Thread.yield();
                try {Thread.sleep(10);} catch (InterruptedException ex) {return;}
            }
            resume();
            prepareThread = null;
        }
        audioStream = null;
    }

    public synchronized void prepareStreamAsync(final String url) {
        // Synchronized together with cancelPrepareStreamAsync, so two prepares do not interleave
        // their setup; the flag is reset only after the cancel.
        cancelPrepareStreamAsync();
        prepareThreadCanceled = false;
        prepareThread = new Thread("prepareStreamAsync") {
            public void run() {
               doPrepareStreamAsync(url);
            }
        };
        prepareThread.start();
    }
    
    private void doPrepareStreamAsync(String url) {
        try
        {
            // The new thread clears this itself, so error reports resume for this prepare.
            prepareCancelled = false;
            shoutcastListener.startTimeoutTimer();
            URL shoutCastUrl = new URL(url);
            audioStream = new StreamInputStream(shoutCastUrl, httpContext);
            
            audioStream.connect(shoutcastListener);
            preparedMimeType = audioStream.getMimeType(); 

            // Checked after connect, so a cancel during connect keeps the stream from being
            // published.
            if (prepareThreadCanceled) return;
            preparedProxyUrlPath = "/" + "id" + Thread.currentThread().getId() + "-" + Long.toString(System.currentTimeMillis()) + ".mp4";
            String proxyUrl = "http://localhost:" + proxyPort + preparedProxyUrlPath;
            if (preparedAudioStream != null) { 
                MiscUtils.closeQuietly(preparedAudioStream); 
                preparedAudioStream = null; 
            }
            preparedAudioStream = audioStream;
            // A pause requested before the stream existed is applied to it now.
            if (paused) { pause(); }
            shoutcastListener.handleStreamPrepared(proxyUrl);

        } catch (SocketTimeoutException io) {
            resume();
            MiscUtils.closeQuietly(audioStream);
            audioStream = null;
            if (!prepareCancelled) shoutcastListener.handleStartError(io);
            
        } catch (InterruptedIOException ie){
            ie.printStackTrace();
            resume();
            MiscUtils.closeQuietly(audioStream);
            audioStream = null;
        } catch (Exception e) {
            resume();
            MiscUtils.closeQuietly(audioStream);
            audioStream = null;
            if (!prepareCancelled) shoutcastListener.handleStartError(e);
        }
    }

    public void startOnNextFreeLocalPort(StreamService service) throws IOException
    {
        proxyPort = startOnNextFreePort(proxyPort, InetAddress.getLocalHost(), service);
    }

    public void pause() {
        if (preparedAudioStream != null) {
            preparedAudioStream.pause();
        }
        // The flag is kept even with no stream, so the next prepared stream starts paused.
        paused = true;
    }

    public void resume() {
        if (preparedAudioStream != null) {
            preparedAudioStream.resume();
        }
        paused = false;
    }

    public StreamInputStream getInputStream() {
        return preparedAudioStream;
    }

    private final class SingleThreadServer implements Runnable
    {
        private StreamService service;

        public SingleThreadServer(StreamService service_) {
            service = service_;
        }

        public void run()
        {
            while (true)
            {
                // serverSocket is read fresh each round; stop sets it to null, which ends the
                // loop.
                ServerSocket socket = serverSocket;
                if (socket == null) {
                    singleServerThread = null;
                    return;
                }

                // An InterruptedIOException, such as a timeout, is ignored and the loop goes on to
                // the next client.
                try {
                    try {
                        singleThreadServerCancelLock.lock();
                        // Interrupts left over from an earlier cancel are cleared before and after
                        // accept so they do not cut the next request short.
                        Thread.interrupted();
                        StreamerServer.this.socket = serverSocket.accept();
                        // A one-second timeout bounds each blocking read of the client request.
                        StreamerServer.this.socket.setSoTimeout(1000);
                        StreamerServer.this.socket.setKeepAlive(true);
                        Thread.interrupted();
                    }
                    finally {singleThreadServerCancelLock.unlock();}
                    // Set only after the lock is released, marking the phase in which
                    // cancelSingleServerThread may interrupt this thread.
                    singleServerThread = Thread.currentThread();
                    handleRequest(service);
                } catch (InterruptedIOException ex) {
                }
                catch (Exception ex) {
                        // Any failure other than an interrupt or the stop is reported to the
                        // service, and the loop goes on to accept the next client.
                        if (!socket.isClosed()) service.proxyError();
                    }
                finally {
                        // the request is done, so this thread must no longer be interrupted from outside
                        singleServerThread = null;
                        // After a handled request the field is already null and nothing happens;
                        // this closes a socket left open when setup or handleRequest failed early.
                        MiscUtils.closeQuietly(StreamerServer.this.socket);
                    }
            }
        }
    }
}
