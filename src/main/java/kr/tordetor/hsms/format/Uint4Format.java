/*
 * Carries one unsigned four-byte integer as decimal text. The long constructor rejects negative
 * input, and encodeOneValue packs one text value into four bytes. valueCopy turns getLength()
 * four-byte groups of a received buffer back into the value.
 */
package kr.tordetor.hsms.format;

import kr.tordetor.utils.Assert;

/**
 * 4바이트 길이의 부호 없는 정수로 표현한다.
 * 입력값이 long 이므로 양수는 9,223,372,036,854,775,807 가질 수 있으나 4바이트로 최대값은 0~4,294,967,295 이다.
 * 따라서 그 이상은 #encode 시 문제가 된다.
 */
public class Uint4Format extends AbstractFormat {

    public static final int TYPE = 0xB0;

    public Uint4Format() {
    }

    public Uint4Format(final int value) {
        this((long) value);
    }

    public Uint4Format(final long value) {
        Assert.isFalse(value < 0, "U4 Format Support 0~%d, input %d", -2, value);
        setLength(1);
        setValue(String.valueOf(value));
    }

    @Override
    protected int multiple() {
        return 4;
    }

    @Override
    public int getType() {
        return TYPE;
    }

    @Override
    public String getLogType() {
        return "U4";
    }

    @Override
    protected byte[] encodeOneValue(final String text) {
        final long number = Long.parseLong(text);

        final byte[] temp = new byte[4];
        final byte[] encoded = ObjectConverter.long2Byte(number);
        // Only indexes 4 to 7 of the long2Byte result are kept, so any bytes of a number outside
        // those four are dropped.
        System.arraycopy(encoded, 4, temp, 0, 4);
        return temp;
    }

    @Override
    public int valueCopy(final byte[] bytes, int pos) {
        // Reads getLength()*4 bytes starting at pos and returns the index after them: length 2 at
        // pos 10 takes bytes 10 to 17 and returns 18.
        final int length = getLength() * 4;
        final byte[] slice = new byte[length];
        System.arraycopy(bytes, pos, slice, 0, length);
        setValue(BytesConverter.byte2Uint4(slice));

        return pos += length;
    }

}
