package kr.tordetor.utils;

public class NumUtils {

	private NumUtils() {
	}

	/** True when min <= v <= max. */
	public static boolean rangeCheck(int v, int min, int max) {
		return v >= min && v <= max;
	}
}
