package uk.co.norrotec.modbusgui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

import uk.co.norrotec.event.Event;
import uk.co.norrotec.event.ValueEventSource;
import uk.co.norrotec.event.ValueListener;
import uk.co.norrotec.gui.Gui;
import uk.co.norrotec.gui.StatusBar;
import uk.co.norrotec.util.Numeric;
import uk.co.norrotec.util.ValueException;

/**
 * A table of bytes in hex, eight to a row, in a titled scroll pane. Its size can be changed; where
 * asked, its bytes can be edited; bytes that differ from the compare data are marked.
 */
public class ByteTablePanel extends JPanel {
    private static final int COLUMNS = 8;

    private final int minSize;
    private final boolean editable;
    private final boolean allowUndefined;
    private final Numeric.Value blank;
    private final ValueEventSource listeners;
    private final AbstractTableModel model;
    private final JTable table;
    private Numeric.Value[] data;
    private Numeric.Value[] compareData;

    /**
     * @param title title on the border
     * @param minSize smallest number of bytes
     * @param isEditor true if values can be edited at all
     * @param editable true if this table's bytes can be edited
     * @param allowUndefined true if a byte may be left empty (undefined); otherwise new bytes are 0
     * @param statusBar where refused values are reported
     * @param visibleRows number of rows visible
     */
    public ByteTablePanel(String title, int minSize, boolean isEditor,
            boolean editable, boolean allowUndefined, StatusBar statusBar,
            int visibleRows) {
        super(new BorderLayout());
        Event.checkIsEventDispatchThread();
        this.minSize = minSize;
        this.editable = isEditor && editable;
        this.allowUndefined = allowUndefined;
        Numeric.Type type = Numeric.Type.uint8;
        try {
            blank = allowUndefined ? type.undef : type.createValue(0);
        } catch (ValueException e) {
            throw new AssertionError(e);
        }
        listeners = new ValueEventSource();
        data = new Numeric.Value[minSize];
        Arrays.fill(data, blank);
        compareData = null;

        model = new AbstractTableModel() {
            @Override
            public int getRowCount() {
                return (data.length + COLUMNS - 1) / COLUMNS;
            }

            @Override
            public int getColumnCount() {
                return COLUMNS + 1;
            }

            @Override
            public String getColumnName(int column) {
                return column == 0 ? "Offset" : Integer.toHexString(column - 1);
            }

            @Override
            public Object getValueAt(int row, int column) {
                if (column == 0)
                    return String.format("%04X", row * COLUMNS);
                int index = getIndex(row, column);
                return index < data.length ? toText(data[index]) : "";
            }

            @Override
            public boolean isCellEditable(int row, int column) {
                return ByteTablePanel.this.editable && column > 0
                        && getIndex(row, column) < data.length;
            }

            @Override
            public void setValueAt(Object value, int row, int column) {
                data[getIndex(row, column)] = (Numeric.Value) value;
                fireTableCellUpdated(row, column);
            }
        };

        table = new JTable(model);
        table.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
        table.getTableHeader().setReorderingAllowed(false);
        table.setDefaultEditor(Object.class,
                new CommandValuePanel.ValueCellEditor(statusBar, this::parse,
                        listeners));
        table.setDefaultRenderer(Object.class, new DefaultTableCellRenderer() {
            @Override
            public Component getTableCellRendererComponent(JTable table,
                    Object value, boolean isSelected, boolean hasFocus,
                    int row, int column) {
                super.getTableCellRendererComponent(table, value, isSelected,
                        hasFocus, row, column);
                setHorizontalAlignment(CENTER);
                if (!isSelected) {
                    setBackground(column > 0
                            && isDifferent(getIndex(row, column)) ? Gui.COLOUR_BACKGROUND_ERROR
                            : table.getBackground());
                }
                return this;
            }
        });
        table.getColumnModel().getColumn(0).setPreferredWidth(50);
        for (int i = 1; i <= COLUMNS; i++)
            table.getColumnModel().getColumn(i).setPreferredWidth(28);
        table.setPreferredScrollableViewportSize(new Dimension(
                50 + COLUMNS * 28, visibleRows * table.getRowHeight()));

        setBorder(BorderFactory.createTitledBorder(title));
        add(new JScrollPane(table), BorderLayout.CENTER);
    }

    private static int getIndex(int row, int column) {
        return row * COLUMNS + column - 1;
    }

    private static String toText(Numeric.Value value) {
        String text = value.toString(16);
        return text.length() == 1 ? "0" + text : text;
    }

    private Numeric.Value parse(String text) throws ValueException {
        text = text.trim();
        if (text.isEmpty() && !allowUndefined)
            throw new ValueException("A byte value is required");
        return Numeric.Type.uint8.parseValue(text, 16);
    }

    /** True if the byte is beyond the compare data or differs from its defined compare byte. */
    boolean isDifferent(int index) {
        if (compareData == null || index >= data.length)
            return false;
        if (index >= compareData.length)
            return true;
        Numeric.Value compare = compareData[index];
        return !compare.isUndefined() && !compare.equals(data[index]);
    }

    /** Listeners are told of each edit of a byte. */
    public void addValueListener(ValueListener listener) {
        listeners.addListener(listener);
    }

    public Numeric.Value[] getData() {
        return data.clone();
    }

    public void setData(Numeric.Value[] values) {
        data = values.clone();
        model.fireTableDataChanged();
    }

    /** Sets the number of bytes, at least the minimum, keeping those that remain. */
    public void setSize(int count) {
        int oldSize = data.length;
        data = Arrays.copyOf(data, Math.max(count, minSize));
        for (int i = oldSize; i < data.length; i++)
            data[i] = blank;
        model.fireTableDataChanged();
    }

    /**
     * Sets the bytes that these are compared with, or null for none. As in Numeric.matches, bytes
     * that are none or all undefined compare nothing.
     */
    public void setCompareData(Numeric.Value[] values) {
        compareData = null;
        for (int i = 0; values != null && i < values.length; i++) {
            if (!values[i].isUndefined())
                compareData = values;
        }
        table.repaint();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        table.setEnabled(enabled);
    }

    /** Ends an edit in progress; false if its value was refused. */
    public boolean stopEditing() {
        return !table.isEditing() || table.getCellEditor().stopCellEditing();
    }

    /** Sets every byte blank. */
    public void reset() {
        Arrays.fill(data, blank);
        model.fireTableDataChanged();
    }

    public boolean haveValuesChanged(Numeric.Value[] values) {
        return !Arrays.equals(data, values);
    }
}
