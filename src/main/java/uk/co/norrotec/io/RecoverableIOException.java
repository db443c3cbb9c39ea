package uk.co.norrotec.io;

/** An input or output error after which the connection can still be used. */
public class RecoverableIOException extends HIOException {
    private static final long serialVersionUID = 1L;

    public RecoverableIOException(String helpId, String message) {
        super(helpId, message);
    }
}
