package kr.tordetor.logging;

import org.slf4j.LoggerFactory;

/**
 * printf-style logging over SLF4J, named after the class that asks for it.
 */
public class Logger {
	private final org.slf4j.Logger log;

	private Logger(Class<?> owner) {
		log = LoggerFactory.getLogger(owner);
	}

	public static Logger getLogger() {
		return new Logger(StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).getCallerClass());
	}

	private static String text(String format, Object... args) {
		// Without args the text is logged as it is, so a '%' in an exception message is kept.
		return args.length == 0 ? String.valueOf(format) : String.format(format, args);
	}

	public void d(String format, Object... args) {
		if (log.isDebugEnabled())
			log.debug(text(format, args));
	}

	public void i(String format, Object... args) {
		if (log.isInfoEnabled())
			log.info(text(format, args));
	}

	public void w(String format, Object... args) {
		log.warn(text(format, args));
	}

	public void e(String format, Object... args) {
		log.error(text(format, args));
	}

	public void w(Throwable t) {
		log.warn(t.toString(), t);
	}

	public void e(Throwable t) {
		log.error(t.toString(), t);
	}
}
