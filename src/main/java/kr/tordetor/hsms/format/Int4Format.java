/*
 * Item type for signed four-byte integers. encodeOneValue parses the text as an int and converts
 * it with ObjectConverter.int2Byte. valueCopy reads four bytes per value and decodes them through
 * BytesConverter.byte2Int4 into space-separated text.
 */
package kr.tordetor.hsms.format;

import kr.tordetor.utils.Assert;

public class Int4Format extends AbstractFormat{
	public static final int TYPE = 0x70;
	
	public Int4Format() {
		super();
	}

	public Int4Format(int value) {
		if (value < Integer.MIN_VALUE || value > Integer.MAX_VALUE)
			Assert.fail("I4 Format Support -2147483648~2147483647");
		setLength(1);
		setValue(String.valueOf(value));
	}

	@Override
	public int getType() {
		return TYPE;
	}

	@Override
	public String getLogType() {
		return "I4";
	}

	@Override
	protected int multiple() {
		return 4;
	}
	
	@Override
	protected byte[] encodeOneValue(String origin) {
		// Integer.parseInt throws NumberFormatException for text outside the int range, so no
		// separate range assert is needed.
		int v = Integer.parseInt(origin);
		return ObjectConverter.int2Byte(v);
	}

	@Override
	public int valueCopy(byte[] bytes, int pos) {
		// Two values occupy 8 bytes, and the returned position points just past them.
		int length = getLength() * multiple();
		byte[] buff = new byte[length];
		System.arraycopy(bytes, pos, buff, 0, length);
		setValue(BytesConverter.byte2Int4(buff));
		return pos += length;
	}
}
