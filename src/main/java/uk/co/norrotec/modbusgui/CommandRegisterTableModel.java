package uk.co.norrotec.modbusgui;

import java.util.Arrays;

import javax.swing.table.AbstractTableModel;

import uk.co.norrotec.modbus.BigValueFlags;
import uk.co.norrotec.util.Numeric;
import uk.co.norrotec.util.ValueException;

/**
 * Table model of a block of register values: the address of each, its expected value in tester
 * mode and its actual value, shown in the radix chosen. Addresses step as the big-value flags
 * give for the type.
 */
public class CommandRegisterTableModel extends AbstractTableModel {
    private BigValueFlags flags;
    private int address;
    private Numeric.Type type;
    private int radix;
    private final boolean isTester;
    private final boolean isEditor;
    private final boolean valuesEditable;
    private boolean expectedEnabled;
    private Numeric.Value[] expected;
    private Numeric.Value[] actual;

    /**
     * @param flags storage of big values
     * @param address address of the first register
     * @param type type of each value
     * @param radix radix of the values shown
     * @param count number of values
     * @param isTester true to have a column of expected values
     * @param isEditor true if values can be edited at all
     * @param valuesEditable true if the actual values can be edited as well
     */
    public CommandRegisterTableModel(BigValueFlags flags, int address,
            Numeric.Type type, int radix, int count, boolean isTester,
            boolean isEditor, boolean valuesEditable) {
        this.flags = flags;
        this.address = address;
        this.type = type;
        this.radix = radix;
        this.isTester = isTester;
        this.isEditor = isEditor;
        this.valuesEditable = valuesEditable;
        expectedEnabled = true;
        expected = undefs(count);
        actual = undefs(count);
    }

    private Numeric.Value[] undefs(int count) {
        Numeric.Value[] values = new Numeric.Value[count];
        Arrays.fill(values, type.undef);
        return values;
    }

    /** A copy of the values, cut or padded with undefined values to the count. */
    private Numeric.Value[] resize(Numeric.Value[] values, int count) {
        Numeric.Value[] result = Arrays.copyOf(values, count);
        for (int i = values.length; i < count; i++)
            result[i] = type.undef;
        return result;
    }

    /** The column of the actual values. */
    public int getActualColumn() {
        return isTester ? 2 : 1;
    }

    @Override
    public int getRowCount() {
        return actual.length;
    }

    @Override
    public int getColumnCount() {
        return isTester ? 3 : 2;
    }

    @Override
    public String getColumnName(int column) {
        if (column == 0)
            return "Address";
        if (column == getActualColumn())
            return isTester ? "Actual" : "Value";
        return "Expected";
    }

    public int getAddress(int row) {
        return address + row * flags.addressIncrement(type.getSize());
    }

    /** Addresses in decimal, values as text in the radix; undefined values are empty. */
    @Override
    public Object getValueAt(int row, int column) {
        if (column == 0)
            return Integer.toString(getAddress(row));
        Numeric.Value value =
                column == getActualColumn() ? actual[row] : expected[row];
        return value.toString(radix);
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        if (!isEditor || column == 0)
            return false;
        if (column == getActualColumn())
            return valuesEditable;
        return expectedEnabled;
    }

    /** Takes a value that {@link #parseValue(String)} gave. */
    @Override
    public void setValueAt(Object value, int row, int column) {
        if (column == getActualColumn())
            actual[row] = (Numeric.Value) value;
        else
            expected[row] = (Numeric.Value) value;
        fireTableCellUpdated(row, column);
    }

    /** Reads the text of a value in the table's type and radix; empty text is undefined. */
    public Numeric.Value parseValue(String text) throws ValueException {
        return type.parseValue(text.trim(), radix);
    }

    /** True if the row's actual value and expected value are both defined and differ. */
    public boolean isError(int row) {
        if (!isTester)
            return false;
        Numeric.Value e = expected[row];
        Numeric.Value a = actual[row];
        return !e.isUndefined() && !a.isUndefined() && !e.equals(a);
    }

    /** Changing the type clears the values, which were of the old type. */
    public void setType(Numeric.Type type) {
        if (type != this.type) {
            this.type = type;
            expected = undefs(expected.length);
            actual = undefs(actual.length);
            fireTableDataChanged();
        }
    }

    public void setRadix(int radix) {
        this.radix = radix;
        fireTableDataChanged();
    }

    public void setAddress(int address) {
        this.address = address;
        fireTableDataChanged();
    }

    /** Sets the number of values, keeping those that remain. */
    public void setSize(int count) {
        expected = resize(expected, count);
        actual = resize(actual, count);
        fireTableDataChanged();
    }

    public void setBigValueFlags(BigValueFlags flags) {
        this.flags = flags;
        fireTableDataChanged();
    }

    /** Allows or forbids editing of the expected values. */
    public void enableExpected(boolean enable) {
        expectedEnabled = enable;
    }

    /** Clears the actual values. */
    public void reset() {
        actual = undefs(actual.length);
        fireTableDataChanged();
    }

    /** Clears the expected values. */
    public void resetExpected() {
        expected = undefs(expected.length);
        fireTableDataChanged();
    }

    public void setActualData(Numeric.Value[] data) {
        actual = resize(data, actual.length);
        fireTableDataChanged();
    }

    public Numeric.Value[] getActualData() {
        return actual.clone();
    }

    public void setExpectedData(Numeric.Value[] data) {
        expected = resize(data, actual.length);
        fireTableDataChanged();
    }

    public Numeric.Value[] getExpectedData() {
        return expected.clone();
    }
}
