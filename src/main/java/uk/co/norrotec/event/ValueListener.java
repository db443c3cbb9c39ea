package uk.co.norrotec.event;

import java.util.EventListener;

/**
 * Listens for changes of a value.
 */
public interface ValueListener extends EventListener {
	/**
	 * @param event the change; {@link ValueEvent#isChanging()} is true while the user is still editing
	 */
	void valueChanged(ValueEvent event);
}
