/*
 * Carries one unsigned eight-byte integer as decimal text. Negatives are rejected at construction
 * and again in encodeOneValue, which returns the long2Byte bytes unchanged. valueCopy decodes
 * getLength() eight-byte groups from a buffer.
 */
package kr.tordetor.hsms.format;

import kr.tordetor.utils.Assert;

/**
 * 8바이트 정수 포맷 클래스.
 */
public class Uint8Format extends AbstractFormat {

    public static final int TYPE = 0xA0;

    public Uint8Format() {
    }

    public Uint8Format(final long value) {
        Assert.isFalse(value < 0, "U8 Format Support Greater Than 0, input %d", value);
        setLength(1);
        setValue(String.valueOf(value));
    }

    @Override
    public int getType() {
        return TYPE;
    }

    @Override
    protected int multiple() {
        return 8;
    }

    @Override
    public String getLogType() {
        return "U8";
    }

    @Override
    protected byte[] encodeOneValue(final String text) {
        final long number = Long.parseLong(text);
        Assert.isTrue(number >= 0, "%s value must >0", getName());
        return ObjectConverter.long2Byte(number);
    }

    @Override
    public int valueCopy(final byte[] bytes, int pos) {
        // Each value takes eight bytes: length 3 at pos 0 copies bytes 0 to 23 and returns 24.
        final int length = getLength() * 8;
        final byte[] slice = new byte[length];
        System.arraycopy(bytes, pos, slice, 0, length);
        setValue(BytesConverter.byte2Uint8(slice));

        return pos += length;
    }

}
