package uk.co.norrotec.gui;

/**
 * A verifier that refuses an empty (or blank) text.
 */
public class NonEmptyVerifier extends NullVerifier {

    private final String label;

    /**
     * @param label the field's name, used in the message
     * @param statusBar where a refusal is shown
     */
    public NonEmptyVerifier(String label, StatusBar statusBar) {
        super(statusBar);
        this.label = label;
    }

    @Override
    public String verify(String text, boolean dynamic) {
        if (text.trim().isEmpty()) {
            return refuse("You must enter a value for " + label, dynamic);
        }
        return accept(text);
    }
}
