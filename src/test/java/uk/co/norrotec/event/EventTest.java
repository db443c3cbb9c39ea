/*
 * Tests the event dispatch thread check both off and on that thread, and how ValueEventSource
 * fires: a ValueEvent given to it is passed on as it is, while any other source is put into a new
 * event.
 */
package uk.co.norrotec.event;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.Test;

public class EventTest {
	@Test(expected = IllegalStateException.class)
	public void checkFailsOffTheEventDispatchThread() {
		Event.checkIsEventDispatchThread();
	}

	@Test
	public void checkPassesOnTheEventDispatchThread() throws Exception {
		SwingUtilities.invokeAndWait(Event::checkIsEventDispatchThread);
	}

	/** An event passed on keeps its source and changing flag. */
	@Test
	public void refiredEventIsPassedOnUnwrapped() {
		ValueEventSource source = new ValueEventSource();
		List<ValueEvent> seen = new ArrayList<>();
		source.addListener(seen::add);
		ValueEvent event = new ValueEvent("field", true);
		// The first call hands over a ready event and must deliver that same object; the second
		// passes a plain source and must deliver a new event with that source and the changing
		// flag false.
		source.fireValueChanged(event);
		source.fireValueChanged("other");
		assertSame(event, seen.get(0));
		assertEquals("other", seen.get(1).getSource());
		assertFalse(seen.get(1).isChanging());
	}
}
