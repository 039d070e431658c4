/*
 * Encodes and decodes an item of unsigned two-byte values, with each value limited to 0..65535.
 * The constructors check the range and default the count to 1. encodeOneValue keeps the low two
 * bytes of the big-endian int, and valueCopy reads two bytes for each counted value.
 */
package kr.tordetor.hsms.format;

import kr.tordetor.utils.Assert;

public class Uint2Format extends AbstractFormat {
	public static final int TYPE = 0xA8;

	public Uint2Format() { }
	
	public Uint2Format(int value) {
		this(1, "", value);
	}
	
	public Uint2Format(String name, int value) {
		this(1, name, value);
	}
	
	/**
	 * Returns 2, the number of bytes each value takes in encodeOneValue and valueCopy.
	 */
	protected int multiple() {
		return 2;
	}
	
	public Uint2Format(int length, String name, int value) {
		if (value < 0 || value > 65535) {
			Assert.fail("U2 Format Support 0~65535");
		}
		setName(name);
		setLength(length);
		setValue(String.valueOf(value));
	}
	
	public int getType() {
		return TYPE;
	}

	public String getLogType() {
		return "U2";
	}

	/**
	 * Keeps the low 16 bits of the big-endian int; for example, 300 encodes as 01 2C.
	 */
	protected byte[] encodeOneValue(String iter) {
		int v = Integer.parseInt(iter);

		byte[] temp = new byte[2];
		byte[] bs = ObjectConverter.int2Byte(v);
		System.arraycopy(bs, 2, temp, 0, 2);

		return temp;
	}

	/**
	 * The length counts values rather than bytes, so a length of 3 reads 6 bytes and advances pos
	 * by 6.
	 */
	public int valueCopy(byte[] bs, int pos) {
		int length = getLength() * 2;
		byte[] bs2 = new byte[length];
		System.arraycopy(bs, pos, bs2, 0, length);
		setValue(BytesConverter.byte2Uint2(bs2));
		return pos += length;
	}
}
