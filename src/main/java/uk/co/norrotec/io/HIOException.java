package uk.co.norrotec.io;

import uk.co.norrotec.util.Helpful;

/** An input or output error that the user can get help on. */
public class HIOException extends java.io.IOException implements Helpful {
    private static final long serialVersionUID = 1L;
    private final String helpId;

    public HIOException(String helpId, String message) {
        super(message);
        this.helpId = helpId;
    }

    @Override
    public String getHelpId() {
        return helpId;
    }
}
