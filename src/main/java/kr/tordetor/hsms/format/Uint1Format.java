/*
 * Encodes and decodes a one-byte unsigned item holding values 0..255. The int constructor and
 * encodeOneValue both check the range, and valueCopy reads getLength bytes at a position and
 * returns the position just past them.
 */
package kr.tordetor.hsms.format;

import kr.tordetor.utils.Assert;

public class Uint1Format extends AbstractFormat {
    public static final int TYPE = 0xA4;

    public Uint1Format() {}
    
    public Uint1Format(int value) {
    	boolean invalid = (value < 0 || value > 255);
    	Assert.isFalse(invalid, "U1 Format Support 0~255, input %d", value);
    	setLength(1);
    	setValue(String.valueOf(value));
	}
  
    public int getType() {
        return TYPE;
    }

    public String getLogType() {
        return "U1";
    }

    protected byte[] encodeOneValue(String iter) {
        int v = Integer.parseInt(iter);
        Assert.isTrue(v > -1, "%s's binary value >= 0", getName());
        Assert.isTrue(v < 256, "%s's binary value <= 255", getName());
        
        return new byte[] { (byte) v };
    }

	/**
	 * Reads getLength bytes from pos and returns pos plus that count; for length 1 at pos 5, the
	 * result is 6.
	 */
	public int valueCopy(byte[] bs, int pos) {		
		byte[] bs2 = new byte[getLength()];
		System.arraycopy(bs, pos, bs2, 0, getLength());

		setValue(BytesConverter.byte2Uint1(bs2));
		return pos += getLength();
	}
}
