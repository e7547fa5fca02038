/*
 * Offers the platform's file and line separators, plus helpers that close streams and swallow any
 * failure.
 */
package app.util.io;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;

import app.util.io.buffer.StringBuilderWriter;

public class IoUtils {
    public static final char FILE_SEPARATOR = File.separatorChar;

    public static final String LINE_SEPARATOR;

    static {
        // line separator as written by PrintWriter.println()
        final StringBuilderWriter buf = new StringBuilderWriter(4);
        final PrintWriter out = new PrintWriter(buf);
        out.println();
        LINE_SEPARATOR = buf.toString();
        out.close();
    }

    /**
     * A null argument is skipped and any IOException from close is dropped, so cleanup code can
     * call this without its own try block.
     */
    public static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException ioe) {
        }
    }

    /**
     * The stream overloads only cast to Closeable and share that behaviour.
     */
    public static void closeQuietly(InputStream input) {
        closeQuietly((Closeable) input);
    }

    public static void closeQuietly(OutputStream output) {
        closeQuietly((Closeable) output);
    }

}
