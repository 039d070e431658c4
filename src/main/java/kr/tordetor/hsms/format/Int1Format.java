/*
 * Item type for signed one-byte integers. The int constructor and encodeOneValue both reject
 * values outside -128..127 through Assert. valueCopy decodes getLength() bytes into
 * space-separated signed values, so 0xFF becomes -1.
 */
package kr.tordetor.hsms.format;

import kr.tordetor.utils.Assert;

public class Int1Format extends AbstractFormat{
	public static final int TYPE = 0x64;
	
	public Int1Format() {
		super();
	}

	public Int1Format(int value) {
		boolean range = (value >= Byte.MIN_VALUE && value <= Byte.MAX_VALUE);
		Assert.isTrue(range, "I1 Format Support -128~127");
		// A length of 1 means one value.
		setLength(1);
		setValue(String.valueOf(value));
	}

	@Override
	public int getType() {
		return TYPE;
	}

	@Override
	public String getLogType() {
		return "I1";
	}

	@Override
	protected byte[] encodeOneValue(String origin) {
		int v = Integer.parseInt(origin);
		Assert.isTrue(v >= Byte.MIN_VALUE, "%s invalid value -128~127", getName());
		Assert.isTrue(v <= Byte.MAX_VALUE, "%s invalid value -128~127", getName());
		// The cast keeps the low eight bits, so -1 is sent as 0xFF.
		return new byte[] {(byte) v};
	}

	@Override
	public int valueCopy(byte[] bytes, int pos) {
		// Each value takes one byte, so getLength() is used directly as the byte count. A length
		// of 3 reads 3 bytes and returns pos + 3.
		byte[] buff = new byte[getLength()];
		System.arraycopy(bytes, pos, buff, 0, getLength());
		setValue(BytesConverter.byte2Int1(buff));
		return pos += getLength();
	}
}
