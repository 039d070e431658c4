/*
 * Handles binary items of type 0x20 that keep raw bytes beside a text value. When raw bytes are
 * set they are written directly; otherwise the base encode turns space-separated numbers from 0 to
 * 255 into one byte each. Decoding stores both the bytes and a text form, and the log line can
 * show them in hex.
 */
package kr.tordetor.hsms.format;

import kr.tordetor.utils.Assert;
import kr.tordetor.utils.MemoryBuffer;
import kr.tordetor.utils.NumUtils;
import kr.tordetor.utils.StringUtils;

public class BinaryFormat extends AbstractFormat {

    public final static int TYPE = 0x20;

    /**
     * Global switch that treeString reads to log raw bytes as hex.
     */
    public static boolean LOG_HEX_MODE;

    public BinaryFormat() {
    }

    public BinaryFormat(int value) {

        Assert.isTrue(NumUtils.rangeCheck(value, 0x00, 0xff), "Binary Format Support 0~255");
        setLength(0x01);
        this.setValue(String.valueOf(value));

    }

    @Override
    public int getType() {
        return TYPE;
    }

    @Override
    public String getLogType() {
        return "B";
    }

    @Override
    protected byte[] encodeOneValue(String v) {
        int value = Integer.parseInt(v);

        // Each token must be a decimal from 0 to 255: "300" fails this check, and "abc" throws
        // NumberFormatException before it.
        Assert.isTrue(value > -1, "%s's binary value >= 0", getName());
        Assert.isTrue(value < 256, "%s's binary value <= 255", getName());

        return new byte[] { (byte) value };
    }

    /**
     * Raw bytes take priority over the text value. After writing, the value is reset to the text
     * form of those bytes so it agrees with what was sent.
     */
    @Override
    public void encode(MemoryBuffer mb_all) {
        if (this.getArrays().length < 1) {
            super.encode(mb_all);
            return;
        }

        mb_all.append(new byte[] { this.getEncodeAddedLengthType() });
        mb_all.append(this.getEncodeFormatLength());

        mb_all.append(this.getArrays());

        this.setValue(StringUtils.toDec2String(this.getArrays()).trim());
    }

    /**
     * A single byte goes through byte2ByteString, while several bytes are joined one by one
     * through toDec2String and trimmed.
     */
    private final String byte2Binary(byte[] bs) {
        switch (bs.length) {
        case 0:
            return "";
        case 1:
            return BytesConverter.byte2ByteString(bs[0]);
        default:
            StringBuffer sb = new StringBuffer(bs.length * 3);
            for (int i = 0; i < bs.length; i++) {
                sb.append(StringUtils.toDec2String(bs[i]));
            }
            return sb.toString().trim();
        }
    }

    private byte[] arrays = new byte[0];

    @Override
    public byte[] getArrays() {
        return arrays;
    }

    /**
     * Also sets length to the byte count, which encode's header and length bytes depend on.
     */
    @Override
    public void setArrays(byte[] arrays) {
        this.arrays = arrays;
        this.setLength(this.getArrays().length);
    }

    @Override
    public int valueCopy(byte[] bs, int pos) {
        byte[] bs2 = new byte[this.getLength()];
        System.arraycopy(bs, pos, bs2, 0, bs2.length);
        this.setArrays(bs2);
        this.setValue(byte2Binary(bs2));
        return pos += this.getLength();
    }

    /**
     * In hex mode with bytes present, an unaliased value is shown as hex of the raw bytes, while
     * an aliased value keeps its raw text.
     */
    @Override
    public String treeString() {
        if (BinaryFormat.LOG_HEX_MODE && this.getArrays().length >= 1) {
            String name = ((this.getFullName() != null && !(this.getFullName().equals(""))) ? this.getFullName() + " " : "");
            String orgV = this.getOriginValue();
            String fixed = this.isFixedLength() ? "" : "V";
            String aliasV = (aliasValues.size() > 0 ? String.format(" [*%s]", this.getAliasValue()) : "");

            if (orgV.equals(this.getValue())) {
                orgV = StringUtils.toHex2String(this.getArrays()).trim();
            }

            return String.format("%s %s%s %s'%s'%s", getLogType(), this.getLength(), fixed, name, orgV, aliasV);
        }
        return super.treeString();
    }

}
