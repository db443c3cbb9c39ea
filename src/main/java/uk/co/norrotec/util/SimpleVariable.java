/*
 * Holds one value in a volatile field and tells its ValueEventSource listeners after setValue
 * replaces it with an unequal value.
 */
package uk.co.norrotec.util;

import java.util.Objects;

import uk.co.norrotec.event.ValueEventSource;
import uk.co.norrotec.event.ValueListener;

/**
 * A variable that holds its value.
 */
public class SimpleVariable<T> implements Variable<T> {
	private final ValueEventSource listeners = new ValueEventSource();
	/**
	 * Volatile, so a value set on one thread is seen by getValue on another.
	 */
	private volatile T value;

	public SimpleVariable(T initialValue) {
		value = initialValue;
	}

	@Override
	public T getValue() {
		return value;
	}

	/**
	 * Listeners are told only when the value changes.
	 */
	@Override
	public void setValue(T value) {
		// Objects.equals treats null and null as equal, so repeating a value, null included, tells
		// no one.
		if (Objects.equals(this.value, value)) return;
		this.value = value;
		listeners.fireValueChanged(this);
	}

	@Override
	public void addValueListener(ValueListener listener) {
		listeners.addListener(listener);
	}
}
