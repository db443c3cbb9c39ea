package uk.co.norrotec.gui;

import java.io.File;
import java.io.IOException;
import java.net.URI;

import uk.co.norrotec.util.Browser;
import uk.co.norrotec.util.FileUtils;

/**
 * Shows the program's help page in the user's browser, at the entry for a help topic or an error
 * help id. The page is a resource; it is copied to a temporary folder first, as a browser cannot
 * open a page inside a jar.
 */
public class HelpViewer {

    /** The help page among the resources; it holds an anchor for each topic and error help id. */
    public static final String PAGE = "uk/co/norrotec/help/help.html";

    private File page;  // The copy of the page, once made

    /**
     * Show the help for a topic (for example "logging").
     * @return false if the page could not be copied or no browser could be started
     */
    public boolean viewHelp(String topicId) {
        try {
            if (page == null) {
                File copy = new File(FileUtils.createTempDir(), "help.html");
                FileUtils.copyResource(PAGE, copy);
                page = copy;
            }
            return browse(URI.create(page.toURI() + "#" + topicId));
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Show the help for an error message's help id (for example "I102"), as the status bar's Error
     * Help (F4) does.
     * @return false if the help could not be shown
     */
    public boolean viewError(String helpId) {
        return viewHelp(helpId);
    }

    /**
     * Open the page in the browser.
     * @return false if no browser could be started
     */
    protected boolean browse(URI uri) {
        return Browser.browse(uri);
    }
}
