package uk.co.norrotec.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintWriter;

import uk.co.norrotec.event.ValueEvent;
import uk.co.norrotec.event.ValueListener;

/**
 * A Reporter that sends its output to a file.
 */
public class FileReporter implements Reporter {
	/**
	 * A message is dropped when its level comes after this one in Level order; the value NONE also
	 * closes the file.
	 */
	private final Variable<Level> maxLevel;
	/**
	 * The limit is in megabytes; 0 or a negative value turns rotation off.
	 */
	private final Variable<Integer> maxSize;
	/**
	 * Guards every mutable field. The level listener, the setters and print all use it.
	 */
	private final Object lock;
	/**
	 * Receives only problems with the log file itself, never the logged messages.
	 */
	private Reporter reporter;
	private String filename;
	/**
	 * Kept while out is null, so the level listener can reopen the same file.
	 */
	private File file; //the file that out writes to
	private boolean includeLevel;
	private boolean includeMillis;
	/**
	 * Null while the filename is empty, while the level is NONE, and after a write error or a
	 * failed rotation.
	 */
	private PrintWriter out; //non-null if we're writing to a file
	/**
	 * An empty value forces a date separator before the first line after each open.
	 */
	private String lastDate;
	/**
	 * Stops re-entry on the same thread, for example when reporter routes an error back into this
	 * FileReporter. The lock alone would not stop it, because synchronized is reentrant.
	 */
	private boolean reporting;

	/**
	 * Create a FileReporter.
	 * @param maxLevel variable holding the configured max level
	 * @param maxSize the maximum size of the log file (MB), or 0 for no limit
	 */
	public FileReporter(Variable<Level> maxLevel, Variable<Integer> maxSize) {
		this.maxLevel = maxLevel;
		this.maxSize = maxSize;
		lock = new Object();
		reporter = StderrReporter.getInstance();
		// An empty name means nothing is logged until setFile is called.
		filename = ""; //$NON-NLS-1$
		file = null;
		includeLevel = false;
		includeMillis = false;
		out = null;
		lastDate = ""; //$NON-NLS-1$
		reporting = false;

		maxLevel.addValueListener(new ValueListener() {
			public void valueChanged(ValueEvent event) {
				synchronized(lock) {
					if (FileReporter.this.maxLevel.getValue() == Level.NONE) {
						//don't keep the log file open if we won't use it
						if (out != null) {
							out.close();
							out = null;
						}
					} else {
						//open the log file if it's needed
						if (out == null && !filename.isEmpty()) {
							try {
								// Append mode keeps the earlier content of the log.
								FileOutputStream fos = new FileOutputStream(file, true);
								out = new PrintWriter(fos);
								lastDate = ""; //$NON-NLS-1$
							} catch (FileNotFoundException e) {
								FileReporter.this.reporter.error(
									null, "Can't open log file " +
										Exceptions.getMessage(e));

								// out stays null, and messages are dropped until the level or the
								// file changes again.
								return;
							}
						}
					}
				}
			}
		});
	}

	/**
	 * Set a Reporter for diagnosing problems with the logger.
	 * If this is not set, StderrReporter is used.
	 * @param reporter the Reporter to call if our output can't be written
	 */
	public void setReporter(Reporter reporter) {
		if (reporter == null) throw new NullPointerException("reporter must not be null");
		synchronized(lock) {
			this.reporter = reporter;
		}
	}

	/**
	 * Set the filename of the log file.
	 * @param filename name of the log file, or empty string to log nothing
	 * @throws FileNotFoundException if the file cannot be opened
	 */
	public void setFile(String filename) throws FileNotFoundException {
		synchronized(lock) {
			// A null filename throws NullPointerException here.
			if (filename.equals(this.filename)) return; //no change
			File file = new File(filename);

			//open or close the log file depending on configuration
			if (filename.isEmpty()) {
				if (out != null) {
					out.close();
					out = null;
				}
			} else if (maxLevel.getValue() != Level.NONE) {
				// The new stream is opened before the old one is closed. If opening fails, the old
				// file stays open and filename is unchanged.
				FileOutputStream fos = new FileOutputStream(file, true);
				if (out != null) out.close();
				out = new PrintWriter(fos);
				lastDate = ""; //$NON-NLS-1$
			}

			// The name is recorded even when the level is NONE and nothing was opened, so the
			// level listener can open the file later.
			this.filename = filename;
			this.file = file;
		}
	}

