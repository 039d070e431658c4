/*
 * Holds the platform line separator as one shared constant.
 */
package kr.tordetor.utils;

public class ConstUtils {
	public static final String NEWLINE = System.lineSeparator();

	private ConstUtils() {
	}
}
