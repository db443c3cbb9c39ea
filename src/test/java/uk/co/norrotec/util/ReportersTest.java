/*
 * Exercises the reporters: a FileReporter driven by two Variables for level and size, a
 * BufferReporter replayed through a BroadcastReporter, the stderr fallback of an empty broadcast,
 * and a Log4jReporter writing through a log4j appender. Log files live in a JUnit TemporaryFolder,
 * and each test reads them back as text to check what was written.
 */
package uk.co.norrotec.util;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import uk.co.norrotec.util.Reporter.Level;

public class ReportersTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static String read(File f) throws Exception {
		// Gives an empty string for a file not yet created, so a check before the first write
		// reads as empty rather than throwing.
		return f.exists() ? new String(Files.readAllBytes(f.toPath())) : "";
	}

	/** The level filter, closing and re-opening on a level change, and rotation to .bak. */
	@Test
	public void fileReporterFiltersReopensAndRotates() throws Exception {
		Variable<Level> level = new SimpleVariable<>(Level.WARN);
		Variable<Integer> size = new SimpleVariable<>(0);
		FileReporter reporter = new FileReporter(level, size);
		File log = tmp.newFile("test.log");
		reporter.setFile(log.getPath());

		// At WARN an error is written and the info below is dropped; NONE then drops even an
		// error, and DEBUG re-opens the file so the debug line appears.
		reporter.error(null, "an %s", "error");
		reporter.info(null, "dropped info");
		level.setValue(Level.NONE);
		reporter.error(null, "dropped while off");
		level.setValue(Level.DEBUG);
		reporter.debug("debug %d", 42);
		String text = read(log);
		assertTrue(text.contains("an error"));
		assertTrue(text.contains("debug 42"));
		assertFalse(text.contains("dropped"));
		// A bad format fails that message alone; "after rotation" below is still written
		try {
			reporter.error(null, "bad %d", "format");
			fail();
		} catch (java.util.IllegalFormatException e) {
		}

		size.setValue(1);
		// Grows the file by 1 MiB of zeros past its text, so with size now 1 the next write first
		// moves it to test.log.bak.
		Files.write(log.toPath(), new byte[1024 * 1024], java.nio.file.StandardOpenOption.APPEND);
		reporter.warn(null, "after rotation");
		assertTrue(read(log).contains("after rotation"));
		// The .bak holds exactly the earlier text plus the zeros, which also shows that the failed
		// format above wrote nothing.
		assertEquals(1024 * 1024 + text.length(), new File(log.getPath() + ".bak").length());
	}

	/** A buffer replays its entries into another reporter; a broadcast reaches every reporter. */
	@Test
	public void bufferDumpsIntoBroadcast() throws Exception {
		BufferReporter buffer = new BufferReporter();
		buffer.error("E1", "first %d", 1);
		buffer.info(null, "second");
		Variable<Level> level = new SimpleVariable<>(Level.INFO);
		FileReporter file = new FileReporter(level, new SimpleVariable<>(0));
		File log = tmp.newFile("b.log");
		file.setFile(log.getPath());
		BufferReporter copy = new BufferReporter();
		buffer.dump(new BroadcastReporter(file, copy, new DummyReporter()));
		String text = read(log);
		assertTrue(text.indexOf("first 1") >= 0 && text.indexOf("first 1") < text.indexOf("second"));
		BufferReporter again = new BufferReporter();
		copy.dump(again);
		again.dump(file);
		// Counts occurrences: two copies of "first 1" split into three pieces, so 3 - 1 = 2 shows
		// the entry reached copy through the broadcast and was written once more.
		assertEquals(2, read(log).split("first 1", -1).length - 1);
	}

	/** An unhandled fatal error of a broadcast falls back to stderr. */
	@Test
	public void broadcastFatalFallsBackToStderr() {
		PrintStream old = System.err;
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		System.setErr(new PrintStream(err, true));
		try {
			assertTrue(new BroadcastReporter().fatal("lost %s", "power"));
			StderrReporter.getInstance().warn(null, "two\nlines");
		} finally {
			System.setErr(old);
		}
		String text = err.toString();
		assertTrue(text.contains("FATAL: lost power"));
		assertTrue(text.contains("WARN: two") && text.contains("WARN: lines"));
	}

	@Test
	public void log4jReporterWritesThroughAppender() {
		Logger logger = Logger.getLogger("test.reporter");
		java.io.StringWriter out = new java.io.StringWriter();
		logger.addAppender(new WriterAppender(new SimpleLayout(), out));
		Log4jReporter reporter = new Log4jReporter(logger);
		reporter.error("E9", "bad %s", "thing");
		assertTrue(out.toString(), out.toString().contains("ERROR") && out.toString().contains("bad thing"));
	}
}
