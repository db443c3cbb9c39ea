package uk.co.norrotec.util;

import java.util.LinkedList;
import java.util.List;

/**
 * A Reporter that passes all messages on to other Reporters.
 */
public class BroadcastReporter implements Reporter {
	/**
	 * The managed Reporters.
	 */
	private final List<Reporter> reporters = new LinkedList<Reporter>();

	/**
	 * Create a BroadcastReporter.
	 */
	public BroadcastReporter(Reporter... reporters) {
		// Reporters are called in the order given here; later ones added through addReporter come
		// after them.
		for (Reporter r : reporters)
			this.reporters.add(r);
	}

	/**
	 * Add a Reporter to the list.
	 */
	public void addReporter(Reporter r) {
		if (r == null) throw new NullPointerException("reporter must not be null");
		// The same Reporter may be added more than once, and it then receives every message once
		// per addition.
		reporters.add(r);
	}

	/**
	 * Remove a Reporter from the list, if present.
	 */
	public void removeReporter(Reporter r) {
		// Removes only the first occurrence, found by equals; a Reporter added twice stays in the
		// list once.
		reporters.remove(r);
	}

	/**
	 * Report a fatal error. Present to the user and abort the application after cleanup.
	 * If no Reporter handles the problem, write a message to stderr.
	 * @param format the message format in the style of {@link Formatter#format(String, Object...)}
	 * @param args arguments referenced by the format specifiers in the {@code format}
	 * @return true: handled
	 */
	@Override
	public boolean fatal(String format, Object... args) {
		boolean handled = false;
		// Every Reporter is called even after one has handled the message, so all outputs see the
		// fatal error; the result is true if any of them returned true.
		for (Reporter r : reporters) if (r.fatal(format, args)) handled = true;
		// The stderr fallback runs only when no Reporter handled the message, which includes the
		// case of an empty list.
		if (!handled) StderrReporter.print("FATAL", format, args);
		// The result is always true, because the stderr fallback makes sure the message went
		// somewhere.
		return true;
	}

	/**
	 * Report a fatal error. Present to the user and abort the application after cleanup.
	 * If no Reporter handles the problem, write a message to stderr and a stack backtrace
	 * of the {@code thrown}.
	 * @param thrown the Throwable object to report
	 * @param format the message format in the style of {@link Formatter#format(String, Object...)}
	 * @param args arguments referenced by the format specifiers in the {@code format}
	 * @return true; the message was handled
	 */
	@Override
	public boolean fatal(Throwable thrown, String format, Object... args) {
		boolean handled = false;
		for (Reporter r : reporters) if (r.fatal(thrown, format, args)) handled = true;
		// The stack trace goes to stderr only on the fallback path; Reporters that handle the
		// message receive the Throwable themselves.
		if (!handled) {
			StderrReporter.print("FATAL", format, args);
			thrown.printStackTrace(System.err);
		}
		return true;
	}

	/**
	 * Report an error to the user.
	 * @param helpId optional unique descriptive ID to allow the user to get help on this issue
	 * @param format the message format in the style of {@link Formatter#format(String, Object...)}
	 * @param args arguments referenced by the format specifiers in the {@code format}
	 */
	@Override
	public void error(String helpId, String format, Object... args) {
		// The non-fatal levels have no stderr fallback, so with an empty list the message is
		// dropped.
		for (Reporter r : reporters) r.error(helpId, format, args);
	}

	/**
	 * Report a warning to the user. Continue running.
	 * @param helpId optional unique descriptive ID to allow the user to get help on this issue
	 * @param format the message format in the style of {@link Formatter#format(String, Object...)}
	 * @param args arguments referenced by the format specifiers in the {@code format}
	 */
	@Override
	public void warn(String helpId, String format, Object... args) {
		for (Reporter r : reporters) r.warn(helpId, format, args);
	}

	/**
	 * Report an information message to the user.
	 * @param helpId optional unique descriptive ID to allow the user to get help on this issue
	 * @param format the message format in the style of {@link Formatter#format(String, Object...)}
	 * @param args arguments referenced by the format specifiers in the {@code format}
	 */
	@Override
	public void info(String helpId, String format, Object... args) {
		for (Reporter r : reporters) r.info(helpId, format, args);
	}

	/**
	 * Trace. This is not meant to be seen by normal users.
	 * @param helpId optional unique descriptive ID to allow the user to get help on this issue
	 * @param format the message format in the style of {@link Formatter#format(String, Object...)}
	 * @param args arguments referenced by the format specifiers in the {@code format}
	 */
	@Override
	public void trace(String helpId, String format, Object... args) {
		for (Reporter r : reporters) r.trace(helpId, format, args);
	}

	/**
	 * Output a debugging message. This is not meant to be seen by normal users.
	 * @param format the message format in the style of {@link Formatter#format(String, Object...)}
	 * @param args arguments referenced by the format specifiers in the {@code format}
	 * @return true; the message was handled
	 */
	@Override
	public boolean debug(String format, Object... args) {
		// The return values of the individual debug calls are ignored, and true is returned even
		// when the list is empty.
		for (Reporter r : reporters) r.debug(format, args);
		return true;
	}

	/**
	 * Pass the clear request on to all Reporters.
	 */
	@Override
	public void clear() {
		for (Reporter r : reporters) r.clear();
	}
}