	/**
	 * Get the filename of the log file.
	 * @return name of the log file, or empty string if we log nothing
	 */
	public String getFile() {
		return filename;
	}

	/**
	 * Configure whether milliseconds are included in the log file's timestamps.
	 * @param on whether the logger shows milliseconds in its timestamps.
	 */
	public void setIncludeMillis(boolean on) {
		synchronized(lock) {
			this.includeMillis = on;
		}
	}

	/**
	 * Configure whether the message level is included in the output.
	 * @param on whether the logger shows the message level in each line.
	 */
	public void setIncludeLevel(boolean on) {
		synchronized(lock) {
			this.includeLevel = on;
		}
	}

	/**
	 * Log the date as a separator line, if it has changed since the last line written.
	 * @param time the date and time to log
	 */
	private void logDate(long time) {
		// %tF gives year-month-day, so a separator is written once per calendar day and once after
		// each open.
		String date = String.format("%tF", time); //$NON-NLS-1$ year, month, day
		if (date.equals(lastDate)) return;
		out.println("------------- " + String.format("%tc", time)); //$NON-NLS-1$ //$NON-NLS-2$
		lastDate = date;
	}

	/**
	 * Check that no error occurred while writing to out.
	 * @return success
	 */
	private boolean checkOk() {
		// PrintWriter does not throw on failed writes; checkError flushes and reports whether any
		// write has failed.
		if (out.checkError()) {
			reporter.error(null, "Write error on " + //$NON-NLS-1$
				filename + ": Out of space?"); //$NON-NLS-1$
			out.close();
			// Logging stops until the level listener or setFile with a different name opens a file
			// again.
			out = null;
			return false;
		}

		return true;
	}

	/**
	 * Send a message to the log file.
	 * @param level severity of the event
	 * @param format the message format in the style of {@link Formatter#format(String, Object...)}
	 * @param args arguments referenced by the format specifiers in the {@code format}
	 * @return whether the message was written
	 */
	private boolean print(Level level, String format, Object... args) {
		synchronized(lock) {
			if (out == null) return false;
			// With Level order NONE < FATAL < ... < DEBUG, a maxLevel of WARN passes FATAL, ERROR
			// and WARN and drops INFO, TRACE and DEBUG.
			if (level.compareTo(maxLevel.getValue()) > 0) return false;
			//recursive logging is not allowed
			if (reporting) return false;
			reporting = true;

			try {
				//format message
				String msg = String.format(format, args);

				//does the file need to be tidied up?
				int size = maxSize.getValue();
				// For example, 5 MB is 5 * 1024 * 1024 = 5242880 bytes. The long literals keep the
				// product from overflowing int once size reaches 2048.
				if (size > 0 && file.length() >= size * 1024L * 1024L) {
					//replace the old backup copy with the current file
					out.close();
					out = null;
					File bak = new File(file.getParentFile(), file.getName() + ".bak"); //$NON-NLS-1$
					// Only one backup is kept, and the previous .bak is discarded. The result of
					// delete is ignored, and renameTo reports any failure.
					bak.delete();
					if (!file.renameTo(bak)) {
						reporter.error(null, "Can't backup log file to " + //$NON-NLS-1$
							bak);
						// Here out is left null, so logging stops. reporter.error runs while
						// reporting is true, so an error routed back to this object is dropped.
						return false;
					}

					//reopen the fresh log file
					try {
						// The old file was just renamed away, so this normally starts an empty
						// file.
						FileOutputStream fos = new FileOutputStream(file, true);
						out = new PrintWriter(fos);
						lastDate = ""; //$NON-NLS-1$
					} catch (FileNotFoundException e) {
						reporter.error(null, "Can't open log file " + //$NON-NLS-1$
							Exceptions.getMessage(e));

						return false;
					}
				}

				//get current time
				long now = System.currentTimeMillis();

				//write date line if needed
				logDate(now);

				//prefix the output with the current time, and log level if
				//requested
				String stamp = String.format("%1$tH:%1$tM:%1$tS", now); //$NON-NLS-1$
				if (includeMillis) {
					stamp += String.format(".%1$tL", now); //$NON-NLS-1$
				}
				stamp += ":"; //$NON-NLS-1$

				if (includeLevel) {
					// %-5s pads level names to five characters, so "WARN" becomes "WARN " and
					// lines up with "ERROR".
					stamp += " " + String.format("%-5s", level); //$NON-NLS-1$ //$NON-NLS-2$
				}

				stamp += " "; //$NON-NLS-1$

				//split message into lines and report them
				String[] lines = msg.split("\n"); //$NON-NLS-1$
				// Every line of a multi-line message gets the same stamp.
				for (int li = 0; li < lines.length; li++) {
					out.println(stamp + lines[li]);
				}

				//check for errors
				return checkOk();
			} finally {
				// Clears the re-entry flag on every return path inside the try.
				reporting = false;
			}
		}
	}

