package uk.co.norrotec.util;

/**
 * Helpers for exceptions.
 */
public final class Exceptions {
	private Exceptions() {
	}

	/**
	 * @return a message for the user: the exception's own message, or its class name where it has none
	 */
	public static String getMessage(Throwable t) {
		String message = t.getLocalizedMessage();
		if (message == null || message.isEmpty()) return t.getClass().getSimpleName();
		return message;
	}
}
