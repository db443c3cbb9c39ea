package uk.co.norrotec.util;

import uk.co.norrotec.event.ValueListener;

/**
 * A value that tells its listeners when it changes.
 */
public interface Variable<T> {
	T getValue();

	void setValue(T value);

	void addValueListener(ValueListener listener);
}
