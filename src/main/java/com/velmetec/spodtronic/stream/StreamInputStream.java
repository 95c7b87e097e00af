/*
 * Opens a raw HTTP/1.0 socket connection to an http URL and follows 3xx redirects and m3u or pls
 * playlist responses until a 2xx response names the real stream. It then wraps the socket stream
 * by content type: an HLS reader for Apple mpegurl, otherwise a Shoutcast metadata parser inside a
 * buffered pauseable stream. For MPEG audio it first skips ahead to a frame header that is
 * followed by a second sync word. Call connect before reading, because reads before connect or
 * after close throw InterruptedIOException. A pause requested before the stream exists is stored
 * in a flag, and connect applies it at the end.
 */
package com.velmetec.spodtronic.stream;

import com.velmetec.apptronic.AppActivity;
import com.velmetec.spodtronic.StreamListener;
import com.velmetec.spodtronic.httpserver.IOUtils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.net.SocketFactory;

import org.apache.http.protocol.HttpContext;

public class StreamInputStream extends InputStream {

    static final String LOG_TAG = StreamInputStream.class.toString();

    /**
     * Replaced by each redirect Location and playlist entry in checkRedirects, so after connect it
     * holds the URL actually streamed.
     */
    public URL url = null;
    /**
     * Set only from a 2xx response; stays null until then, and getMimeType refuses to return null.
     */
    private String mimeType = null;
    /**
     * Keeps pause requests made while no wrapped stream exists, so connect can apply them.
     */
    private boolean paused = false;
    /**
     * Replaced by each getServerStream call; kept so close can shut the connection of the last
     * attempt.
     */
    private Socket socket = null;
    private InputStream streamInputStream = null;

    private HttpContext httpContext;

    /**
     * Only checks the scheme; no network I/O happens until connect.
     */
    public StreamInputStream(URL url, HttpContext httpContext)  throws IOException {
        boolean isHttp = "http".equals(url.getProtocol());
        if (!isHttp) {
            throw new IllegalArgumentException(url + " is not a http URL");
        }
        this.url = url;
        this.httpContext = httpContext;
    }

