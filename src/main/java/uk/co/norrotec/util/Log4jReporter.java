package uk.co.norrotec.util;

import org.apache.log4j.Logger;

/**
 * A Reporter that uses Log4j.
 */
public class Log4jReporter implements Reporter {
	/**
	 * The log4j Logger on which log4j commands will be called.
	 */
	private final Logger logger;

	/**
	 * Join multiple lines of a formatted message into a single line that logger
	 * understands.
	 */
	private String joinLines(String format, Object[] args) {
		// The lines are joined with ": ", so "a\nb" becomes "a: b". Trailing empty lines are
		// dropped by split.
		String[] lines = String.format(format, args).split("\n"); //$NON-NLS-1$
		String s = ""; //$NON-NLS-1$

		for (int li = 0; li < lines.length; li++) {
			if (li != 0) s += ": "; //$NON-NLS-1$
			s += lines[li];
		}
		return s;
	}

    /**
	 * Create a Reporter that sends the message to a log4j Logger.
	 * @param log the log4j Logger that will receive the message
     */
	public Log4jReporter(Logger log) {
		this.logger = log;
	}

	/**
	 * Log the fatal error.
	 * @param format the message format in the style of {@link Formatter#format(String, Object...)}
	 * @param args arguments referenced by the format specifiers in the {@code format}
	 * @return true; the message was handled
	 */
	@Override
	public boolean fatal(String format, Object... args) {
		// The level name is put in the text as well, so it shows even with layouts that omit the
		// log4j level.
		logger.fatal("FATAL " + joinLines(format, args)); //$NON-NLS-1$
		return true;
	}

	/**
	 * Log the fatal error.
	 * @param thrown the Throwable object to report
	 * @param format the message format in the style of {@link Formatter#format(String, Object...)}
	 * @param args arguments referenced by the format specifiers in the {@code format}
	 * @return true; the message was handled
	 */
	@Override
	public boolean fatal(Throwable thrown, String format, Object... args) {
		// The Throwable goes to log4j, which prints its stack trace through the appenders.
		logger.fatal("FATAL " + joinLines(format, args), thrown); //$NON-NLS-1$
		return true;
	}

	/**
	 * Log the error.
	 * @param helpId optional unique descriptive ID to allow the user to get help on this issue
	 * @param format the message format in the style of {@link Formatter#format(String, Object...)}
	 * @param args arguments referenced by the format specifiers in the {@code format}
	 */
	@Override
	public void error(String helpId, String format, Object... args) {
		// The helpId is not logged.
		logger.error("ERROR " + joinLines(format, args)); //$NON-NLS-1$
	}

	/**
	 * Log the warning.
	 * @param helpId optional unique descriptive ID to allow the user to get help on this issue
	 * @param format the message format in the style of {@link Formatter#format(String, Object...)}
	 * @param args arguments referenced by the format specifiers in the {@code format}
	 */
	@Override
	public void warn(String helpId, String format, Object... args) {
		// "WARN" and "INFO" get an extra space to match the width of the five-character names.
		logger.warn("WARN  " + joinLines(format, args)); //$NON-NLS-1$
	}

	/**
	 * Log the information message.
	 * @param helpId optional unique descriptive ID to allow the user to get help on this issue
	 * @param format the message format in the style of {@link Formatter#format(String, Object...)}
	 * @param args arguments referenced by the format specifiers in the {@code format}
	 */
	@Override
	public void info(String helpId, String format, Object... args) {
		logger.info("INFO  " + joinLines(format, args)); //$NON-NLS-1$
	}

	/**
	 * Log the trace message.
	 * @param helpId optional unique descriptive ID to allow the user to get help on this issue
	 * @param format the message format in the style of {@link Formatter#format(String, Object...)}
	 * @param args arguments referenced by the format specifiers in the {@code format}
	 */
	@Override
	public void trace(String helpId, String format, Object... args) {
		// Reporter's DEBUG is more detailed than TRACE, while log4j's TRACE is finer than DEBUG.
		// Swapping the two keeps the order of detail.
		logger.debug("TRACE " + joinLines(format, args)); //$NON-NLS-1$
	}

	/**
	 * Log the debugging message.
	 * @param format the message format in the style of {@link Formatter#format(String, Object...)}
	 * @param args arguments referenced by the format specifiers in the {@code format}
	 */
	@Override
	public boolean debug(String format, Object... args) {
		logger.trace("DEBUG " + joinLines(format, args)); //$NON-NLS-1$
		return true;
	}

	/**
	 * This handler ignores this command.
	 */
	@Override
	public void clear() { }
}
