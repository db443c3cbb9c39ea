package uk.co.norrotec.modbusgui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableCellRenderer;

import uk.co.norrotec.event.Event;
import uk.co.norrotec.event.ValueEventSource;
import uk.co.norrotec.event.ValueListener;
import uk.co.norrotec.gui.Gui;
import uk.co.norrotec.gui.MirrorField;
import uk.co.norrotec.gui.StatusBar;
import uk.co.norrotec.util.Numeric;
import uk.co.norrotec.util.ValueException;

/**
 * A table of register values in a titled scroll pane. Expected values are edited in the table;
 * actual values that fail their expected ones are marked while highlighting is on.
 */
public class CommandValuePanel extends JPanel {

    /** Reads the text of a cell. */
    interface Parser {
        Numeric.Value parse(String text) throws ValueException;
    }

    /**
     * Cell editor that reads its text into a value. A text that can't be read keeps the edit open
     * with the reason on the status bar; an accepted edit tells the listeners.
     */
    static class ValueCellEditor extends DefaultCellEditor {
        private final StatusBar statusBar;
        private final Parser parser;
        private final ValueEventSource listeners;
        private Numeric.Value value;

        ValueCellEditor(StatusBar statusBar, Parser parser,
                ValueEventSource listeners) {
            super(new JTextField());
            this.statusBar = statusBar;
            this.parser = parser;
            this.listeners = listeners;
        }

        @Override
        public boolean stopCellEditing() {
            try {
                value = parser.parse((String) super.getCellEditorValue());
            } catch (ValueException e) {
                statusBar.showException(e);
                return false;
            }
            if (!super.stopCellEditing())
                return false;
            listeners.fireValueChanged(this);
            return true;
        }

        @Override
        public Object getCellEditorValue() {
            return value;
        }
    }

    private final CommandRegisterTableModel model;
    private final JTable table;
    private final ValueEventSource listeners;
    private boolean highlight;

    /**
     * @param title title on the border
     * @param model the values
     * @param statusBar where refused values are reported
     * @param mirror not used by the table
     * @param rows number of rows visible
     * @param isEditor true if values can be edited
     */
    public CommandValuePanel(String title,
            final CommandRegisterTableModel model, StatusBar statusBar,
            MirrorField mirror, int rows, boolean isEditor) {
        super(new BorderLayout());
        Event.checkIsEventDispatchThread();
        this.model = model;
        listeners = new ValueEventSource();
        highlight = true;

        table = new JTable(model);
        table.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
        table.getTableHeader().setReorderingAllowed(false);
        table.setDefaultEditor(Object.class,
                new ValueCellEditor(statusBar, model::parseValue, listeners));
        table.setDefaultRenderer(Object.class, new DefaultTableCellRenderer() {
            @Override
            public Component getTableCellRendererComponent(JTable table,
                    Object value, boolean isSelected, boolean hasFocus,
                    int row, int column) {
                super.getTableCellRendererComponent(table, value, isSelected,
                        hasFocus, row, column);
                setHorizontalAlignment(column == 0 ? LEFT : RIGHT);
                if (!isSelected) {
                    setBackground(highlight
                            && column == model.getActualColumn()
                            && model.isError(row) ? Gui.COLOUR_BACKGROUND_ERROR
                            : table.getBackground());
                }
                return this;
            }
        });
        Dimension size = table.getPreferredScrollableViewportSize();
        size.height = rows * table.getRowHeight();
        size.width = model.getColumnCount() * 100;
        table.setPreferredScrollableViewportSize(size);

        setBorder(BorderFactory.createTitledBorder(title));
        add(new JScrollPane(table), BorderLayout.CENTER);
    }

    /** Listeners are told of each edit of a value. */
    public void addValueListener(ValueListener listener) {
        listeners.addListener(listener);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        table.setEnabled(enabled);
    }

    /** Drops an edit in progress. */
    public void cancelEditing() {
        if (table.isEditing())
            table.getCellEditor().cancelCellEditing();
    }

    /** Ends an edit in progress; false if its value was refused. */
    public boolean stopEditing() {
        return !table.isEditing() || table.getCellEditor().stopCellEditing();
    }

    public void highlightErrors(boolean highlight) {
        this.highlight = highlight;
        table.repaint();
    }

    /** True if the expected values shown differ from the given ones. */
    public boolean haveExpectedValuesChanged(Numeric.Value[] values) {
        return !Arrays.equals(model.getExpectedData(), values);
    }
}
