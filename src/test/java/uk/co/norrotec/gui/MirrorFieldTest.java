/*
 * Checks that a MirrorField shows the label and text of whichever WIntegerField has focus, and
 * that edits made in it are checked and stored back. Two fields share one status bar and one
 * mirror. F2 moves focus into the mirror, where Enter keeps a value outside the field's range out
 * of the field and commits one inside it, then focus returns to the field.
 */
package uk.co.norrotec.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;

import org.junit.Test;

public class MirrorFieldTest {

    @Test
    public void mirrorFollowsTheFocusedFieldAndEditsIt() throws Exception {
        StatusBar statusBar = Edt.call(() -> new StatusBar("test"));
        MirrorField mirror = Edt.call(MirrorField::new);
        WIntegerField address = Edt.call(() -> new WIntegerField(statusBar, "Address", 0, 65535, 0));
        WIntegerField count = Edt.call(() -> new WIntegerField(statusBar, "Count", 0, 100, 1));
        Edt.run(() -> {
            address.setMirror(mirror);
            count.setMirror(mirror);
        });
        JTextField a = (JTextField) address.getComponent();
        JTextField c = (JTextField) count.getComponent();
        // The mirror's first child is its label and its second is its text field.
        JLabel mirrorLabel = (JLabel) mirror.getComponent(0);
        JTextField mirrorText = (JTextField) mirror.getComponent(1);
        JFrame frame = Edt.show(a, c, mirror);

        Edt.focus(a);
        assertEquals("Address:", Edt.call(mirrorLabel::getText));
        Edt.type(a, "12");
        assertEquals("12", Edt.call(mirrorText::getText));

        Edt.focus(c);
        // Moving focus to the count field must have committed the 12 typed into the address field.
        assertEquals(12, (int) address.getValue());
        assertEquals("Count:", Edt.call(mirrorLabel::getText));
        assertEquals("1", Edt.call(mirrorText::getText));

        // F2 moves into the mirror; a refused edit stays there, Enter stores an accepted one
        List<Boolean> events = Edt.events(count::addValueListener);
        Edt.key(c, KeyEvent.VK_F2);
        assertSame(mirrorText, Edt.owner(mirrorText));
        // 101 lies above Count's maximum of 100, so Enter must leave the value at 1 and keep focus
        // in the mirror.
        Edt.type(mirrorText, "101");
        Edt.key(mirrorText, KeyEvent.VK_ENTER);
        assertEquals(1, (int) count.getValue());
        Edt.type(mirrorText, "33");
        Edt.key(mirrorText, KeyEvent.VK_ENTER);
        assertEquals(33, (int) count.getValue());
        assertEquals("33", Edt.call(c::getText));
        // The last event from the commit must have its changing flag false.
        assertFalse(events.get(events.size() - 1));
        assertSame(c, Edt.owner(c));
        assertEquals("Count:", Edt.call(mirrorLabel::getText));
        Edt.run(frame::dispose);
    }
}
