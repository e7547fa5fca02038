/*
 * A Writer that gathers every written character in a StringBuilder and hands the text back through
 * toString.
 */
package app.util.io.buffer;

import java.io.Serializable;
import java.io.Writer;

public class StringBuilderWriter extends Writer implements Serializable {

    private final StringBuilder builder;

    public StringBuilderWriter() {
        builder = new StringBuilder();
    }

    public StringBuilderWriter(final int capacity) {
        builder = new StringBuilder(capacity);
    }

    @Override
    public Writer append(final char value) {
        builder.append(value);
        return this;
    }

    @Override
    public Writer append(final CharSequence value) {
        builder.append(value);
        return this;
    }

    @Override
    public Writer append(final CharSequence value, final int start, final int end) {
        builder.append(value, start, end);
        return this;
    }

    /**
     * close and flush do nothing, so the text stays readable after close and later writes still
     * land in the builder.
     */
    @Override
    public void close() {
    }

    @Override
    public void flush() {
    }

    @Override
    public String toString() {
        return builder.toString();
    }

    @Override
    public void write(final String value) {
        if (value != null) {
            builder.append(value);
        }
    }

    /**
     * A null string or array is ignored rather than throwing. The inherited Writer methods, such
     * as write(int), route their characters through this method.
     */
    @Override
    public void write(final char[] value, final int offset, final int length) {
        if (value != null) {
            builder.append(value, offset, length);
        }
    }

}
