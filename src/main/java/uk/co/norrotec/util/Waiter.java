package uk.co.norrotec.util;

/**
 * Told when something it waits for has happened.
 */
public interface Waiter {
	void inform();
}