    public void connect(StreamListener listener) throws IOException {

        // Each redirect or playlist hop uses one pass; on the tenth hop (retries == 9) connect
        // gives up with an IOException.
        int retries = 0;
        while (retries < 10) {
            // Each pass opens a fresh socket to the current value of url.
            streamInputStream = getServerStream();
            // Thread.interrupted also clears the interrupt flag, so an abort is reported only
            // once, as this exception.
            if (Thread.interrupted()) {
                throw new InterruptedIOException("Prepare aborted");
            }
            // True means url now points elsewhere and this response is thrown away.
            if (checkRedirects()) {
                streamInputStream.close();
                streamInputStream = null;
                if (retries == 9) {
                    throw new IOException("Could not open stream in 10 retries");
                }
                retries++;
                continue;
            }
            // For HLS this returns to the mark set after the headers in checkRedirects; otherwise
            // it returns to the start of the response, because ShoutcastInputStream reads the
            // status line and headers itself.
            streamInputStream.reset();

            if (Thread.interrupted()) {
                throw new InterruptedIOException("Prepare aborted");
            }

            if ("application/vnd.apple.mpegurl".equals(mimeType)) {
                streamInputStream = new HttpLiveInputStream(url, streamInputStream, httpContext);
            } else {
                // The frame search below depends on mark and reset working on this wrapper.
                streamInputStream = new BufferedPauseableStream(new ShoutcastInputStream(streamInputStream, listener));
                // Takes the subtype by position, e.g. "audio/mpeg" gives "mpeg" and "audio/mp3"
                // gives "mp3".
                String streamType  = mimeType.substring("audio/".length());
                boolean isMpeg = streamType.startsWith("mp3")
                        || streamType.startsWith("mpeg")
                        || streamType.startsWith("mpg");

                // Skip ahead to the start of the first complete mpeg frame
                int attempt = 0;
                if (isMpeg) {
                    byte[] head = new byte[4];
                    // Try to find next mpeg frame ( 11 1's )
                    while(attempt < 16384) {
                        // The mark is set again at every candidate position, so a failed candidate
                        // can be rolled back and moved forward by one byte.
                        streamInputStream.mark(16384);
                        // A short read, as well as end of stream, ends the search at the current
                        // position.
                        if (streamInputStream.read(head) != 4) {
                            break;
                        }

                        // Rejects when the 11 sync bits are not all set, the version, layer or
                        // sample rate is reserved, or the bitrate index is 15. Index 0 (free format) passes and
                        // gives bitRate 0.
                        if (
                                ((head[0] & 0xff) != 0xff)
                                        ||
                                        (((head[1] & 0xff) & 0xe0) != 0xe0)
                                        || // version bits 01 == reserved
                                        ((((head[1] & 0xff) & 0x18) >> 3) == 0x01)
                                        || // layer bits 00 == reserved
                                        (((((head[1] & 0xff) & 0x06) >> 1) == 0x00))
                                        || // bitrate index 1111 == bad
                                        (((((head[2] & 0xff) & 0xF0) >> 4) == 0xF))
                                        || // sample rate index 11 == reserved
                                        ((((head[2] & 0xff) & 0x0C) >> 2) == 0x03)
                        ) {
                            // Rewinding and taking one byte slides the candidate by a single
                            // position, so at most 16384 positions are tried.
                            streamInputStream.reset();
                            streamInputStream.read(); // Next byte (rollback
                            // available for mark)
                            attempt++;
                            continue;
                        }
                        // Raw bit fields index the tables directly; version 1 and layer 0 were
                        // rejected above, so the all-zero reserved rows are never used.
                        int mpeg_version = ((head[1] & 0x18) >> 3 )  & 0xFF;
                        int mpeg_layer = ((head[1] & 0x06) >> 1) & 0xFF;
                        int sr_index = ((head[2] & 0x0C) >> 2)  & 0xFF;
                        int br_index = ((head[2] & 0xF0) >> 4)  & 0xFF;
                        int padding = ((head[2] & 0x02) >> 1) & 0xFF;
                        // Free-format index 0 gives bitRate 0 and fsize equal to the padding only,
                        // so the second header is read almost right after the first.
                        int bitRate = mpeg_bitrates[mpeg_version][mpeg_layer][br_index] * 1000;
                        int sampleRate = mpeg_srates[mpeg_version][sr_index];
                        int frameSamples = mpeg_frame_samples[mpeg_version][mpeg_layer];
                        // Layer index 3 (384 samples, Layer I) pads with 4 bytes; the other layers
                        // pad with 1.
                        int slotSize = mpeg_slot_size[mpeg_layer];

                        // Bytes per unit of bitrate per sample rate, e.g. 1152 / 8 = 144 for MPEG1
                        // Layer III.
                        float bps = ((float)frameSamples / 8f);
                        // Frame length = bitrate * (samples/8) / sampleRate, plus padding. For
                        // MPEG1 Layer III at 128 kbit/s and 44100 Hz: 128000 * 144 / 44100 ≈
                        // 417.96, truncated to 417 bytes.
                        float fsize = (((float)bitRate * bps) / (float)sampleRate) + ((padding == 1) ? slotSize : 0);
                        // Get the next potential header
                        for(int i = 4; i < (int) fsize; i++) {
                            // The 4 header bytes are already consumed, so this loop leaves the
                            // stream at offset (int) fsize from the candidate header, e.g. 417.
                            int b = streamInputStream.read();
                            if (b == -1) {
                                break;
                            }
                        }
                        int readed = streamInputStream.read(head);
                        if (readed == 4) {
                            // Only the 11 sync bits of the following header are checked.
                            if (((head[0] & 0xFF) == 0xFF) && (((head[1] & 0xE0) == 0xE0))) {
                                // Rewinds to the confirmed header so the first read by the caller
                                // returns it.
                                streamInputStream.reset();
                                break;
                            } else {
                                streamInputStream.reset();
                                streamInputStream.read(); // Next byte (rollback
                                // available for mark)
                                attempt++;
                                continue;
                            }
                        }
                        // Fewer than 4 bytes after the skipped frame ends the search without a
                        // reset.
                        break; // Not able to read header EOF
                    }
                }
            }
            // A non-redirect response ends the retry loop after a single pass.
            break;
        }

        if (Thread.interrupted()) {
            throw new InterruptedIOException("Prepare aborted");
        }

        // Both wrappers built above are used as PauseableStream here.
        if (paused) {
            ((PauseableStream) streamInputStream).pause();
        }
    }

