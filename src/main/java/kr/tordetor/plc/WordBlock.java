package kr.tordetor.plc;

/**
 * 워드 주소 블록
 *
 */

public abstract class WordBlock extends PlcBlock implements Cloneable {

    private int ratio = 1;
    private String value = "0";
    private WordFormat format = WordFormat.N;
    private byte[] rawBytes = new byte[0];
    // ASCII타입인 경우 앞뒤 2바이트 스왑 유무 true: swap, false:not swap
    private boolean asciiSwap;

    public boolean isAsciiSwap() {
        return asciiSwap;
    }

    public void setAsciiSwap(boolean asciiSwap) {
        this.asciiSwap = asciiSwap;
    }

    public byte[] getRawBytes() {
        return rawBytes;
    }

    public void setRawBytes(byte[] rawBytes) {
        this.rawBytes = rawBytes;
    }

    public int getRatio() {
        return ratio;
    }

    public void setRatio(int ratio) {
        this.ratio = ratio;
    }

    public WordFormat getFormat() {
        return format;
    }

    public void setFormat(WordFormat format) {
        this.format = format;
    }

    /**
     * With ratio 1 the raw value must parse as an int. Otherwise the scaled value is truncated:
     * raw "1234" with ratio 10 gives 123.
     */
    public int getIntValue() {
        return getRatio() == 1 ? Integer.parseInt(getValue()) : getDoubleIntValue();
    }

    /**
     * 사용자가 입력한 값을 변경하지 않고 그대로 PLC에 전송기 위해
     */
    public int getOrgIntValue() {
        // Parses the raw value and ignores ratio. Non-integer text throws NumberFormatException.
        return Integer.parseInt(getOrgValue());
    }

    public String getOrgValue() {
        return value;
    }

    int getDoubleIntValue() {
        return (int) Double.parseDouble(getValue());
    }

    /**
     * 소수점을 포함한 계산된 값 리턴한다.
     */
    public String getValue() {
        // A ratio above 1 divides the raw value, so "1234" with ratio 10 returns "123.4". A ratio
        // of 1 or below returns the value unchanged.
        return getRatio() > 1 ? String.valueOf(Double.parseDouble(value) / getRatio()) : value;
    }

    /**
     * PLC에서 수신한 값을 그대로 설정한다. 값은 RAW값이다.
     *
     * @param value
     */
    public void setDecodeValue(String value) {
        // The comparison comes before the assignment, so the changed flag reflects the previous
        // raw value.
        setChanged(!value.equals(this.value));
        this.value = value;
    }

    /**
     * Ratio를 나누지 않고 그대로 설정한다.
     *
     * @param value
     */
    public void setOrgValue(String value) {
        // Leaves the changed flag untouched.
        this.value = value;
    }

    /**
     * 수신한 바이트를 value에 설정한다.
     *
     * @param bb 수신한 워드 바이트
     */
    public abstract void decode(byte... bb);

    /**
     * value에 저장된 값을 워드바이트 배열로 리턴한다.
     */
    public abstract byte[] encode();

    public WordBlock copy() {
        try {
            // Shallow clone: rawBytes stays shared with the source until setRawBytes replaces it.
            return (WordBlock) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException("WordBlock copy error");
        }
    }

}
