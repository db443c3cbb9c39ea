package uk.co.norrotec.util;

/**
 * A Reporter that ignores all reports.
 */
public class DummyReporter implements Reporter {
	/**
	 * The dummy reporter ignores this command.
	 * @param format the message format in the style of {@link Formatter#format(String, Object...)}
	 * @param args arguments referenced by the format specifiers in the {@code format}
	 * @return true; the message was handled
	 */
	public boolean fatal(String format, Object... args) {
		// Returning true makes callers such as BroadcastReporter treat the message as handled, so
		// they skip their stderr fallback and the message disappears completely.
		return true;
	}

	/**
	 * The dummy reporter ignores this command.
	 * @param thrown the Throwable object to report
	 * @param format the message format in the style of {@link Formatter#format(String, Object...)}
	 * @param args arguments referenced by the format specifiers in the {@code format}
	 * @return true; the message was handled
	 */
	@Override
	public boolean fatal(Throwable thrown, String format, Object... args) {
		// The Throwable is neither printed nor stored; true again suppresses any fallback output
		// in a caller that checks the result.
		return true;
	}

	/**
	 * The dummy reporter ignores this command.
	 * @param helpId optional unique descriptive ID to allow the user to get help on this issue
	 * @param format the message format in the style of {@link Formatter#format(String, Object...)}
	 * @param args arguments referenced by the format specifiers in the {@code format}
	 */
	public void error(String helpId, String format, Object... args) { }

	/**
	 * The dummy reporter ignores this command.
	 * @param helpId optional unique descriptive ID to allow the user to get help on this issue
	 * @param format the message format in the style of {@link Formatter#format(String, Object...)}
	 * @param args arguments referenced by the format specifiers in the {@code format}
	 */
	public void warn(String helpId, String format, Object... args) { }

	/**
	 * The dummy reporter ignores this command.
	 * @param helpId optional unique descriptive ID to allow the user to get help on this issue
	 * @param format the message format in the style of {@link Formatter#format(String, Object...)}
	 * @param args arguments referenced by the format specifiers in the {@code format}
	 */
	public void info(String helpId, String format, Object... args) {
	}

	/**
	 * The dummy reporter ignores this command.
	 * @param helpId optional unique descriptive ID to allow the user to get help on this issue
	 * @param format the message format in the style of {@link Formatter#format(String, Object...)}
	 * @param args arguments referenced by the format specifiers in the {@code format}
	 */
	@Override
	public void trace(String helpId, String format, Object... args) { }

	/**
	 * The dummy reporter ignores this command.
	 * @param format the message format in the style of {@link Formatter#format(String, Object...)}
	 * @param args arguments referenced by the format specifiers in the {@code format}
	 * @return true; the message was handled
	 */
	public boolean debug(String format, Object... args) {
		// debug also returns true, so every level is silently swallowed whatever the caller does
		// with the result.
		return true;
	}

	/**
	 * The dummy reporter ignores this command.
	 */
	public void clear() { }
}
