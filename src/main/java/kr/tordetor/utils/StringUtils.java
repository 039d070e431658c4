package kr.tordetor.utils;

public class StringUtils {

	private StringUtils() {
	}

	public static boolean nullOrEmpty(String s) {
		return null == s || s.isEmpty();
	}

	/**
	 * Pads with spaces on the right up to length; a longer string is returned as it is.
	 */
	public static String rightPad(String s, int length) {
		StringBuilder sb = new StringBuilder(s);
		while (sb.length() < length)
			sb.append(' ');
		return sb.toString();
	}

	/** Two upper-case hex digits and a space, e.g. "0A ". */
	public static String toHex2String(byte b) {
		return String.format("%02X ", b & 0xff);
	}

	public static String toHex2String(byte[] bs) {
		StringBuilder sb = new StringBuilder(bs.length * 3);
		for (byte b : bs)
			sb.append(toHex2String(b));
		return sb.toString();
	}

	/** The unsigned decimal value and a space, e.g. "255 ". */
	public static String toDec2String(byte b) {
		return (b & 0xff) + " ";
	}

	public static String toDec2String(byte[] bs) {
		StringBuilder sb = new StringBuilder(bs.length * 4);
		for (byte b : bs)
			sb.append(toDec2String(b));
		return sb.toString();
	}
}
