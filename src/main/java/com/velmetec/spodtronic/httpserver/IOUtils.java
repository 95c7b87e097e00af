/*
 * Byte-level helpers for a small HTTP/1.x server. They read lines ended by LF or CRLF one byte at
 * a time, write ASCII lines ended by CRLF, fill a byte array completely, split a request line into
 * method, path and minor version, and run a SAX parse that closes its input afterwards. The read
 * and write loops call throwIfInterrupted, so interrupting the calling thread ends them with
 * InterruptedIOException.
 */
package com.velmetec.spodtronic.httpserver;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public final class IOUtils {

    static final String LOG_TAG = IOUtils.class.toString();
    public static boolean doLog = false;

    /**
     * The reader is non-validating and namespace-aware, and it reports events to handler. The
     * stream is closed in the finally block even when parsing throws, so callers cannot use it
     * afterwards. A parser configuration failure surfaces as an unchecked RuntimeException.
     */
    public static void parseXML(InputStream in, ContentHandler handler) throws IOException, SAXException {
        SAXParserFactory parser = SAXParserFactory.newInstance();
        parser.setValidating(false);
        parser.setNamespaceAware(true);
        XMLReader reader;
        try {
            reader = parser.newSAXParser().getXMLReader();
        } catch (ParserConfigurationException e) {throw new RuntimeException(e);}
        reader.setContentHandler(handler);
        try {
            InputSource source = new InputSource(in);
            reader.parse(source);
        } finally {MiscUtils.closeQuietly(in);}
    }

    /**
     *  Reads the next text line from the input stream
     *  Lines end with \n or \r\n or EOF; \r characters are dropped
     *  @return the read line or null in case of EOF
     **/
    public static String readLine(InputStream in) throws IOException {
        // Each byte becomes one char, so only single-byte text reads as written: the bytes of GET
        // / followed by CR LF give GET /.
        StringBuilder result = new StringBuilder();
        int charsRead = 0;
        while (true) {
            throwIfInterrupted();
            int c = in.read();
            if (c < 0) { //end of stream
                // A blank line counts its CR and LF and returns an empty string, while end of
                // stream with nothing read returns null; readRequest stops on either.
                if (charsRead == 0) return null;
                break;
            }
            charsRead++;
            if (c == '\n') break;
            // A CR is dropped wherever it appears, not only before LF.
            if (c != '\r') result.append((char)c);
        }
        return result.toString();
    }

    public static void writeLine(String string, OutputStream out) throws IOException
    {
        for (int i = 0; i < string.length(); i++)
        {
            throwIfInterrupted();
            char c = string.charAt(i);
            if ((c < 0) || (c > 127))
                throw new IllegalArgumentException("Non ascii characters found in " + string);
            out.write(c);
        }
        out.write('\r');
        out.write('\n');
    }

    public static void writeEmptyLine(OutputStream out) throws IOException
    {
        writeLine("", out);
    }

    public static int readFully(InputStream inStream, byte[] b) throws IOException
    {
        int left = b.length;
        int offset = 0;
        while (left > 0)
        {
            // Short reads are normal: a 10-byte array may fill as 6 then 4 bytes. A stream ending
            // early throws EOFException, so the method returns b.length only when the array is
            // full.
            int read = inStream.read(b, offset, left);
            if (read < 0) throw new EOFException();
            throwIfInterrupted();
            left -= read;
            offset += read;
        }
        return b.length;
    }

    public static String removeTrailingSlash(String name) {
        if (name.endsWith("/") || name.endsWith("\\"))
            return name.substring(0, name.length() - 1);
        return name;
    }

    public static void readRequest(InputStream in) throws IOException {
        while (true) {
            String line = readLine(in);
            if (MiscUtils.isEmpty(line)) return;
        }
    }

    public static HttpRequest parseRequest(String request) throws Exception
    {
        // GET /x HTTP/1.1 gives exactly three tokens; leading whitespace adds an empty first
        // token, making four, which is rejected.
        String[] parts = request.split("\\s+");
        if (parts.length != 3) throw new Exception("Invalid request: " + request);
        HttpRequest result = new HttpRequest();
        result.method = parts[0];
        result.requestPath = parts[1];
        if (!parts[2].startsWith("HTTP/1.")) throw new Exception("Invalid HTTP: " + parts[2]);
        // Index 7 is the digit after HTTP/1., so HTTP/1.1 stores 1 and HTTP/1.0 stores 0.
        result.version = (byte)(parts[2].charAt(7) - '0');
        return result;
    }
    
    public static void throwIfInterrupted() throws InterruptedIOException {
        // Thread.interrupted clears the flag, so the interrupt is consumed by the exception.
        if (Thread.interrupted()) throw new InterruptedIOException();
    }

    public static final class HttpRequest {
        public String method;
        public String requestPath;
        public byte version;
    }
}
