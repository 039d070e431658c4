/*
 * Handles single-byte boolean items of type 0x24, stored as the text "1" or "0".
 */
package kr.tordetor.hsms.format;

public class BooleanFormat extends AbstractFormat {

    public final static int TYPE = 0x24;

    public BooleanFormat() {
    }

    public BooleanFormat(boolean value) {
        this("", value);
    }

    public BooleanFormat(String name, boolean value) {
        this.setName(name);
        this.setLength(1);
        this.setValue(value ? "1" : "0");
    }

    @Override
    public int getType() {
        return TYPE;
    }

    @Override
    public String getLogType() {
        return "BOOLEAN";
    }

    /**
     * Accepts "true" or "false" in any case, otherwise a number; the int is cast to one byte, so
     * "256" encodes as 0.
     */
    @Override
    protected byte[] encodeOneValue(String v) {
        if (v.toLowerCase().equals("true")) {
            v = "1";
        }

        if (v.toLowerCase().equals("false")) {
            v = "0";
        }

        return new byte[] { (byte) Integer.parseInt(v) };
    }

    /**
     * Reads length bytes from pos, stores their value via byte2Int1, and returns the position
     * after them.
     */
    @Override
    public int valueCopy(byte[] bs, int pos) {
        byte[] bs2 = new byte[this.getLength()];
        System.arraycopy(bs, pos, bs2, 0, bs2.length);
        this.setValue(BytesConverter.byte2Int1(bs2));
        return pos += this.getLength();
    }
}
