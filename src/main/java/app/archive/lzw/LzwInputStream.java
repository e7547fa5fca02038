/*
 * Decodes an LZW code stream into bytes, leaving how codes are read to subclasses through
 * readNextCode and the two-argument addEntry. The dictionary is held in the parallel prefixes and
 * suffixes arrays, where each entry is an earlier entry plus one byte, and initTable seeds the 256
 * single-byte entries. A subclass's readNextCode pulls codes with readBits and expands them with
 * outputCode, which pushes bytes onto outputStack from its end. read then copies those bytes out
 * through readFromStack. initTable must run before any read, because the arrays stay null until it
 * does.
 */
package app.archive.lzw;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.compress.compressors.CompressorInputStream;

public abstract class LzwInputStream extends CompressorInputStream {
    protected final InputStream in;

    private final byte[] oneByte = new byte[1];

    /**
     * Entry i stands for the string of entry prefixes[i] followed by byte suffixes[i]; a prefix of
     * -1 marks a one-byte root.
     */
    protected int[] prefixes;
    protected byte[] suffixes;

    private byte[] outputStack;
    private int outputStackLocation;

    protected int maxCode = -1;

    protected int codeSize = 9;
    /**
     * Bits are taken least significant first, and bitBuffer holds bitsCached unread bits at its
     * low end.
     */
    protected int bitBuffer = 0;
    protected int bitsCached = 0;
    /**
     * Stays -1 until the first code is output, so that first code adds no entry.
     */
    protected int previousCode = -1;
    protected int tableSize = 0;

    protected LzwInputStream(final InputStream inputStream) {
        in = inputStream;
    }

    private int readFromStack(final byte[] buffer, final int off, final int len) {
        // The live bytes run from outputStackLocation to the end. When the caller's buffer is
        // smaller, the rest stays for the next call, so read only asks for a new code once the
        // stack is drained.
        final int remainingInStack = outputStack.length - outputStackLocation;
        if (remainingInStack > 0) {
            final int maxLength = Math.min(remainingInStack, len);
            System.arraycopy(outputStack, outputStackLocation, buffer, off,
                    maxLength);
            outputStackLocation += maxLength;
            return maxLength;
        }
        return 0;
    }

    protected abstract int readNextCode() throws IOException;

    protected abstract int addEntry(int previousCode, byte character);

    protected int addEntry(final int previousCode, final byte character, final int maxTableSize) {
        // Once tableSize reaches maxTableSize the table stops growing and -1 is returned instead
        // of an index.
        if (this.tableSize < maxTableSize) {
            final int index = this.tableSize;
            prefixes[this.tableSize] = previousCode;
            suffixes[this.tableSize] = character;
            this.tableSize++;
            return index;
        } else {
            return -1;
        }
    }

    protected int outputCode(final int code, boolean entryAdded) {
        if (code < 0 || code >= tableSize) {
            throw new IllegalArgumentException("Invalid LZW code " + code
                    + ", table size is " + tableSize);
        }
        int c = code;
        // Example: entry 256 with prefix 97 and suffix 98 writes 98 in the last slot and then 97
        // below it, leaving 97, 98 in order from outputStackLocation.
        while (c >= 0) {
            outputStack[--outputStackLocation] = suffixes[c];
            c = prefixes[c];
        }
        // The new entry is the previous code plus the first byte of this output. When entryAdded
        // is true the entry already exists, so none is added here.
        if (previousCode != -1 && !entryAdded) {
            addEntry(previousCode, outputStack[outputStackLocation]);
        }
        previousCode = code;
        return outputStackLocation;
    }

    protected int readBits() throws IOException {
        // Example with codeSize 9: bytes 0x41 then 0x83 give bitBuffer 0x8341 and 16 cached bits.
        // The low 9 bits yield code 321, and 0x41 stays cached as 7 bits. At end of input the
        // negative read result is returned and any cached bits are kept.
        while (bitsCached < codeSize) {
            final int nextByte = in.read();
            if (nextByte < 0) {
                return nextByte;
            }
            bitBuffer |= nextByte << bitsCached;
            bitsCached += 8;
        }
        final int bitMask = (1 << codeSize) - 1;
        final int code = bitBuffer & bitMask;
        bitBuffer >>>= codeSize;
        bitsCached -= codeSize;
        return code;
    }

    protected void setMaxCode(final int maxCodeSize) {
        // For example, a maxCodeSize of 13 gives maxCode 4096.
        maxCode = (1 << (maxCodeSize - 1));
    }

    protected int addRepeatOfPreviousCode() throws IOException {
        // Handles a code one past the table, whose entry is the previous entry plus that entry's
        // own first byte. The new index is returned, or -1 when the table is full.
        if (previousCode == -1) {
            throw new IOException(
                    "The first code can't be a reference to its preceding code");
        }
        if (previousCode >= tableSize) {
            throw new IOException("Invalid LZW code " + previousCode
                    + ", table size is " + tableSize);
        }
        // walk back to the first character of the previous entry
        byte firstChar = 0;
        int first = previousCode;
        while (first >= 0) {
            firstChar = suffixes[first];
            first = prefixes[first];
        }
        return addEntry(previousCode, firstChar);
    }

    protected void initTable(final int maxCodeSize) {
        // All three arrays hold 2^maxCodeSize slots. Setting the stack location to its length
        // marks the stack empty.
        final int maxTableSize = 1 << maxCodeSize;
        this.prefixes = new int[maxTableSize];
        this.suffixes = new byte[maxTableSize];
        this.outputStack = new byte[maxTableSize];
        this.outputStackLocation = maxTableSize;
        for (int i = 0; i < 256; i++) {
            // Prefix -1 ends the chain walks in outputCode and addRepeatOfPreviousCode.
            prefixes[i] = -1;
            // Gives the same bytes as (byte) i: 0 to 127, then -128 to -1.
            suffixes[i] = (i < 128) ? (byte) i : (byte) (i - 256);
        }
    }

    @Override
    public void close() throws IOException {
        in.close();
    }

    @Override
    public int read() throws IOException {
        final int ret = read(oneByte);
        if (ret < 0) {
            return ret;
        }
        // Masking maps the byte to 0 to 255, which keeps -1 free to mean end of stream.
        return 0xff & oneByte[0];
    }

    @Override
    public int read(final byte[] b, final int off, final int len) throws IOException {
        int bytesRead = readFromStack(b, off, len);

        while (len - bytesRead > 0) {
            final int result = readNextCode();
            // End of input returns the negative result only when nothing was copied in this call;
            // otherwise the partial count is returned and the next call reports the end.
            if (result < 0) {
                if (bytesRead > 0) {
                    count(bytesRead);
                    return bytesRead;
                }
                return result;
            } else {
                bytesRead += readFromStack(b, off + bytesRead, len - bytesRead);
            }
        }

        // count adds the delivered bytes to the stream's running total.
        count(bytesRead);
        return bytesRead;
    }

}
