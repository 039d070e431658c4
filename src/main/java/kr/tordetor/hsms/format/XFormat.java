/*
 * Acts as a format that matches any other: isWellKnown answers true for every argument, and
 * valueCopy consumes nothing and returns 0 whatever pos is. Encoding a value fails through
 * Assert.fail.
 */
package kr.tordetor.hsms.format;

import kr.tordetor.utils.Assert;

/**
 * 아무것에도 해당되지 않는 특수 포맷
 */
public class XFormat extends AbstractFormat {
    public static final int TYPE = 0x99;

    @Override
    public int getType() {
        return TYPE;
    }

    @Override
    public String getLogType() {
        return "X";
    }

    @Override
    public int valueCopy(final byte[] bytes, final int pos) {
        return 0;
    }

    @Override
    public boolean isWellKnown(final Format checkIt) {
        return true;
    }

    @Override
    protected byte[] encodeOneValue(final String text) {
        Assert.fail("not supported method");
        return null;
    }
}
