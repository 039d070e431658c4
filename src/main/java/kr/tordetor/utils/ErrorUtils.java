package kr.tordetor.utils;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ErrorUtils {

	private ErrorUtils() {
	}

	/** The stack trace as printStackTrace writes it. */
	public static String getErrorStack(Throwable t) {
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}
}
