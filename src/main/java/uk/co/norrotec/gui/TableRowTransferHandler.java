package uk.co.norrotec.gui;

import java.awt.Cursor;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DragSource;
import java.awt.event.KeyEvent;

import javax.swing.DropMode;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.TransferHandler;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

/**
 * Provides local drag and drop and cut/paste support for reordering of
 * table rows.
 * <p>
 * For this <code>TransferHandler</code> to work, the
 * underlying <code>TableModel</code> must implement the
 * {@link uk.co.norrotec.gui.Reorderable} interface.
 * <p>
 * Only a contiguous range of selected rows can be moved.
 */
public class TableRowTransferHandler extends TransferHandler {

    /**
     * Simple two-field class to represent a range of table row indices.
     */
    private static class RowRange {
        /**
         * Inclusive range of selected table row indices, with first <= last.
         */
        int first;
        int last;

        RowRange(int first, int last) {
            this.first = first;
            this.last = last;
        }
    }

    /**
     * The transferable is only meaningful to the handler that created it. It carries indices, not
     * row data.
     */
    private class RowRangeTransferable implements Transferable {

        private RowRange rowRange;

        public RowRangeTransferable(RowRange rowRange) {
            this.rowRange = rowRange;
        }

        @Override
        public Object getTransferData(DataFlavor flavor)
            throws UnsupportedFlavorException {
            // Flavors are compared by identity, so only this handler's own dataFlavor instance is
            // accepted, even if another flavor is equal to it.
            if (flavor != dataFlavor) {
                throw new UnsupportedFlavorException(flavor);
            }
            return rowRange;
        }

        @Override
        public DataFlavor[] getTransferDataFlavors() {
            DataFlavor[] dataFlavors = { dataFlavor };
            return dataFlavors;
        }

        @Override
        public boolean isDataFlavorSupported(DataFlavor flavor) {
            return flavor == dataFlavor;
        }

    }

    private final JTable table;
    private final DataFlavor dataFlavor;
    /**
     * True from an export until the next model change. Any change to the model may make the stored
     * indices stale, so imports are refused after it.
     */
    private boolean validClip;

