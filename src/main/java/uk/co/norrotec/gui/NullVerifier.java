package uk.co.norrotec.gui;

import javax.swing.Action;

/**
 * A verifier that accepts any text. It is the base of the verifiers that show why they refuse a
 * text on a status bar: the message is shown when a commit is refused and cleared once the text is
 * accepted again.
 */
public class NullVerifier implements Verifier {

    private final StatusBar statusBar;
    private boolean refused;

    /**
     * @param statusBar where refusals are shown (may be null)
     */
    public NullVerifier(StatusBar statusBar) {
        this.statusBar = statusBar;
        refused = false;
    }

    @Override
    public String verify(String text, boolean dynamic) {
        return accept(text);
    }

    /**
     * Accept a text, clearing the message of an earlier refusal.
     * @return text
     */
    protected String accept(String text) {
        if (refused) {
            refused = false;
            if (statusBar != null) {
                statusBar.clear();
            }
        }
        return text;
    }

    /**
     * Refuse a text. The reason is shown only on a commit, not while the user is typing.
     * @return null
     */
    protected String refuse(String reason, boolean dynamic) {
        if (!dynamic) {
            refused = true;
            if (statusBar != null) {
                statusBar.showError(reason, new Action[0]);
            }
        }
        return null;
    }
}
