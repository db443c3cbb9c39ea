package uk.co.norrotec.io;

import uk.co.norrotec.util.Helpful;

/** The end of a connection that the user can get help on. */
public class HEOFException extends java.io.EOFException implements Helpful {
    private static final long serialVersionUID = 1L;
    private final String helpId;

    public HEOFException(String helpId, String message) {
        super(message);
        this.helpId = helpId;
    }

    @Override
    public String getHelpId() {
        return helpId;
    }
}
