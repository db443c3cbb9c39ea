package uk.co.norrotec.event;

import java.util.EventObject;

/**
 * A change of a value.
 */
public class ValueEvent extends EventObject {
	private static final long serialVersionUID = 1L;
	private final boolean changing;

	/**
	 * @param source the object whose value changed
	 * @param changing true while the value is still being edited, false once it is final
	 */
	public ValueEvent(Object source, boolean changing) {
		super(source);
		this.changing = changing;
	}

	public boolean isChanging() {
		return changing;
	}
}
