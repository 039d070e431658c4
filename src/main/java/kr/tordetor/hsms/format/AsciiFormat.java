/*
 * Handles text items of type 0x40 whose bytes use the ks_c_5601-1987 charset. It overrides the
 * base encode so the whole string is written at once instead of token by token.
 */
package kr.tordetor.hsms.format;

import java.io.UnsupportedEncodingException;

import kr.tordetor.utils.Assert;
import kr.tordetor.utils.MemoryBuffer;
import kr.tordetor.utils.StringUtils;

public class AsciiFormat extends AbstractFormat {

    public final static int TYPE = 0x40;

    public AsciiFormat() {

    }

    public AsciiFormat(String value) {
        this("", value);
    }

    public AsciiFormat(String name, String value) {
        setName(name);
        setLength(value.length());
        setValue(value);
    }

    @Override
    public int getType() {
        return TYPE;
    }

    @Override
    public String getLogType() {
        return "A";
    }

    @Override
    protected byte[] encodeOneValue(String v) {
        Assert.fail("not implement ascii format");
        return null;
    }

    /**
     * Fixed-length text is right-padded to the length and written back unless aliases exist, which
     * leaves the raw value untouched. Variable-length text takes its length from the encoded byte
     * count. Exactly length bytes are written after the header, so bs must hold at least that
     * many. An unsupported charset leaves bs empty.
     */
    @Override
    public void encode(MemoryBuffer mb) {
        String v = this.getValue();
        if (this.isFixedLength()) {
            v = StringUtils.rightPad(v, this.getLength());
        }
        if (!this.hasAlias()) {
            this.setValue(v);
        }

        byte[] bs = new byte[0];
        try {
            bs = this.getValue().getBytes("ks_c_5601-1987");
        } catch (UnsupportedEncodingException e) {
        }

        if (!this.isFixedLength()) {
            this.setLength(bs.length);
        }

        mb.append(new byte[] { this.getEncodeAddedLengthType() });
        mb.append(this.getEncodeFormatLength());
        mb.append(bs, 0, this.getLength());
    }

    private String bs2Korean(byte[] bs) {
        try {
            return new String(bs, "ks_c_5601-1987");
        } catch (UnsupportedEncodingException e) {
        }
        return new String(bs);
    }

    /**
     * Decodes length bytes from pos as text, and bs2Korean falls back to the platform charset.
     * Returns the position after those bytes.
     */
    @Override
    public int valueCopy(byte[] bs, int pos) {
        byte[] bs2 = new byte[this.getLength()];
        System.arraycopy(bs, pos, bs2, 0, bs2.length);
        this.setValue(bs2Korean(bs2));
        return pos += this.getLength();
    }

    @Override
    public boolean isAsciiFormat() {
        return true;
    }
}
