/*
 * Wraps an unsigned 64-bit value, kept as a BigInteger, and converts it to and from 8
 * little-endian bytes. readBigInteger builds the low 63 bits as a long and sets bit 63 separately,
 * so values up to 2^64-1 stay positive. readLong and getLongValue narrow to long, where any value
 * with bit 63 set turns negative. Equality and hashing depend on the value alone.
 */
package app.util.numeric;

import java.io.Serializable;
import java.math.BigInteger;

public final class EightByteInteger implements Serializable {

    public static final EightByteInteger ZERO = new EightByteInteger(0);

	private final BigInteger value;

	public EightByteInteger(final long value) {
		this(BigInteger.valueOf(value));
	}

	public EightByteInteger(final BigInteger value) {
		this.value = value;
	}

	public EightByteInteger(final byte[] buffer, final int offset) {
		this.value = readBigInteger(buffer, offset);
	}

	public static long readLong(final byte[] buffer) {
		return readLong(buffer, 0);
	}

	public static long readLong(final byte[] buffer, final int offset) {
		return readBigInteger(buffer, offset).longValue();
	}

	public static byte[] toBytes(final long value) {
		return toBytes(BigInteger.valueOf(value));
	}

	public static byte[] toBytes(final BigInteger value) {
		// Byte 0 is the least significant. Byte 7 takes only bits 56 to 62 through its mask, and
		// bit 63 is added below from testBit.
		final byte[] result = new byte[8];
		result[0] = (byte) ((value.longValue() & 255));
		result[1] = (byte) ((value.longValue() & 65280) >> 8);
		result[2] = (byte) ((value.longValue() & 16711680) >> 16);
		result[3] = (byte) ((value.longValue() & 4278190080L) >> 24);
		result[4] = (byte) ((value.longValue() & 1095216660480L) >> 32);
		result[5] = (byte) ((value.longValue() & 280375465082880L) >> 40);
		result[6] = (byte) ((value.longValue() & 71776119061217280L) >> 48);
		result[7] = (byte) ((value.longValue() & 9151314442816847872L) >> 56);

		if (value.testBit(63)) { // 最上位ビットは符号用
			result[7] |= 0xFFFFFF80;
		}

		return result;
	}

	public static BigInteger readBigInteger(final byte[] buffer,
			final int offset) {
		// Example: eight 0xff bytes give 0x7fffffffffffffff here, then setBit(63) yields
		// 18446744073709551615, and readLong on the same bytes returns -1.
		BigInteger ret = BigInteger.valueOf(
				((long) buffer[offset + 7] << 56 & 0x7f00000000000000L)
				+ ((long) buffer[offset + 6] << 48 & 0xff000000000000L)
				+ ((long) buffer[offset + 5] << 40 & 0xff0000000000L)
				+ ((long) buffer[offset + 4] << 32 & 0xff00000000L)
				+ ((long) buffer[offset + 3] << 24 & 0xff000000L)
				+ ((long) buffer[offset + 2] << 16 & 0xff0000L)
				+ ((long) buffer[offset + 1] << 8 & 0xff00L)
				+ (buffer[offset + 0] & 0xffL));

		if ((buffer[offset + 7] & ~0x7f) == 0xFFFFFF80) { // 最上位ビットが1の時
			ret = ret.setBit(63);
		}

		return ret;
	}

	public byte[] toByteArray() {
		return toBytes(value);
	}

	public long getLongValue() {
		return value.longValue();
	}

	public BigInteger getValue() {
		return value;
	}

	@Override
	public boolean equals(final Object object) {
		return object == null ? false : object instanceof EightByteInteger ? value
				.equals(((EightByteInteger) object).getValue()) : false;
	}

	@Override
	public int hashCode() {
		return value.hashCode();
	}

	@Override
	public String toString() {
		return "ZipEightByteInteger value: " + value;
	}
}
