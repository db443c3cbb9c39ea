package uk.co.norrotec.io;

/** Data that arrived faster than it was read, and was lost. */
public class OverrunException extends RecoverableIOException {
    private static final long serialVersionUID = 1L;

    public OverrunException(String helpId, String message) {
        super(helpId, message);
    }
}
