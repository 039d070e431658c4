package kr.tordetor.utils;

import java.util.Collection;
import java.util.Objects;

/**
 * Checks that throw IllegalArgumentException with the format applied to its args when they fail.
 */
public class Assert {

	private Assert() {
	}

	public static void isTrue(boolean expression, String format, Object... args) {
		if (!expression)
			fail(format, args);
	}

	public static void isFalse(boolean expression, String format, Object... args) {
		isTrue(!expression, format, args);
	}

	public static void notNull(Object object, String format, Object... args) {
		isTrue(null != object, format, args);
	}

	public static void isNull(Object object, String message) {
		isTrue(null == object, message);
	}

	public static void notEmpty(Collection<?> collection, String message) {
		isTrue(null != collection && !collection.isEmpty(), message);
	}

	public static void areNotEqual(Object unexpected, Object actual, String message) {
		isFalse(Objects.equals(unexpected, actual), message);
	}

	public static void fail(String format, Object... args) {
		// Without args the text is used as it is, so a '%' in a joined message is not a format.
		throw new IllegalArgumentException(args.length == 0 ? format : String.format(format, args));
	}

	public static void fail(Throwable cause) {
		throw new IllegalStateException(cause.toString(), cause);
	}
}