	/**
	 * Log the fatal error.
	 * @param format the message format in the style of {@link Formatter#format(String, Object...)}
	 * @param args arguments referenced by the format specifiers in the {@code format}
	 * @return whether the message was written
	 */
	public boolean fatal(String format, Object... args) {
		return print(Level.FATAL, format, args);
	}

	/**
	 * Log the fatal error and the stack backtrace of the {@code thrown}.
	 * @param thrown the Throwable object to report
	 * @param format the message format in the style of {@link Formatter#format(String, Object...)}
	 * @param args arguments referenced by the format specifiers in the {@code format}
	 * @return whether the message was written
	 */
	public boolean fatal(Throwable thrown, String format, Object... args) {
		// The lock is held across the message and the trace, so lines from other threads can't
		// fall between them. print takes the same lock again without blocking.
		synchronized(lock) {
			if (out == null) return false;
			if (Level.FATAL.compareTo(maxLevel.getValue()) > 0) return false;

			if (!print(Level.FATAL, format, args)) return false;
			// The stack trace lines carry no timestamp and are not size-checked before writing.
			thrown.printStackTrace(out);
			return checkOk();
		}
	}

	/**
	 * Log the error.
	 * @param helpId optional unique descriptive ID to allow the user to get help on this issue
	 * @param format the message format in the style of {@link Formatter#format(String, Object...)}
	 * @param args arguments referenced by the format specifiers in the {@code format}
	 */
	public void error(String helpId, String format, Object... args) {
		// The helpId is not written to the file.
		print(Level.ERROR, format, args);
	}

	/**
	 * Log the warning.
	 * @param helpId optional unique descriptive ID to allow the user to get help on this issue
	 * @param format the message format in the style of {@link Formatter#format(String, Object...)}
	 * @param args arguments referenced by the format specifiers in the {@code format}
	 */
	public void warn(String helpId, String format, Object... args) {
		print(Level.WARN, format, args);
	}

	/**
	 * Log the information message.
	 * @param helpId optional unique descriptive ID to allow the user to get help on this issue
	 * @param format the message format in the style of {@link Formatter#format(String, Object...)}
	 * @param args arguments referenced by the format specifiers in the {@code format}
	 */
	public void info(String helpId, String format, Object... args) {
		print(Level.INFO, format, args);
	}

	/**
	 * Log the trace message.
	 * @param helpId optional unique descriptive ID to allow the user to get help on this issue
	 * @param format the message format in the style of {@link Formatter#format(String, Object...)}
	 * @param args arguments referenced by the format specifiers in the {@code format}
	 */
	public void trace(String helpId, String format, Object... args) {
		print(Level.TRACE, format, args);
	}

	/**
	 * Log the debugging message.
	 * @param format the message format in the style of {@link Formatter#format(String, Object...)}
	 * @param args arguments referenced by the format specifiers in the {@code format}
	 */
	public boolean debug(String format, Object... args) {
		print(Level.DEBUG, format, args);
		// Returns true even when print dropped the message.
		return true;
	}

	/**
	 * This handler ignores this command.
	 */
	public void clear() { }
}
