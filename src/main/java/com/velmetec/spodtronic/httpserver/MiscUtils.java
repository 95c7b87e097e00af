/*
 * Static helpers for the HTTP server: null-tolerant comparison and equality, emptiness tests for
 * strings, closing streams and sockets with failures logged instead of thrown, formatting a date
 * with an English day, month and zone offset, and turning a stack trace into text.
 */
package com.velmetec.spodtronic.httpserver;

import android.util.Log;

import java.io.Closeable;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 *  A number of utility functions
 *  All these functions should be static
 **/
public final class MiscUtils
{
    static final String LOG_TAG = MiscUtils.class.toString();

    /**
     * Throwing Error keeps the class from being instantiated even through reflection.
     */
    private MiscUtils(){throw new Error();}

    public static <T extends Comparable<? super T>> int nullCompare(T o1, T o2, boolean nullFirst) {
        // With nullFirst true, null sorts before any value: nullCompare(null, a, true) is -1, with
        // false it is 1, and two nulls give 0.
        int nullCompareToObject = nullFirst ? -1 : 1;
        return o1 == null ? (o2 == null ? 0 : nullCompareToObject) :
                (o2 == null ? -nullCompareToObject : o1.compareTo(o2));
    }

    public static String nullIfEmptyOrWhitespace(String str) {
        if (str == null) return null;
        // A whitespace-only string such as two spaces maps to null; any other string is returned
        // untrimmed.
        if (str.trim().length() == 0) return null;
        return str;
    }

    public static String emptyIfNull(String str) {
        if (str == null) return "";
        return str;
    }

    public static boolean isEmptyOrWhitespace(String str) {
        return nullIfEmptyOrWhitespace(str) == null;
    }

    public static boolean isEmpty(String str) {
        return (str == null) || (str.length() == 0);
    }

    public static <T> boolean nullEquals(T o1, T o2) {
        return o1 == null ? o2 == null : o1.equals(o2);
    }

    public static void closeQuietly(final Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (Exception ex) {
                // Only Exception is caught and logged as a warning; an Error still propagates.
                Log.w(LOG_TAG, "Failed to close object", ex);
            }
        }
    }

    public static void closeQuietly(final Socket socket) {
        if (socket != null) {
            // Wrapping the socket in a Closeable sends its close failures through the same logging
            // path.
            closeQuietly(new Closeable() {public void close() throws IOException {socket.close();}});
        }
    }

    public static void closeQuietly(final ServerSocket socket) {
        if (socket != null) {
            closeQuietly(new Closeable() {public void close() throws IOException {socket.close();}});
        }
    }

    public static String getRFC2822Date(Date date) {
        SimpleDateFormat sdf;
        // A new formatter per call avoids sharing a SimpleDateFormat, which is not thread-safe.
        // Locale.ENGLISH keeps day and month names English, and Z writes the offset as, for
        // example, +0100.
        sdf = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
        return sdf.format(date);
    }

    public static String getStackTrace(Throwable throwable) {
        StringWriter writer = new StringWriter();
        PrintWriter pw = new PrintWriter(writer);
        throwable.printStackTrace(pw);
        // Flushing moves the PrintWriter's buffered text into the StringWriter before it is read.
        pw.flush();
        return writer.toString();

    }
}
