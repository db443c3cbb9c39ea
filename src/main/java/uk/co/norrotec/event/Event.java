package uk.co.norrotec.event;

import javax.swing.SwingUtilities;

/**
 * Checks on the thread that handles events.
 */
public final class Event {
	private Event() {
	}

	/**
	 * Swing components may only be built and changed on the event dispatch thread.
	 * @throws IllegalStateException when called on any other thread
	 */
	public static void checkIsEventDispatchThread() {
		if (!SwingUtilities.isEventDispatchThread())
			throw new IllegalStateException("Not on the event dispatch thread: " + Thread.currentThread().getName());
	}
}
