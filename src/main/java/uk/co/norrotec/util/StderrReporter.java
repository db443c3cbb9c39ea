package uk.co.norrotec.util;

/**
 * A Reporter that sends the message to the standard error stream.
 */
public class StderrReporter implements Reporter {
	/**
	 * The only instance of this class we will ever need.
	 */
	private static StderrReporter instance = new StderrReporter();

	/**
	 * Create a Reporter that sends the message to the standard error stream.
	 */
	private StderrReporter() { }

	/**
	 * Return the only instance of StderrReporter.
	 */
	public static StderrReporter getInstance() {
		return instance;
	}

	/**
	 * Send a message to stderr.
	 * @param level name of the level, shown in each line
	 * @param format the message format in the style of {@link Formatter#format(String, Object...)}
	 * @param args arguments referenced by the format specifiers in the {@code format}
	 */
	public static void print(String level, String format, Object... args) {
		// A bad format throws here, before anything is printed.
		String msg = String.format(format, args);

		//split message into lines and report them
		long now = System.currentTimeMillis();
		// %1$ reuses the time for hour, minute and second, giving for example "14:03:07: WARN:
		// text".
		String stamp = String.format("%1$tH:%1$tM:%1$tS: %2$s: ", now, level); //$NON-NLS-1$
	    String[] lines = msg.split("\n"); //$NON-NLS-1$
	    for (int li = 0; li < lines.length; li++) {
	    	// Each line is printed separately, so lines from concurrent threads can interleave.
	    	System.err.println(stamp + lines[li]);
	    }
	}

	@Override
	public boolean fatal(String format, Object... args) {
		print("FATAL", format, args); //$NON-NLS-1$
		return true;
	}

	@Override
	public boolean fatal(Throwable thrown, String format, Object... args) {
		print("FATAL", format, args); //$NON-NLS-1$
		// The trace follows the message lines and has no timestamp.
		thrown.printStackTrace(System.err);
		return true;
	}

	/**
	 * The helpId is ignored.
	 */
	@Override
	public void error(String helpId, String format, Object... args) {
		print("ERROR", format, args); //$NON-NLS-1$
	}

	@Override
	public void warn(String helpId, String format, Object... args) {
		print("WARN", format, args); //$NON-NLS-1$
	}

	@Override
	public void info(String helpId, String format, Object... args) {
		print("INFO", format, args); //$NON-NLS-1$
	}

	@Override
	public void trace(String helpId, String format, Object... args) {
		print("TRACE", format, args); //$NON-NLS-1$
	}

	@Override
	public boolean debug(String format, Object... args) {
		print("DEBUG", format, args); //$NON-NLS-1$
		return true;
	}

	/**
	 * This handler ignores this command.
	 */
	@Override
	public void clear() { }
}
