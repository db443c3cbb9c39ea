package uk.co.norrotec.event;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A list of value listeners, and the means to tell them of a change.
 */
public class ValueEventSource {
	private final CopyOnWriteArrayList<ValueListener> listeners = new CopyOnWriteArrayList<ValueListener>();

	public void addListener(ValueListener listener) {
		listeners.add(listener);
	}

	public void removeListener(ValueListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Tell the listeners of a final change.
	 */
	public void fireValueChanged(Object source) {
		fireValueChanged(source, false);
	}

	public void fireValueChanged(Object source, boolean changing) {
		fireValueChanged(new ValueEvent(source, changing));
	}

	/**
	 * Pass an existing event on to the listeners.
	 */
	public void fireValueChanged(ValueEvent event) {
		for (ValueListener listener : listeners)
			listener.valueChanged(event);
	}
}
