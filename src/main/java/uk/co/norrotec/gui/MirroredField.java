package uk.co.norrotec.gui;

/**
 * A field that a {@link MirrorField} can show and edit.
 */
public interface MirroredField {

    /** @return the name the mirror shows for this field */
    String getMirrorLabel();

    /** @return the verifier the mirror checks its text with (may be null) */
    Verifier getVerifier();

    /** Store a text edited in the mirror (already verified) and tell the field's listeners. */
    void saveValue(String value);

    /** @return the field's current value, which the mirror shows again when its edit is cancelled */
    String resetValue();

    /** Give focus back to the field. */
    void restoreFocus();
}
