/*
 * Checks that LogSettings survives a save through Xml.Saver and a load through its own XML loader,
 * and what a load leaves behind once it ends. The first test writes settings out and reads them
 * into a fresh instance. The second loads a literal document and checks the levels and the
 * listener calls that result.
 */
package uk.co.norrotec.modbusgui;

import static org.junit.Assert.assertEquals;
import static uk.co.norrotec.util.Reporter.Level.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

import uk.co.norrotec.xml.Xml;

public class LogSettingsTest {
	/**
	 * Encodes the literal as UTF-8 bytes so that Xml.load can read it as a stream, using the
	 * loader that the settings object itself supplies.
	 */
	private static void load(LogSettings settings, String xml) throws Exception {
		Xml.load(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), settings.getXmlLoader());
	}

	@Test
	public void savedSettingsLoadBack() throws Exception {
		LogSettings saved = new LogSettings(true);
		saved.getTerminalLevel().setValue(WARN);
		saved.getFileLevel().setValue(DEBUG);
		saved.getFileSize().setValue(1024);
		// The backslashes and the ampersand are there so that text needing escapes in XML or in
		// Java must come back unchanged.
		saved.setFileName("C:\\logs\\a&b.log");
		saved.setSyslogLevel(ERROR);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (Xml.Saver saver = new Xml.Saver(out, "logsettings")) {
			saved.save(saver);
		}
		LogSettings loaded = new LogSettings(true);
		// Only the loaded side sets the windows level. The last assertion expects it still to be
		// INFO, so loading the saved document must not replace it.
		loaded.setWindowsLevel(INFO);
		load(loaded, out.toString(StandardCharsets.UTF_8));
		assertEquals(WARN, loaded.getTerminalLevel().getValue());
		assertEquals(DEBUG, loaded.getFileLevel().getValue());
		assertEquals(1024, (int) loaded.getFileSize().getValue());
		assertEquals("C:\\logs\\a&b.log", loaded.getFileName());
		assertEquals(ERROR, loaded.getSyslogLevel());
		assertEquals(INFO, loaded.getWindowsLevel());
	}

	@Test
	public void loadEndsWithCleanup() throws Exception {
		// Built with false. The assertions below expect the loaded DEBUG and WARNING to end as
		// TRACE and NONE, and the listener to be told once for the whole load rather than once per
		// element.
		LogSettings settings = new LogSettings(false);
		AtomicInteger told = new AtomicInteger();
		settings.addValueListener(e -> told.incrementAndGet());
		load(settings, "<log><terminallevel>DEBUG</terminallevel><filelevel>WARNING</filelevel></log>");
		assertEquals(TRACE, settings.getTerminalLevel().getValue());
		assertEquals(NONE, settings.getFileLevel().getValue());
		assertEquals(1, told.get());
	}
}