    /**
     * Create a TableRowTransferHandler.
     * @param table the table whose rows will be reordered
     */
    private TableRowTransferHandler(JTable table) {
        TableModel model = table.getModel();
        if (! (model instanceof Reorderable)) {
            throw new IllegalArgumentException(
                "Table must implement Reorderable"
            );
        }
        this.table = table;
        dataFlavor = new DataFlavor(RowRange.class, "Integer Row Indices");
        validClip = false;

        InputMap inputMap = table.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        // These bind the standard TransferHandler action names, so Ctrl+X and Ctrl+V work anywhere
        // in the window.
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_X, KeyEvent.CTRL_DOWN_MASK), "cut");
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_V, KeyEvent.CTRL_DOWN_MASK), "paste");

        table.setDragEnabled(true);
        // In INSERT_ROWS mode, a drop location falls between rows, so getRow() is an insertion
        // index from 0 to the row count.
        table.setDropMode(DropMode.INSERT_ROWS);

        model.addTableModelListener(new TableModelListener() {
            @Override
            public void tableChanged(TableModelEvent event) {
                validClip = false;
            }
        });
    }

    /**
     * Set a TableRowTransferHandler to transfer rows within a local table.
     * @param table  the table whose rows will be reordered
     * @throws  IllegalArgumentException  if the underlying
     *               <code>TableModel</code> of the specified
     *               <code>table</code> does not implement the
     *               {@link Reorderable} interface
     */
    public static void setHandler(JTable table) {
        table.setTransferHandler(new TableRowTransferHandler(table));
    }

    @Override
    public int getSourceActions(JComponent component) {
        // Only moves are offered, because reorder can relocate rows but cannot duplicate them.
        return MOVE;
    }

    @Override
    protected Transferable createTransferable(JComponent component) {
        assert (component == table);
        int[] selectedRows = table.getSelectedRows();
        // Returning null cancels the drag or cut.
        if (selectedRows.length == 0) {
            return null;
        }
        // Selected indices come in ascending order, so any gap means the selection is not
        // contiguous.
        for (int i = 1; i < selectedRows.length; i++) {
            if (selectedRows[i] != selectedRows[i-1] + 1) {
                // Only contiguous rows can be moved.
                return null;
            }
        }
        validClip = true;
        RowRange indices =
            new RowRange(selectedRows[0], selectedRows[selectedRows.length - 1]);
        return new RowRangeTransferable(indices);
    }

    @Override
    protected void exportDone(JComponent component,
                              Transferable transferable,
                              int action) {
        // Restores the cursor that canImport changed during the drag.
        if (action == TransferHandler.MOVE || action == TransferHandler.NONE) {
            table.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        }
    }

    @Override
    public boolean canImport(TransferHandler.TransferSupport support) {
        assert (support.getComponent() == table);
        // Only drags are accepted here.
        boolean answer =
            validClip && support.isDrop() &&
            support.isDataFlavorSupported(dataFlavor);
        if (answer) {
            int row =
                ((JTable.DropLocation)support.getDropLocation()).getRow();
            try {
                RowRange indices =
                    (RowRange)support.getTransferable().getTransferData(dataFlavor);
                // For example, when moving rows 2–4, drops at 2, 3 or 4 are refused.
                if (row >= indices.first && row <= indices.last) {
                    // Don't drop within the range being moved.
                    answer = false;
                }
            } catch (Exception e) {
                // If the transfer data cannot be read, the drop is refused.
                answer = false;
            }
        }
        // Set the cursor to reflect whether a drop would be permitted
        // at the present drag location.
        table.setCursor(
            answer ? DragSource.DefaultMoveDrop : DragSource.DefaultMoveNoDrop
        );
        return answer;
    }

    @Override
    public boolean importData(TransferHandler.TransferSupport support) {
        assert (support.getComponent() == table);
        if (! validClip || ! support.isDataFlavorSupported(dataFlavor)) {
            return false;
        }
        int row;
        if (support.isDrop()) {
            row = ((JTable.DropLocation)support.getDropLocation()).getRow();
        } else {
            // A paste inserts after the first selected row. With no selection, getSelectedRow() is
            // -1, so the rows go to the top.
            row = table.getSelectedRow() + 1;
        }
        int endRow = table.getModel().getRowCount();
        if (row < 0) {
            // Out-of-range rows insert at the end.
            row = endRow;
        } else if (row > endRow) {
            row = endRow;
        }
        // Reset the cursor because it most probably has been set to
        // "no-drop".
        table.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        try {
            RowRange indices =
                (RowRange)support.getTransferable().getTransferData(dataFlavor);
            if (row >= indices.first && row <= indices.last) {
                // Don't move a selection to within itself.
                return false;
            }
            Reorderable rowReorder = (Reorderable)table.getModel();
            // row is passed in pre-move numbering, as Reorderable requires.
            rowReorder.reorder(indices.first, indices.last, row);
            // For example, moving rows 1–2 before row 5 in a six-row table leaves them at rows
            // 3–4, since 5 - 2 = 3.
            if (row > indices.first) {
                // Rows after the moved range shift up by its length.
                row -= indices.last - indices.first + 1;
            }
            // Moving upward needs no shift: for example, rows 3–4 moved before row 0 end up at
            // rows 0–1.
            indices.last = row + indices.last - indices.first;
            indices.first = row;
            // Select the newly moved rows.
            table.getSelectionModel().setSelectionInterval(indices.first,
                                                           indices.last);
            return true;
        } catch (Exception e) {
            // Any failure, including one thrown by reorder, is printed and reported as a failed
            // import.
            e.printStackTrace();
            return false;
        }
    }

}
