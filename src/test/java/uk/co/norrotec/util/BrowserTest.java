/*
 * Runs Browser.browse in a child JVM whose PATH starts with a temporary folder holding a fake
 * xdg-open. The fake is a shell script that writes its first argument into a file. The test checks
 * that the child prints true, exits with 0 and handed the script the URI unchanged, fragment
 * included.
 */
package uk.co.norrotec.util;

import static org.junit.Assert.*;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Opens a page through the first browser found on the PATH, in a JVM of its own. */
public class BrowserTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	public static class Open {
		public static void main(String[] args) throws Exception {
			System.out.print(Browser.browse(new URI(args[0])));
		}
	}

	@Test
	public void browseStartsTheBrowserWithThePage() throws Exception {
		File opened = new File(tmp.getRoot(), "opened");
		File browser = tmp.newFile("xdg-open");
		// The script writes its first argument and a newline into the file named opened, which is
		// what the final assertion compares.
		Files.writeString(browser.toPath(), "#!/bin/sh\necho \"$1\" > " + opened + "\n");
		browser.setExecutable(true);
		String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
		ProcessBuilder builder = new ProcessBuilder(java, "-Djava.awt.headless=true",
			"-cp", System.getProperty("java.class.path"), Open.class.getName(), "file:/tmp/help.html#I120");
		// Putting the temporary folder first makes the fake xdg-open the one found on the PATH.
		builder.environment().put("PATH", tmp.getRoot() + File.pathSeparator + System.getenv("PATH"));
		// With DISPLAY removed and headless set, the child has no display, yet browse is still
		// expected to succeed through the script on the PATH.
		builder.environment().remove("DISPLAY");
		Process p = builder.start();
		assertEquals("true", new String(p.getInputStream().readAllBytes()));
		assertEquals(0, p.waitFor());
		// Polls up to 50 times at 100 ms, about 5 seconds, because the script may still be writing
		// after the child JVM has exited.
		for (int i = 0; i < 50 && opened.length() == 0; i++) Thread.sleep(100);
		assertEquals("file:/tmp/help.html#I120\n", Files.readString(opened.toPath()));
	}
}
