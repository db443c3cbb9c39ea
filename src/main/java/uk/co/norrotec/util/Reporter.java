package uk.co.norrotec.util;

/**
 * An object that reports to the application running the code.
 */
public interface Reporter {
	/**
	 * Level of reporting, from most severe to most detailed (and most likely to be ignored).
	 */
	public enum Level { NONE, FATAL, ERROR, WARN, INFO, TRACE, DEBUG }

	/**
	 * Report a fatal error.
	 * @param format the message format in the style of {@link Formatter#format(String, Object...)}
	 * @param args arguments referenced by the format specifiers in the {@code format}
	 * @return whether the message was handled
	 */
	public boolean fatal(String format, Object... args);

	/**
	 * Report a fatal error.
	 * @param thrown the Throwable object to report
	 * @param format the message format in the style of {@link Formatter#format(String, Object...)}
	 * @param args arguments referenced by the format specifiers in the {@code format}
	 * @return whether the message was handled
	 */
	public boolean fatal(Throwable thrown, String format, Object... args);

	/**
	 * Report an error to the user.
	 * @param helpId optional unique descriptive ID to allow the user to get help on this issue
	 * @param format the message format in the style of {@link Formatter#format(String, Object...)}
	 * @param args arguments referenced by the format specifiers in the {@code format}
	 */
	void error(String helpId, String format, Object... args);

	/**
	 * Report a warning to the user.
	 * @param helpId optional unique descriptive ID to allow the user to get help on this issue
	 * @param format the message format in the style of {@link Formatter#format(String, Object...)}
	 * @param args arguments referenced by the format specifiers in the {@code format}
	 */
	void warn(String helpId, String format, Object... args);

	/**
	 * Report an information message to the user.
	 * @param helpId optional unique descriptive ID to allow the user to get help on this issue
	 * @param format the message format in the style of {@link Formatter#format(String, Object...)}
	 * @param args arguments referenced by the format specifiers in the {@code format}
	 */
	void info(String helpId, String format, Object... args);

	/**
	 * Trace. This is not meant to be seen by normal users.
	 * @param helpId optional unique descriptive ID to allow the user to get help on this issue
	 * @param format the message format in the style of {@link Formatter#format(String, Object...)}
	 * @param args arguments referenced by the format specifiers in the {@code format}
	 */
	void trace(String helpId, String format, Object... args);

	/**
	 * Output a debugging message. This is not meant to be seen by normal users.
     * @param format the message format in the style of {@link Formatter#format(String, Object...)}
	 * @param args arguments referenced by the format specifiers in the {@code format}
     * @return whether the message was handled
	 */
	boolean debug(String format, Object... args);

	/**
	 * Clear the messages reported so far.
	 */
	void clear();
}
