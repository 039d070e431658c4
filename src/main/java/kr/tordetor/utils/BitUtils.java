package kr.tordetor.utils;

import java.nio.ByteBuffer;

/**
 * Big-endian conversions between numbers and bytes, and byte order helpers.
 */
public class BitUtils {

	private BitUtils() {
	}

	public static byte[] putInt(int i) {
		return ByteBuffer.allocate(4).putInt(i).array();
	}

	public static byte[] putShort(int i) {
		return ByteBuffer.allocate(2).putShort((short) i).array();
	}

	public static byte[] putUshort(int i) {
		return putShort(i);
	}

	public static byte[] putFloat(float f) {
		return ByteBuffer.allocate(4).putFloat(f).array();
	}

	public static int getInt(byte[] bs) {
		return ByteBuffer.wrap(bs).getInt();
	}

	public static short getShort(byte[] bs) {
		return ByteBuffer.wrap(bs).getShort();
	}

	public static int getUshort(byte[] bs) {
		return getShort(bs) & 0xffff;
	}

	public static float getFloat(byte[] bs) {
		return ByteBuffer.wrap(bs).getFloat();
	}

	/**
	 * A new array in reverse order; the argument is left as it is.
	 */
	public static byte[] reverse(byte[] bs) {
		byte[] r = new byte[bs.length];
		for (int i = 0; i < bs.length; i++)
			r[i] = bs[bs.length - 1 - i];
		return r;
	}

	/**
	 * A new array with the two bytes of each 2-byte word swapped: "BADC" gives "ABCD".
	 */
	public static byte[] middle2(byte[] bs) {
		byte[] r = Array.copy(bs);
		for (int i = 0; i + 1 < r.length; i += 2) {
			r[i] = bs[i + 1];
			r[i + 1] = bs[i];
		}
		return r;
	}
}
