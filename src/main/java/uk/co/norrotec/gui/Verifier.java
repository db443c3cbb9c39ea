package uk.co.norrotec.gui;

/**
 * Checks the text of a field.
 */
public interface Verifier {

    /**
     * @param text the text in the field
     * @param dynamic true while the user is typing, false when the text is to be committed
     * @return the accepted text, possibly normalised, or null if the text is refused
     */
    String verify(String text, boolean dynamic);
}
