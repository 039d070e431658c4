/*
 * Item type for signed eight-byte integers. encodeOneValue parses with Long.parseLong and converts
 * through ObjectConverter.long2Byte. valueCopy reads eight bytes per value and decodes them as
 * signed with BytesConverter.byte2Int8.
 */
package kr.tordetor.hsms.format;

public class Int8Format extends AbstractFormat{
	public static final int TYPE = 0x60;

	@Override
	public int getType() {
		return TYPE;
	}

	@Override
	public String getLogType() {
		return "I8";
	}

	@Override
	protected int multiple() {
		return 8;
	}
	
	@Override
	protected byte[] encodeOneValue(String origin) {
		long v = Long.parseLong(origin);
		return ObjectConverter.long2Byte(v);
	}

	@Override
	public int valueCopy(byte[] bytes, int pos) {
		// With eight bytes per value, a length of 1 returns pos + 8.
		int length = getLength() * multiple();
		byte[] buff = new byte[length];
		System.arraycopy(bytes, pos, buff, 0, length);
		setValue(BytesConverter.byte2Int8(buff));
		return pos += length;
	}
	
}
