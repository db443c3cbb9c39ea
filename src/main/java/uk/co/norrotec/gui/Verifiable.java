package uk.co.norrotec.gui;

/**
 * A control whose text is checked by a {@link Verifier}.
 */
public interface Verifiable {

    void setVerifier(Verifier verifier);
}
