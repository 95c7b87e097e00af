package com.velmetec.spodtronic.stream;

import com.velmetec.spodtronic.StreamListener;
import com.velmetec.spodtronic.httpserver.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Strips ICY in-stream metadata from a Shoutcast/Icecast body so readers get audio bytes only. The
 * constructor consumes the status line and headers, so the wrapped stream must be positioned at
 * the response start.
 */
public class ShoutcastInputStream extends InputStream implements PauseableStream {

    static final String LOG_TAG = ShoutcastInputStream.class.toString();

    private boolean paused = false;
    private Object pauseLock = new Object();


    // -1 means no metadata
    private int metaint;
    /**
     * Counts audio bytes left before the next metadata block. When it reaches 0, the next read
     * parses metadata and resets it to metaint.
     */
    private int bytesToMetadata = -1;
    private final StreamListener listener;

    private InputStream streamInputStream = null;

    public ShoutcastInputStream(InputStream inputStream, StreamListener listener) throws IOException {
        streamInputStream = inputStream;
        this.listener = listener;
        readOpeningMetadata();
    }

    /**
     * read metadata etc.
     */
    private void readInstreamMetadata() throws IOException {
        // Reset first, so an early return on a zero length byte or on EOF still schedules the next
        // block a full metaint later.
        bytesToMetadata = metaint;
        int metadataChunkLength= streamInputStream.read();
        // Metadata chunk length is contained in one byte and defines the length
        // of the metadata as multiples of 16 bytes if this length is bigger than 0.
        if (metadataChunkLength == 0 || metadataChunkLength < 0) return;

        // The length byte is 0..255, so one block holds at most 255 * 16 = 4080 bytes. For
        // example, 3 means 48 bytes.
        int metadataLength = metadataChunkLength * 16;
        byte[] metadataChunk = new byte[metadataLength];

        int pos = 0;
        while (pos < metadataLength)
        {
            int read = streamInputStream.read(metadataChunk, pos, metadataLength - pos);
            // A truncated block is dropped without notifying the listener. bytesToMetadata is
            // already reset, so reading carries on.
            if (read < 0) return; // EOF
            pos += read;
        }

        // metadata chunk may be padded with zeroes, remove them
        while (metadataLength>0 && (metadataChunk[metadataLength - 1] == 0))
        {
            metadataLength--;
        }

        // Metadata are somewhat like HTTP header fields
        String metadataStr = new String(metadataChunk, 0, metadataLength, "UTF-8");
        // Parse the trailing-zero-trimmed text. Untrimmed zeros would not break the "';" scan but
        // would make a longer string.
        Map<String, String> meta = parseMetadata(metadataStr);
        String streamTitle = meta.get("StreamTitle");

        // Metadata in some streams are in UTF-8 and in some streams in ISO-8859-1.
        // UTF-8 could be (and in most cases) ASCII 7, so we have no difference.
        // But dependent on UTF-8, the UTF-8 string received may contain an invalid character
        // (U+FFFD). It will also happen that a ISO-8859-1 title with an "special character" yields
        // to a valid but wrong UTF-8 string.
        // The last problem we could not solve, but the invalid UTF-8 we can check and handle
        if (streamTitle != null) {
            boolean utf8Error = false;
            for (int i=0; i < streamTitle.length(); i++) {
                if (streamTitle.charAt(i) == '\ufffd') {
                    utf8Error = true;
                    break;
                }
            }
            if (utf8Error) {
                // Re-decoding as ISO-8859-1 always yields valid characters, since each byte maps
                // to one char.
                metadataStr = new String(metadataChunk, 0, metadataLength, "ISO-8859-1");
                meta = parseMetadata(metadataStr);
                streamTitle = meta.get("StreamTitle");
            }
        }
        // streamTitle may be null when the block has no StreamTitle entry, and the listener still
        // receives the map.
        listener.metadataReceived(streamTitle, meta);
    }

