package uk.co.norrotec.util;

import java.awt.Desktop;
import java.net.URI;

/**
 * Shows a web page in the user's preferred browser.
 */
public class Browser {
	/**
	 * The names of possible Linux web browsers.
	 */
	static final String[] browsers =
		{"xdg-open", "firefox", "konqueror", "google-chrome", "opera",
				"epiphany", "seamonkey", "galeon", "mozilla"};

	/**
	 * Display a URI in the user's browser.
	 * @param uri the URI to display in the browser
	 * @return whether a browser could be started
	 */
	public static boolean browse(URI uri) {
		// The Desktop API is tried first; any failure there falls through to the platform commands
		// rather than returning false.
		if (Desktop.isDesktopSupported()) {
			try {
				Desktop.getDesktop().browse(uri);
				return true;
			} catch (Exception e) { /* Try again */ }
		}

		Runtime runtime = Runtime.getRuntime();
		String os = System.getProperty("os.name");
		if (os.startsWith("Mac OS")) {
			try {
				runtime.exec("open " + uri);
				return true;
			} catch (Exception e) {
				return false;
			}
		} else if (os.startsWith("Windows")) {
			try {
				runtime.exec(
					"rundll32 url.dll,FileProtocolHandler " + uri); //$NON-NLS-1$

				return true;
			} catch (Exception e) {
				return false;
			}
		} else { //assume Unix or Linux
			// Names are tried in order, and exec succeeds once a program is found, so the first
			// installed entry is used even if it then fails to show the page.
			for (String browser : browsers) {
				try {
					runtime.exec(new String[] {browser, uri.toString()});
					return true;
				} catch (Exception e) { /* Try the next browser */ }
			}
		}

		// Reached only on the Unix branch, when none of the names could be started.
		return false;
	}
}
