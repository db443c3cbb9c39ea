/*
 * Puts a StatusBar beside a focused text field in a frame and checks how it offers help for
 * errors. An error with a help id gets an Error Help button, and F4 opens the help page at that id
 * through a Viewer that records the URI instead of browsing. Messages without an id offer no help,
 * and format arguments are applied to the text.
 */
package uk.co.norrotec.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;

import org.junit.Test;

import uk.co.norrotec.io.HIOException;

public class HelpViewerTest {

    /** Records the pages it is asked to open instead of starting a browser. */
    private static class Viewer extends HelpViewer {
        final List<URI> shown = new ArrayList<>();

        @Override
        protected boolean browse(URI uri) {
            shown.add(uri);
            return true;
        }
    }

    /**
     * Looks only at the bar's direct children and matches the button by its text.
     */
    private static boolean hasErrorHelpButton(StatusBar bar) {
        for (Component c : bar.getComponents()) {
            if (c instanceof AbstractButton && "Error Help".equals(((AbstractButton) c).getText())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Matches a direct JLabel child whose text contains the given text, so a label that adds words
     * around the message still counts.
     */
    private static boolean shows(StatusBar bar, String text) {
        for (Component c : bar.getComponents()) {
            if (c instanceof JLabel && ((JLabel) c).getText().contains(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void statusBarErrorHelpAndF4OpenTheHelpForTheErrorsId() throws Exception {
        Viewer viewer = new Viewer();
        StatusBar bar = Edt.call(() -> new StatusBar("test", viewer));
        JTextField field = Edt.call(JTextField::new);
        JFrame frame = Edt.show(field, bar);
        // F4 is later dispatched to this field, not to the bar, so the key must reach the help
        // from another component of the window.
        Edt.focus(field);

        Edt.run(() -> bar.showException(new HIOException("I102", "Can't open serial port COM9")));
        assertTrue(bar.hasError());
        assertTrue(Edt.call(() -> hasErrorHelpButton(bar)));
        Edt.key(field, KeyEvent.VK_F4);
        assertEquals(1, viewer.shown.size());
        URI uri = viewer.shown.get(0);
        assertEquals("I102", uri.getFragment());
        // The help page is read as a local file from the URI's path, and must hold an element id
        // for the error and for each listed topic.
        String page = new String(Files.readAllBytes(new File(uri.getPath()).toPath()), "UTF-8");
        for (String id : new String[] {"I102", "command_define", "comdef_raw", "logging"}) {
            assertTrue(id, page.contains("id=\"" + id + "\""));
        }

        // A message without a help id has no Error Help, and F4 does nothing
        Edt.run(() -> bar.showError("Not helpful"));
        assertFalse(Edt.call(() -> hasErrorHelpButton(bar)));
        Edt.key(field, KeyEvent.VK_F4);
        // Still one page: the second F4 opened nothing.
        assertEquals(1, viewer.shown.size());

        // A format with one String argument is formatted, not taken as a help id
        Edt.run(() -> bar.showError("Can't open %s", "COM9"));
        // A single String argument after the text could pass for a help id; the bar must format it
        // into the message instead.
        assertFalse(Edt.call(() -> hasErrorHelpButton(bar)));
        assertTrue(Edt.call(() -> shows(bar, "Can't open COM9")));
        Edt.run(() -> {
            bar.clear();
            bar.showMessage("Loaded %s", "a.xml");
        });
        assertTrue(Edt.call(() -> shows(bar, "Loaded a.xml")));
        Edt.run(frame::dispose);
    }
}
