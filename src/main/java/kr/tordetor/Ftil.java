package kr.tordetor;

import kr.tordetor.utils.Assert;
import kr.tordetor.utils.StringUtils;

/**
 * 전체 기능에 대한 파사드를 제공함으로써, API 빈약성을 제공한다.
 */
public class Ftil {

    // ######## BitMask
    // 0000 0001
    private static final byte[] BIT_MASKS = {1, 1 << 1, 1 << 2, 1 << 3, 1 << 4, 1 << 5, 1 << 6, (byte) (1 << 7)};

    /**
     * byte 값의 bitIdx 비트 위치 설정 검사
     */
    public static boolean bitMaskIsSet(byte source, int bitIdx) {
        // bitIdx must be 0 to 7, or an ArrayIndexOutOfBoundsException is thrown. Index 7 is cast
        // to byte, giving the mask -128.
        byte mask = BIT_MASKS[bitIdx];
        return (source & mask) == mask;
    }

    /**
     * byte 값의 bitIdx 비트 위치 설정
     */
    public static void bitMaskSet(byte[] source, int byteIdx, int bitIdx, boolean value) {
        byte mask = BIT_MASKS[bitIdx];
        // Setting ORs the mask in, and clearing ANDs with its complement. Only source[byteIdx]
        // changes, and it changes in place.
        source[byteIdx] = (byte) (value ? source[byteIdx] | mask : source[byteIdx] & (~mask));
    }

    // ######## Assert
    /**
     * boolean 값의 유효성을 검증한다. 유효하지 않을 경우 예외를 발생한다. 예외 메시지는 포맷(format)에 인자(args)를 적용하여 만든다.
     *
     * @param expression 검증 값
     * @param format 예외 메시지 포맷
     * @param args 예외 메시지 인자
     */
    public static void isTrue(boolean expression, String format, Object... args) {
        Assert.isTrue(expression, format, args);
    }

    // ######## String
    /**
     * 인자를 기반으로 포맷 문자열을 만든다.
     *
     * @param format 포맷 문자열
     * @param args 포맷 인자
     * @return 포맹팅된 문자열
     */
    public static String fff(String format, Object... args) {
        return String.format(format, args);
    }

    /**
     * 오른쪽 문자열을 제거한다.
     * @param len 문자열 길이
     * @return 문자열
     */
    public static String removeR(String str, int len) {
        // len counts characters dropped from the end, so removeR("abcde", 2) gives "abc". A
        // negative len, or one larger than the length, throws.
        return str.substring(0, str.length() - len);
    }

    // ######## Cast
    /**
     * 입력 값을 int 형으로 변환한다. 입력값이 숫자가 아닐 경우 0
     * @return 일반화 값
     */
    public static int toInt(String str) {
        if (StringUtils.nullOrEmpty(str)) {
            return 0;
        }
        try {
            // Surrounding whitespace is trimmed first. An overflowing value such as "3000000000"
            // also returns 0.
            return Integer.parseInt(str.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

}
