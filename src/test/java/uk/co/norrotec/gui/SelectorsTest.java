/*
 * Tests three kinds of selector on the event dispatch thread: an editable combo box that commits
 * typed text, radio buttons and a combo box that map shown labels to values, and a WSelector over
 * a list model with tool tips whose repeats are dropped. Value events are counted through
 * Edt.events, so each check also pins down how many changes listeners hear and whether the last
 * one is still changing.
 */
package uk.co.norrotec.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import org.junit.Test;

public class SelectorsTest {

    /** A list of ports with a tool tip each. */
    private static class Ports extends DefaultListModel<String> implements ToolTips {
        /**
         * A negative index has no element, so it gets no tool tip; SelectionVariable's ChoiceTips
         * passes such an index through unchanged.
         */
        @Override
        public String getToolTip(int index) {
            return index < 0 ? null : "Port " + getElementAt(index);
        }
    }

    @Test
    public void editableComboBoxCommitsSelectedAndTypedText() throws Exception {
        Edt.run(() -> {
            WEditableComboBox box = new WEditableComboBox(new StatusBar("test"), "Host");
            box.setItems(new String[] {"alpha", "beta"});
            List<Boolean> events = Edt.events(box::addValueListener);
            JComboBox<?> combo = (JComboBox<?>) box.getComponent();
            combo.setSelectedItem("beta");
            assertEquals("beta", box.getValue());
            ((JTextField) combo.getEditor().getEditorComponent()).setText("gamma");
            // Text typed into the editor already counts as a change from beta before it is
            // committed.
            assertTrue(box.hasValueChanged("beta"));
            // checkValue commits the typed text, after which getValue returns gamma and the last
            // event is not changing.
            assertTrue(box.checkValue());
            assertEquals("gamma", box.getValue());
            assertFalse(events.get(events.size() - 1));
        });
    }

    @Test
    public void radioButtonsAndComboBoxReportTheChosenValue() throws Exception {
        Edt.run(() -> {
            WRadioButtons<Integer> parity = new WRadioButtons<>("Parity", new Integer[] {0, 1, 2},
                    new String[] {"None", "Odd", "Even"}, 0, false);
            List<Boolean> events = Edt.events(parity::addValueListener);
            ((JRadioButton) ((JPanel) parity.getComponent()).getComponent(4)).doClick();
            // Clicking the panel's fifth child must select value 2, shown as Even, and fire one
            // event.
            assertEquals(2, (int) parity.getValue());
            assertEquals(1, events.size());
            assertTrue(parity.hasValueChanged(0));
            assertFalse(parity.hasValueChanged(2));
            // The panel must take the shared panel background colour.
            assertSame(Gui.COLOUR_BACKGROUND_PANEL, parity.getComponent().getBackground());

            WComboBox<String> level = new WComboBox<>("Level", new String[] {"N", "E"},
                                                      new String[] {"None", "Error"});
            events = Edt.events(level::addValueListener);
            ((JComboBox<?>) level.getComponent()).setSelectedIndex(1);
            assertEquals("E", level.getValue());
            level.setValue("N");
            assertEquals("N", level.getValue());
            // One event in all after both the selection in the combo and the setValue call.
            assertEquals(1, events.size());
        });
    }

    @Test
    public void selectorWithToolTipsSelectsAndReportsValues() throws Exception {
        Edt.run(() -> {
            Ports ports = new Ports();
            ports.addElement("COM1");
            // COM1 is added twice; with unique choices on, the combo offers it once, giving two
            // items.
            ports.addElement("COM1");
            ports.addElement("COM2");
            WSelector<String> selector = new WSelector<>("Port", ports, true);
            List<Boolean> events = Edt.events(selector::addValueListener);
            @SuppressWarnings("unchecked")
            JComboBox<String> combo = (JComboBox<String>) selector.getComponent();
            assertEquals(2, combo.getItemCount());
            assertEquals("COM1", selector.getValue());
            combo.setSelectedItem("COM2");
            assertEquals("COM2", selector.getValue());
            assertEquals(1, events.size());
            // Setting the value from code moves the combo's selection but adds no event, so the
            // count stays at one.
            selector.setValue("COM1");
            assertEquals("COM1", combo.getSelectedItem());
            assertEquals(1, events.size());
            // Row 1 of the choices is COM2, which sits at index 2 in ports because the repeated
            // COM1 was dropped, yet the tip must still read Port COM2; ChoiceTips.getToolTip(1),
            // for one, scans ports from 0 and stops at index 2.
            JComponent cell = (JComponent) combo.getRenderer()
                .getListCellRendererComponent(new JList<String>(), "COM2", 1, false, false);
            assertEquals("Port COM2", cell.getToolTipText());
            // Adding to the model after construction updates the choices, so COM3 makes three
            // items.
            ports.addElement("COM3");
            assertEquals(3, combo.getItemCount());
        });
    }
}
