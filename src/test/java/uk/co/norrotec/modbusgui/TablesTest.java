/*
 * Tests the register table model and the byte table panel. For the model: address rows as the
 * big-value flags and type change, value text in a radix, and error marking against expected
 * values. For the panel: resizing, refused edits and comparison marking. Panel tests run inside
 * edt, so every Swing component is built and used on the event dispatch thread. The small helpers
 * read addresses, build byte arrays with gaps and find the JTable inside a panel.
 */
package uk.co.norrotec.modbusgui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.util.Arrays;

import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

import uk.co.norrotec.gui.StatusBar;
import uk.co.norrotec.modbus.BigValueFlags;
import uk.co.norrotec.util.Numeric;

/**
 * The rules of the register and byte tables.
 */
public class TablesTest {
    private static final Numeric.Type int16 = Numeric.Type.int16;
    private static final Numeric.Type uint8 = Numeric.Type.uint8;

    /**
     * Column 0 holds each row's address as text; this gathers it for every row, in row order.
     */
    private static String[] addresses(CommandRegisterTableModel model) {
        String[] result = new String[model.getRowCount()];
        for (int i = 0; i < result.length; i++)
            result[i] = (String) model.getValueAt(i, 0);
        return result;
    }

    /**
     * A null entry becomes uint8.undef, so a test can write undefined bytes inline, as in bytes(1,
     * null, 4).
     */
    private static Numeric.Value[] bytes(Integer... values) throws Exception {
        Numeric.Value[] result = new Numeric.Value[values.length];
        for (int i = 0; i < values.length; i++)
            result[i] = values[i] == null ? uint8.undef : uint8.createValue(values[i]);
        return result;
    }

    /**
     * Searches the component tree depth first and returns the first JTable it reaches, or null if
     * there is none.
     */
    private static JTable table(Container c) {
        for (Component child : c.getComponents()) {
            if (child instanceof JTable)
                return (JTable) child;
            if (child instanceof Container && table((Container) child) != null)
                return table((Container) child);
        }
        return null;
    }

    /**
     * Unlike Runnable, this lets test lambdas throw checked exceptions such as ValueException.
     */
    interface Code {
        void run() throws Exception;
    }

    /** Runs the code on the event dispatch thread. */
    static void edt(Code code) throws Exception {
        // The one-slot array carries an Exception out of the event thread so it can be rethrown on
        // the test thread. An AssertionError is not caught here: it escapes the runnable, and
        // invokeAndWait reports it as an InvocationTargetException, which still fails the test.
        Exception[] failure = new Exception[1];
        SwingUtilities.invokeAndWait(() -> {
            try {
                code.run();
            } catch (Exception e) {
                failure[0] = e;
            }
        });
        if (failure[0] != null)
            throw failure[0];
    }

    /** Rows step by the registers each value takes, as the big-value flags give. */
    @Test
    public void addressRowsFollowBigValueFlags() {
        // With these flags an int32 takes two registers per row, so three rows read 100, 102, 104.
        // A float64 takes four (100, 104, 108). Default flags with size 4 take one each.
        CommandRegisterTableModel model = new CommandRegisterTableModel(
                new BigValueFlags(false, true, false), 100,
                Numeric.Type.int32, 10, 3, true, true, false);
        assertArrayEquals(new String[] {"100", "102", "104"}, addresses(model));
        model.setType(Numeric.Type.float64);
        assertArrayEquals(new String[] {"100", "104", "108"}, addresses(model));
        model.setBigValueFlags(new BigValueFlags());
        model.setSize(4);
        assertArrayEquals(new String[] {"100", "101", "102", "103"},
                addresses(model));
    }