    /**
     * Each read overload only delegates; a null stream means not yet connected or already closed.
     */
    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        int bytesRead;
        if (streamInputStream != null) {
            bytesRead = streamInputStream.read(buffer, offset, length);
        } else {
            throw new InterruptedIOException("Stream closed");
        }
        return bytesRead;
    }

    @Override
    public int read() throws IOException {
        int bytesRead;
        if (streamInputStream != null) {
            bytesRead= streamInputStream.read();
        } else {
            throw new InterruptedIOException("Stream closed");
        }
        return bytesRead;
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        int bytesRead;
        if (streamInputStream != null) {
            bytesRead = streamInputStream.read(buffer);
        } else {
            throw new InterruptedIOException("Stream closed");
        }
        return bytesRead;
    }

    /**
     * Sends a hand-built request and returns the buffered socket input with a mark at the first
     * response byte.
     */
    private InputStream getServerStream() throws IOException {
        int defaultPort = 80;

        StringBuilder request = new StringBuilder();
        request.append("GET ");
        if (url.getFile().length() == 0) {
            request.append('/');
        } else {
            request.append(url.getFile());
        }
        request.append(" HTTP/1.0\r\n");

        // First start of with user-agent header, than others
        request.append("User-Agent: ");
        request.append(AppActivity.streamUserAgent);

        request.append("\r\n");

        // Asks the server to interleave stream metadata; the server answers with icy-metaint,
        // which ShoutcastInputStream reads.
        request.append("icy-metadata:1\r\n");
        request.append("Cache-Control:no-cache, no-transform\r\n");
        request.append("Host:");
        request.append(url.getHost());
        int port = url.getPort();
        // The port appears in Host only when given and not 80, e.g. "Host:host:8000".
        if (port > -1 && port != 80) {
            request.append(":").append(port);
        }
        request.append("\r\n");

        request.append("\r\n");

        byte[] reqByte = request.toString().getBytes("UTF-8");
        InetSocketAddress socketAddress;
        // getPort returns -1 when the URL names no port, which selects 80.
        socketAddress = new InetSocketAddress(url.getHost(), (url.getPort() >= 0) ? url.getPort() : defaultPort);

        SocketFactory socketFactory = SocketFactory.getDefault();


        socket = socketFactory.createSocket();
        // Blocking reads fail after 5000 ms without data; the connect call below passes no
        // timeout.
        socket.setSoTimeout(5000);
        socket.connect(socketAddress);

        OutputStream out = socket.getOutputStream();
        InputStream in;
        out.write(reqByte);
        in = new BufferedInputStream(socket.getInputStream(), 8192);
        // The mark matches the 8192-byte buffer so connect can rewind over the status line and
        // headers after parsing them.
        in.mark(8192);
        return in;
    }


    private String readLine() throws IOException {
        return IOUtils.readLine(streamInputStream);
    }

    private boolean checkRedirects() throws IOException {
        // Read response status line...
        String responseLine = readLine();

        // For "HTTP/1.0 200 OK" the spaces are at 8 and 12, and 12 - 9 = 3; "ICY 200 OK" gives 3
        // and 7, which also passes.
        int ind1 = responseLine.indexOf(' ');
        int ind2 = responseLine.indexOf(' ', ind1 + 1);
        if (ind2 - (ind1 + 1) != 3) {
            throw new IOException(responseLine);
        }

        boolean isRedirected;
        // Only the first digit of the status code picks the branch.
        char code = responseLine.charAt(ind1 + 1);

        if (code == '2') {
            // OK
            isRedirected = false;

        } else if (code == '3') {
            // Redirection
            isRedirected = true;

        } else {
            // Error
            throw new IOException(responseLine);
        }

        // Read general/entity header fields...
        Map<String, String> metaHeader = new HashMap<String, String>();
        String headerLine;

        // Read header fields, end on blank line
        for (headerLine = readLine(); headerLine.length() != 0; headerLine = readLine()) {
            // A header line without a colon makes idx -1, and substring then throws
            // StringIndexOutOfBoundsException.
            int idx = headerLine.indexOf(':');
            String key = headerLine.substring(0, idx);
            String value = headerLine.substring(idx + 1, headerLine.length());
            // Keys are lowercased so the lookups below ignore case; a repeated header keeps its
            // last value.
            metaHeader.put(key.toLowerCase(), value.trim());
        }

        if (isRedirected) {
            String location = metaHeader.get("location");
            // A missing or relative Location makes the URL constructor throw
            // MalformedURLException.
            url = new URL(location);
        } else {
            mimeType = metaHeader.get("content-type");
            // Drops parameters, e.g. "audio/mpeg; charset=UTF-8" becomes "audio/mpeg".
            if (mimeType != null && mimeType.indexOf(';') != -1) {
                mimeType = mimeType.substring(0, mimeType.indexOf(';')).trim();
            }
            if (mimeType == null) {
                mimeType = "audio/mpeg";
            }
            // Check for shoutcast playlist
            if (mimeType.equals("audio/x-mpegurl")) {
                // An m3u body is read line by line; the first line that is neither blank nor a
                // comment becomes the next URL.
                String s = "#";
                while (s.startsWith("#") || s.length() == 0) {
                    s = readLine();
                }
                url = new URL(s);
                return true;
            } else if (mimeType.equals("audio/x-scpls")) {
                String ss = "";
                while (!ss.startsWith("File1=") || ss.length() == 0) {
                    ss = readLine();
                }
                if (!ss.startsWith("File1=")) {
                    throw new IOException("Corrupted pls");
                }

                ss = ss.substring("File1=".length());
                url = new URL(ss);
                return true;
            } else if ("application/vnd.apple.mpegurl".equals(mimeType)){
                // Marks again after the headers so the reset in connect hands HttpLiveInputStream
                // only the playlist body.
                streamInputStream.mark(8192);
            }

        }
        return isRedirected;
    }

    /**
     * Nulling the fields makes later reads throw "Stream closed" and makes a second close do
     * nothing.
     */
    @Override
    public void close() throws IOException {
        // Close buffered socket stream;
        paused = false;
        if (streamInputStream != null) {
            streamInputStream.close();
            streamInputStream = null;
        }
        if (socket != null) {
            socket.close();
            socket = null;
        }
    }

    /**
     * For HLS the type reported by the wrapped stream replaces the HTTP content type.
     */
    public String getMimeType() throws IOException {
        if (streamInputStream == null) throw new IOException("No input stream");
        String mType = mimeType;
        if (streamInputStream instanceof HttpLiveInputStream) {
            mType = ((HttpLiveInputStream) streamInputStream).getMimeType();
        }
        if (mType == null) throw new IOException("No mime type");
        return mType;
    }

    /**
     * Before connect only the flag is set; connect pauses the wrapper once it is built.
     */
    public void pause() {
        if (streamInputStream != null) {
            ((PauseableStream) streamInputStream).pause();
        }
        paused = true;
    }

    public void resume() {
        if (streamInputStream != null) {
            ((PauseableStream) streamInputStream).resume();
        }
        paused = false;
    }

    // kbit/s, indexed by [version][layer][bitrate index]
    int[][][] mpeg_bitrates = {
            {					/* MPEG Version 2.5 (index=0) */
                    new int[16],
                    {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160, 0},
                    {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160, 0},
                    {0, 32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256, 0}
            },
            {					/* reserved            (index=1) */
                    new int[16], new int[16], new int[16], new int[16]
            },
            {					/* MPEG Version 2   (index=2) */
                    new int[16],
                    {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160, 0},
                    {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160, 0},
                    {0, 32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256, 0}
            },
            {					/* MPEG Version 1   (index=3) */
                    new int[16],
                    {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 0},
                    {0, 32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384, 0},
                    {0, 32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448, 0}
            }
    };

    /**
     * Padding slot size in bytes, indexed by layer bits.
     */
    int[] mpeg_slot_size = {
            0, 1, 1, 4
    };

    /**
     * Samples per frame, indexed by [version][layer]; the frame length calculation divides it by
     * 8.
     */
    int[][] mpeg_frame_samples = {
            {
                    0, 576, 1152, 384
            },					/* MPEG Version 2.5 (index=0) */
            {
                    0, 0, 0, 0
            },					/* reserved            (index=1) */
            {
                    0, 576, 1152, 384
            },					/* MPEG Version 2   (index=2) */
            {
                    0, 1152, 1152, 384
            }					/* MPEG Version 1   (index=3) */
    };

    /**
     * Hz, indexed by [version][sample rate index]; the final 0 column is never reached because
     * index 3 is rejected.
     */
    int[][] mpeg_srates =
            {
                    {
                            11025, 12000, 8000, 0
                    },					/* MPEG Version 2.5 (index=0) */
                    {
                            0, 0, 0, 0
                    },					/* reserved            (index=1) */
                    {
                            22050, 24000, 16000, 0
                    },					/* MPEG Version 2   (index=2) */
                    {
                            44100, 48000, 32000, 0
                    },					/* MPEG Version 1   (index=3) */
            };

}
