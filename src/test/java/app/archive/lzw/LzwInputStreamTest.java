/*
 * Checks LzwInputStream decoding through NineBitLzw, a subclass that reads fixed 9-bit codes and
 * never resets its table. The test case includes a code that refers to the entry still being
 * defined.
 */
package app.archive.lzw;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class LzwInputStreamTest {
    /** Fixed 9-bit codes, no clear code: the smallest decoder the base class allows. */
    static class NineBitLzw extends LzwInputStream {
        NineBitLzw(InputStream in) {
            super(in);
            initTable(9);
            // The first added entry gets code 256, right after the 256 single-byte codes.
            tableSize = 256;
        }

        @Override
        protected int readNextCode() throws IOException {
            int code = readBits();
            if (code < 0) {
                return -1;
            }
            // A code equal to tableSize names the entry not yet in the table. It goes through
            // addRepeatOfPreviousCode, and its output is flagged true, unlike ordinary codes.
            if (code == tableSize) {
                return outputCode(addRepeatOfPreviousCode(), true);
            }
            return outputCode(code, false);
        }

        @Override
        protected int addEntry(int previousCode, byte character) {
            return addEntry(previousCode, character, 512);
        }
    }

    @Test
    public void decodesIncludingACodeForTheEntryBeingDefined() throws IOException {
        // "ABABABA" = 65, 66, 256 (AB), 258 (ABA, defined by itself: KwKwK), 9 bits each, LSB first
        byte[] packed = {0x41, (byte) 0x84, 0x00, 0x14, 0x08};
        NineBitLzw in = new NineBitLzw(new ByteArrayInputStream(packed));
        byte[] out = new byte[20];
        int n = 0;
        // Reads at most 3 bytes per call, so decoded strings split across calls. The loop stops at
        // the first result of 0 or -1.
        for (int r; (r = in.read(out, n, 3)) > 0; ) {
            n += r;
        }
        assertEquals("ABABABA", new String(out, 0, n, StandardCharsets.US_ASCII));
        // 7 is the decoded length, not the 5 packed bytes, so getBytesRead counts output bytes.
        assertEquals(7, in.getBytesRead());
        // After the last code, the stream reports end of input.
        assertEquals(-1, in.read());
    }
}
