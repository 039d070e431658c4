package kr.tordetor.utils;

import java.io.Closeable;

public class StreamUtils {

	private StreamUtils() {
	}

	/** Closes c, if any, and ignores what closing throws. */
	public static void quietClose(Closeable c) {
		try {
			if (null != c)
				c.close();
		} catch (Exception ignored) {
		}
	}
}
