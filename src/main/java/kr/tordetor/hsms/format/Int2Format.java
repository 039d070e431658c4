/*
 * Item type for signed two-byte integers. encodeOneValue checks the range -32768..32767 and then
 * converts the value with ObjectConverter.short2Byte. valueCopy reads two bytes per value and
 * decodes them as signed big-endian through BytesConverter.byte2Int2.
 */
package kr.tordetor.hsms.format;

import kr.tordetor.utils.Assert;

public class Int2Format extends AbstractFormat{
	public static final int TYPE = 0x68;
	
	public Int2Format() {
		super();
	}

	public Int2Format(int value) {
		// A value such as 40000 fails here through Assert.fail before any state is set.
		if (value < Short.MIN_VALUE || value > Short.MAX_VALUE)
			Assert.fail("I2 Format Support -32768~32767");
		setLength(1);
		setValue(String.valueOf(value));
	}

	@Override
	public int getType() {
		return TYPE;
	}

	@Override
	public String getLogType() {
		return "I2";
	}

	@Override
	protected int multiple() {
		return 2;
	}
	
	@Override
	protected byte[] encodeOneValue(String origin) {
		int v = Integer.parseInt(origin);
		// Integer.parseInt accepts any int, so these asserts are what keep a value like 40000 from
		// being cut down by the short cast.
		Assert.isTrue(v <= Short.MAX_VALUE, "%s range -32768~32767", getName());
		Assert.isTrue(v >= Short.MIN_VALUE, "%s range -32768~32767", getName());
		return ObjectConverter.short2Byte((short)v);
	}
	

	@Override
	public int valueCopy(byte[] bytes, int pos) {
		// A length of 2 copies 4 bytes and returns pos + 4.
		int length = getLength() * multiple();
		byte[] buff = new byte[length];
		System.arraycopy(bytes, pos, buff, 0, length);
		setValue(BytesConverter.byte2Int2(buff));
		return pos += length;
	}
}