    /**
     * Parses "key='value';" pairs in order. Parsing stops at the first pair lacking "='" or "';",
     * so a value containing "';" is cut short. A repeated key keeps its last value.
     */
    private Map<String, String> parseMetadata(String metaString) {
        Map<String, String> meta = new HashMap<String, String>();
        while (metaString.length() > 0) {
            int p = metaString.indexOf("='");
            if (p < 0) break;
            String name = metaString.substring(0, p);

            metaString = metaString.substring(p + 2);
            p = metaString.indexOf("';");
            if (p < 0) break;
            String value = metaString.substring(0, p);

            metaString = metaString.substring(p + 2);
            meta.put(name, value);
        }
        return meta;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        checkPaused();
        int bytesRead;
        // metaint is never 0 after setup, since values below 1 become -1. It stays 0 only when the
        // header was absent, and either case passes bytes straight through.
        if (metaint <= 0) {
            // No metadata in stream
            bytesRead = streamInputStream.read(buffer, offset, length);
        } else if (bytesToMetadata > 0) {
            // Never read past the block boundary, so metadata bytes never reach the caller's
            // buffer.
            int toRead = Math.min(bytesToMetadata, length);
            bytesRead = streamInputStream.read(buffer, offset, toRead);
            // A 0 or -1 result leaves the counter alone, so EOF is returned unchanged.
            if (bytesRead > 0) bytesToMetadata -= bytesRead;
        } else {
            // Metadata is waiting
            readInstreamMetadata();
            // After the block the counter is metaint again, so this recursion goes only one level
            // deep.
            bytesRead = read(buffer, offset, length);
        }
        return bytesRead;
    }

    @Override
    public int read() throws IOException {
        checkPaused();
        int result;
        if (metaint <= 0) {
            // No metadata in stream
            result  = streamInputStream.read();
        } else if (bytesToMetadata > 0) {
            result  = streamInputStream.read();
            // Only a real byte counts toward the block boundary, not the -1 of EOF.
            if (result >= 0) bytesToMetadata--;
        } else {
            // Metadata is waiting
            readInstreamMetadata();
            result  = read();
        }
        return result;

    }

    @Override
    public int read(byte[] buffer) throws IOException {
        checkPaused();
        return read(buffer, 0, buffer.length);
    }


    private String readLine() throws IOException {
        checkPaused();
        return IOUtils.readLine(streamInputStream);
    }

    /**
     * Blocks the reading thread while paused. An interrupt ends the wait early and is kept for the
     * caller to see, and the read then goes ahead even though still paused.
     */
    private void checkPaused(){
        synchronized(pauseLock) {
            if (paused) {
                try {
                    pauseLock.wait();
                } catch (InterruptedException e){
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    private void readOpeningMetadata() throws IOException {
        // Skips the ICY/HTTP status line, which the caller has not consumed.
        readLine();
        Map<String, String> metaHeader = new HashMap<String, String>();
        String headerLine;

        // Read metadata , end on blank line
        for (headerLine = readLine(); headerLine.length() != 0; headerLine = readLine()) {
            int idx = headerLine.indexOf(':');
            // A header line without ':' gives idx -1 and makes substring throw. Keys are
            // lower-cased so lookups ignore case.
            String key = headerLine.substring(0, idx);
            String value = headerLine.substring(idx + 1, headerLine.length());
            metaHeader.put(key.toLowerCase(), value.trim());
        }
        String name = metaHeader.get("icy-name");
        String genre = metaHeader.get("icy-genre");
        String metaintS = metaHeader.get("icy-metaint");

        // The listener is told about metadata before metaint is parsed, so it is still notified
        // when a bad icy-metaint value makes parseInt throw.
        listener.handleInitialMetaData(name, genre, metaintS != null, metaHeader);

        // Read metaint
        if (metaintS != null) {
            // An icy-metaint that is not a number throws NumberFormatException out of the
            // constructor.
            metaint = Integer.parseInt(metaintS.trim());
            if (metaint < 1) {
                metaint = -1;
            }
            bytesToMetadata = metaint;
        }

    }


    @Override
    public void close() throws IOException {
        // release a reader waiting while paused
        resume();
        if (streamInputStream != null) {
            streamInputStream.close();
        }
    }

    @Override
    public void pause(){
        synchronized(pauseLock) {
            if (!paused) {
                paused = true;
            }
        }
    }

    @Override
    public void resume() {
        synchronized(pauseLock) {
            if (paused) {
                paused = false;
                pauseLock.notifyAll();
            }
        }
    }
}
