package uk.co.norrotec.io;

import uk.co.norrotec.util.Helpful;

/** An input or output operation that timed out or was interrupted, which the user can get help on. */
public class HInterruptedIOException extends java.io.InterruptedIOException implements Helpful {
    private static final long serialVersionUID = 1L;
    private final String helpId;

    public HInterruptedIOException(String helpId, String message) {
        super(message);
        this.helpId = helpId;
    }

    @Override
    public String getHelpId() {
        return helpId;
    }
}
