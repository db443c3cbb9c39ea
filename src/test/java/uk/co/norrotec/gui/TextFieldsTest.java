/*
 * Tests entry fields that keep typed text apart from their committed value. Text becomes the value
 * only on Enter or focus loss, and only if the field's check passes. A refused value keeps focus
 * and shows an error on the status bar. Escape restores the last value. Value listeners receive
 * true while an edit is pending and false when it ends. setUp builds a count field and a name
 * field, shows them with the status bar in a frame, and tearDown disposes of that frame.
 */
package uk.co.norrotec.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import uk.co.norrotec.util.Numeric;

public class TextFieldsTest {

    /**
     * A fresh fixture is built by setUp for each test.
     */
    private StatusBar statusBar;
    private WIntegerField count;
    private JTextField countText;
    private WTextField name;
    private JFrame frame;

    @Before
    public void setUp() throws Exception {
        Edt.run(() -> {
            statusBar = new StatusBar("test");
            // The tests treat 0 to 100 as the range and 5 as the start value: 101 is refused, 100
            // is accepted, and the value reads 5 before any commit.
            count = new WIntegerField(statusBar, "Count", 0, 100, 5);
            countText = (JTextField) count.getComponent();
            name = new WTextField(statusBar, "Name", false);
        });
        frame = Edt.show(countText, name.getComponent(), statusBar);
    }

    @After
    public void tearDown() throws Exception {
        Edt.run(frame::dispose);
    }

    @Test
    public void enterAndFocusLossCommitAndFireValueEvents() throws Exception {
        // The first event, true, marks the edit starting; after Enter the last event is false.
        List<Boolean> events = Edt.events(count::addValueListener);
        Edt.focus(countText);
        Edt.type(countText, "42");
        // Typing alone leaves the committed value unchanged.
        assertEquals(5, (int) count.getValue());
        Edt.key(countText, KeyEvent.VK_ENTER);
        assertEquals(42, (int) count.getValue());
        assertTrue(events.get(0));
        assertFalse(events.get(events.size() - 1));

        Edt.focus(countText);
        // The leading space is dropped: after focus leaves, the value is 7 and the text reads "7".
        Edt.type(countText, " 7");
        // Edt.focus returns the component that holds focus afterwards, so name getting it shows
        // the commit was accepted.
        assertSame(name.getComponent(), Edt.focus(name.getComponent()));
        assertEquals(7, (int) count.getValue());
        assertEquals("7", Edt.call(countText::getText));
    }

    @Test
    public void refusedValueKeepsFocusAndShowsTheReason() throws Exception {
        Edt.focus(countText);
        Edt.type(countText, "101");
        // 101 is out of range, so focus stays in countText and the value stays 5.
        assertSame(countText, Edt.focus(name.getComponent()));
        assertEquals(5, (int) count.getValue());
        assertTrue(statusBar.hasError());

        Edt.type(countText, "x");
        // checkValue checks the current text: "x" fails, and a passing 100 clears the status bar
        // error.
        assertFalse(Edt.call(count::checkValue));
        Edt.type(countText, "100");
        assertTrue(Edt.call(count::checkValue));
        assertFalse(statusBar.hasError());

        // A blank name fails its check and sets the error again.
        Edt.type((JTextField) name.getComponent(), " ");
        assertFalse(Edt.call(name::checkValue));
        assertTrue(statusBar.hasError());
    }

    @Test
    public void escapeCancelsTheEdit() throws Exception {
        List<Boolean> events = Edt.events(count::addValueListener);
        Edt.focus(countText);
        Edt.type(countText, "9");
        // The pending edit of "9" leaves true as the last event until Escape sends false.
        assertTrue(events.get(events.size() - 1));
        Edt.key(countText, KeyEvent.VK_ESCAPE);
        assertFalse(events.get(events.size() - 1));
        assertEquals("5", Edt.call(countText::getText));
        assertTrue(Edt.call(count::checkValue));
        assertEquals(5, (int) count.getValue());
    }

    @Test
    public void hasValueChangedMarksUnappliedValues() throws Exception {
        // hasValueChanged compares the field's text with the value given, not only the committed
        // value: after typing "6" it is true and the background turns to the unapplied colour.
        assertFalse(Edt.call(() -> count.hasValueChanged(5)));
        assertSame(Gui.COLOUR_BACKGROUND_NORMAL, countText.getBackground());
        Edt.type(countText, "6");
        assertTrue(Edt.call(() -> count.hasValueChanged(5)));
        assertSame(Gui.COLOUR_BACKGROUND_UNAPPLIED, countText.getBackground());
    }

    @Test
    public void numericFieldsHoldValuesOfTheirType() throws Exception {
        Edt.run(() -> {
            // With the uint16 type, 65536 is beyond 16 bits and refused, while 65535 passes and is
            // committed, ending the edit with a false event.
            WNumericField status = new WNumericField(statusBar, "Status");
            status.setType(Numeric.Type.uint16);
            JTextField text = (JTextField) status.getComponent();
            List<Boolean> events = Edt.events(status::addValueListener);
            text.setText("65536");
            assertFalse(status.checkValue());
            text.setText("65535");
            assertTrue(status.checkValue());
            assertEquals(Numeric.Type.uint16.createValue(65535), status.getValue());
            assertFalse(events.get(events.size() - 1));
            // An undefined value of another type is taken as undefined of the field's type
            status.setValue(Numeric.Type.int16.undef);
            assertEquals(Numeric.Type.uint16.undef, status.getValue());

            // In a pattern field, the typed 12 matches a uint16 12, and empty text is accepted as
            // the type's empty pattern.
            WNumericPatternField expected = new WNumericPatternField(statusBar, null, true);
            expected.setType(Numeric.Type.uint16);
            text = (JTextField) expected.getComponent();
            text.setText("12");
            assertTrue(expected.checkValue());
            assertTrue(expected.getValue().matches(Numeric.Type.uint16.createValue(12)));
            text.setText("");
            assertTrue(expected.checkValue());
            assertEquals(Numeric.Type.uint16.emptyPattern, expected.getValue());
        });
    }
}
