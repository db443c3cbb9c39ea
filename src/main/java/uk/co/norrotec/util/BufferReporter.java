package uk.co.norrotec.util;

import java.util.ArrayList;

/**
 * A Reporter that accumulates the entries. The entries can be passed to another Reporter.
 */
public class BufferReporter implements Reporter {
	/**
	 * One buffered call. The args array is kept as passed, so its elements are formatted only at
	 * dump time, with whatever values they hold then.
	 */
	private static class Entry {
		final Level level;
		final String helpId;
		final Throwable throwable;
		final String format;
		final Object args[];

		private Entry(Level level, String helpId, Throwable throwable, String format, Object args[]) {
			this.level = level;
			this.helpId = helpId;
			this.throwable = throwable;
			this.format = format;
			this.args = args;
		}
	}

	/**
	 * Entries are kept in arrival order, and dump replays them in that order.
	 */
	private ArrayList<Entry> entries = new ArrayList<>();

	/**
	 * Dump the entries into another Reporter.
	 * @param receiver receives the entries
	 */
	public void dump(Reporter receiver) {
		// Dumping does not empty the buffer, so a second dump delivers every entry again unless
		// clear is called in between. The receiver's return values are ignored.
		for (Entry e : entries) {
			switch (e.level) {
			case FATAL:
				// A fatal entry with a Throwable is replayed through the two-argument overload, so
				// the receiver still gets the stack trace.
				if (e.throwable == null) receiver.fatal(e.format, e.args);
				else receiver.fatal(e.throwable, e.format, e.args);
				break;

			case ERROR:
				receiver.error(e.helpId, e.format, e.args);
				break;

			case WARN:
				receiver.warn(e.helpId, e.format, e.args);
				break;

			case INFO:
				receiver.info(e.helpId, e.format, e.args);
				break;

			case TRACE:
				receiver.trace(e.helpId, e.format, e.args);
				break;

			// buffer is private and no caller passes NONE, so the switch needs no case for it.
			case DEBUG:
				receiver.debug(e.format, e.args);
			}
		}
	}

	/**
	 * Add the message to the entries.
	 */
	private void buffer(Level level, String helpId, Throwable thrown, String format, Object[] args) {
		entries.add(new Entry(level, helpId, thrown, format, args));
	}

	/**
	 * Buffer the fatal error.
	 * @param format the message's format in the style of {@link Formatter#format(String, Object...)}
	 * @param args arguments referenced by the format specifiers in the {@code format}
	 * @return true; the message was handled
	 */
	public boolean fatal(String format, Object... args) {
		// Nothing is aborted here; true means only that the entry was stored.
		buffer(Level.FATAL, null, null, format, args);
		return true;
	}

	/**
	 * Buffer the fatal error together with the {@code thrown}.
	 * @param thrown the Throwable object to report
	 * @param format the message format in the style of {@link Formatter#format(String, Object...)}
	 * @param args arguments referenced by the format specifiers in the {@code format}
	 * @return true; the message was handled
	 */
	public boolean fatal(Throwable thrown, String format, Object... args) {
		// The helpId is null for fatal entries, since the fatal methods take none.
		buffer(Level.FATAL, null, thrown, format, args);
		return true;
	}

	/**
	 * Buffer the error.
	 * @param helpId optional unique descriptive ID to allow the user to get help on this issue
	 * @param format the message format in the style of {@link Formatter#format(String, Object...)}
	 * @param args arguments referenced by the format specifiers in the {@code format}
	 */
	public void error(String helpId, String format, Object... args) {
		buffer(Level.ERROR, helpId, null, format, args);
	}

	/**
	 * Buffer the warning.
	 * @param helpId optional unique descriptive ID to allow the user to get help on this issue
	 * @param format the message format in the style of {@link Formatter#format(String, Object...)}
	 * @param args arguments referenced by the format specifiers in the {@code format}
	 */
	public void warn(String helpId, String format, Object... args) {
		buffer(Level.WARN, helpId, null, format, args);
	}

	/**
	 * Buffer the information message.
	 * @param helpId optional unique descriptive ID to allow the user to get help on this issue
	 * @param format the message format in the style of {@link Formatter#format(String, Object...)}
	 * @param args arguments referenced by the format specifiers in the {@code format}
	 */
	public void info(String helpId, String format, Object... args) {
		buffer(Level.INFO, helpId, null, format, args);
	}

	/**
	 * Buffer the trace message.
	 * @param helpId optional unique descriptive ID to allow the user to get help on this issue
	 * @param format the message format in the style of {@link Formatter#format(String, Object...)}
	 * @param args arguments referenced by the format specifiers in the {@code format}
	 */
	public void trace(String helpId, String format, Object... args) {
		buffer(Level.TRACE, helpId, null, format, args);
	}

	/**
	 * Buffer the debugging message.
	 * @param format the message format in the style of {@link Formatter#format(String, Object...)}
	 * @param args arguments referenced by the format specifiers in the {@code format}
	 */
	public boolean debug(String format, Object... args) {
		buffer(Level.DEBUG, null, null, format, args);
		return true;
	}

	/**
	 * Discard all buffered entries.
	 */
	public void clear() {
		entries.clear();
	}
}
