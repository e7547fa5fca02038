/*
 * Checks EightByteInteger's conversions between long, BigInteger and eight little-endian bytes,
 * through both the static helpers and the instance API.
 */
package app.util.numeric;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.math.BigInteger;

import org.junit.Test;

public class EightByteIntegerTest {
    @Test
    public void roundTripsLittleEndianThroughAll64Bits() {
        byte[] bytes = {0x08, 0x07, 0x06, 0x05, 0x04, 0x03, 0x02, (byte) 0x81};
        assertArrayEquals(bytes, EightByteInteger.toBytes(0x8102030405060708L));
        assertEquals(0x8102030405060708L, EightByteInteger.readLong(bytes));
        assertEquals(new BigInteger("8102030405060708", 16), EightByteInteger.readBigInteger(bytes, 0));
        // The values cover zero, both signed extremes, all ones and alternating bytes, where a
        // sign or byte-order slip would show.
        for (long value : new long[]{0, 1, 0x7FFFFFFFFFFFFFFFL, Long.MIN_VALUE, -1, 0x00FF00FF00FF00FFL}) {
            byte[] written = new EightByteInteger(value).toByteArray();
            assertEquals(value, new EightByteInteger(written, 0).getLongValue());
            for (int bit = 0; bit < 64; bit++) {
                // Bit n of the value must be bit n % 8 of byte n / 8. For example, bit 63, the
                // sign bit, is bit 7 of byte 7.
                assertEquals((value >>> bit & 1) != 0, (written[bit / 8] >> (bit % 8) & 1) != 0);
            }
        }
        // 2^64 - 1 does not fit in a long, so this round trip shows readBigInteger reads all 64
        // bits as unsigned.
        BigInteger max = BigInteger.ONE.shiftLeft(64).subtract(BigInteger.ONE);
        assertEquals(max, EightByteInteger.readBigInteger(EightByteInteger.toBytes(max), 0));
    }
}