    /** Values show in the radix, edits are read in it, and only defined mismatches are errors. */
    @Test
    public void valuesInRadixAndErrors() throws Exception {
        // Starts in radix 16. The int16 value -1 shows as FFFF, its 16-bit two's complement. In
        // radix 10 it shows as -1, and in radix 2 the value 10 shows as 1010.
        CommandRegisterTableModel model = new CommandRegisterTableModel(
                new BigValueFlags(), 0, int16, 16, 2, true, true, false);
        model.setActualData(new Numeric.Value[] {int16.createValue(-1),
                int16.createValue(10)});
        assertEquals("FFFF", model.getValueAt(0, 2));
        model.setRadix(10);
        assertEquals("-1", model.getValueAt(0, 2));
        model.setRadix(2);
        assertEquals("1010", model.getValueAt(1, 2));
        // Sixteen binary digits with the low bit clear are read as a 16-bit pattern, giving -2
        // rather than 65534.
        assertEquals(int16.createValue(-2), model.parseValue("1111111111111110"));

        // Sets row 0's expected value to 10 while its actual value is -1, so row 0 is an error.
        // Row 1 has no expected value set, so it is not an error though its actual value is 10.
        model.setValueAt(int16.createValue(10), 0, 1);
        assertTrue(model.isError(0));
        assertFalse(model.isError(1));
        // Expecting exactly the actual data clears row 0's error. Turning expected values off then
        // makes column 1 read-only.
        model.setExpectedData(model.getActualData());
        assertFalse(model.isError(0));
        model.enableExpected(false);
        assertFalse(model.isCellEditable(0, 1));
    }

    /** Resizing keeps the bytes, pads with 0 or undefined and respects the minimum. */
    @Test
    public void byteTableResizes() throws Exception {
        edt(() -> {
            StatusBar statusBar = new StatusBar("test");
            // setSize(0) still leaves one byte, the smallest size this panel allows.
            ByteTablePanel send = new ByteTablePanel("Send", 1, true, true,
                    false, statusBar, 4);
            send.setSize(0);
            assertEquals(1, send.getData().length);
            send.setData(bytes(0x12, 0x34));
            // Growing from two bytes keeps 0x12 and 0x34 and pads with defined zeros. The ten
            // bytes take two rows, and cell (0, 2) shows the second byte as hex text "34".
            send.setSize(10);
            assertArrayEquals(bytes(0x12, 0x34, 0),
                    Arrays.copyOf(send.getData(), 3));
            assertEquals(2, table(send).getRowCount());
            assertEquals("34", table(send).getValueAt(0, 2));

            // An empty byte is refused where bytes must be defined.
            JTable table = table(send);
            // Blanking the first byte's cell is refused: stopEditing returns false and the status
            // bar shows an error, because this panel requires defined bytes.
            table.editCellAt(0, 1);
            ((JTextField) table.getEditorComponent()).setText("");
            assertFalse(send.stopEditing());
            assertTrue(statusBar.hasError());

            // This panel pads with undefined bytes instead of zeros, and its cells cannot be
            // edited.
            ByteTablePanel received = new ByteTablePanel("Received", 0, true,
                    false, true, statusBar, 4);
            received.setSize(3);
            assertTrue(received.getData()[2].isUndefined());
            assertFalse(table(received).isCellEditable(0, 1));
        });
    }

    /**
     * Bytes that differ from defined compare bytes, or lie beyond them, are marked; none are if
     * no compare byte is defined.
     */
    @Test
    public void byteTableComparesData() throws Exception {
        // With no compare data nothing differs. Against (1, undef, 4), byte 0 matches, byte 1 is
        // skipped as undefined and byte 2 (3 against 4) differs. Against (1), byte 1 lies beyond
        // the compare data and differs. Against two undefined bytes nothing differs, even past
        // their end.
        edt(() -> {
            ByteTablePanel actual = new ByteTablePanel("Actual", 0, true,
                    false, true, new StatusBar("test"), 4);
            actual.setData(bytes(1, 2, 3));
            assertFalse(actual.isDifferent(2));
            actual.setCompareData(bytes(1, null, 4));
            assertFalse(actual.isDifferent(0));
            assertFalse(actual.isDifferent(1));
            assertTrue(actual.isDifferent(2));
            actual.setCompareData(bytes(1));
            assertTrue(actual.isDifferent(1));
            actual.setCompareData(bytes(null, null));
            assertFalse(actual.isDifferent(2));
        });
    }
}
