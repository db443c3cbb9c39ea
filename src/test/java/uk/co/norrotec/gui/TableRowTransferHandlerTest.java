/*
 * Checks that cutting a block of table rows to a clipboard and pasting it moves those rows in a
 * model that can reorder itself, and selects them at their new place. The model keeps one letter
 * per row, so order() reads the row order as a string. move() does the cut, sets the paste target
 * through the selection, and reports whether the paste was accepted.
 */
package uk.co.norrotec.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.datatransfer.Clipboard;

import javax.swing.JTable;
import javax.swing.TransferHandler;
import javax.swing.table.DefaultTableModel;

import org.junit.Test;

public class TableRowTransferHandlerTest {

    /** A one-column table whose rows can be reordered. */
    private static class Rows extends DefaultTableModel implements Reorderable {
        Rows(String... names) {
            super(0, 1);
            for (String name : names) {
                addRow(new Object[] {name});
            }
        }

        @Override
        public void reorder(int startRow, int endRow, int beforeRow) {
            // moveRow's target is the new index of the first moved row once the block is taken
            // out, so rows after the block sit higher by its length; for example startRow 0,
            // endRow 1, beforeRow 4 gives to = 4 - 2 = 2, and a,b then follow c,d.
            int to = beforeRow > startRow ? beforeRow - (endRow - startRow + 1) : beforeRow;
            moveRow(startRow, endRow, to);
        }

        /**
         * Joins column 0 from top to bottom, so "abcde" means the rows are in their first order.
         */
        String order() {
            StringBuilder s = new StringBuilder();
            for (int i = 0; i < getRowCount(); i++) {
                s.append(getValueAt(i, 0));
            }
            return s.toString();
        }
    }

    /** Cut the selected rows and paste them after the row then selected. */
    private static boolean move(JTable table, int first, int last, int pasteAfter) {
        // A fresh clipboard for each call keeps one move's contents out of the next.
        Clipboard clipboard = new Clipboard("test");
        TransferHandler handler = table.getTransferHandler();
        table.setRowSelectionInterval(first, last);
        // The selection set on the line above decides which rows the export takes.
        handler.exportToClipboard(table, clipboard, TransferHandler.MOVE);
        // A negative pasteAfter leaves no row selected; the test expects the rows then to go to
        // the top.
        if (pasteAfter < 0) {
            table.clearSelection();
        } else {
            table.setRowSelectionInterval(pasteAfter, pasteAfter);
        }
        // importData's result is the assertion's subject: false when the paste is refused.
        return handler.importData(new TransferHandler.TransferSupport(table,
                                                                       clipboard.getContents(null)));
    }

    @Test
    public void cutAndPasteMovesRowsOfAReorderableModel() throws Exception {
        Edt.run(() -> {
            Rows rows = new Rows("a", "b", "c", "d", "e");
            JTable table = new JTable(rows);
            TableRowTransferHandler.setHandler(table);

            // Rows a,b pasted after d give "cdabe", and the selection follows them to rows 2 to 3.
            assertTrue(move(table, 0, 1, 3));
            assertEquals("cdabe", rows.order());
            assertEquals(2, table.getSelectionModel().getMinSelectionIndex());
            assertEquals(3, table.getSelectionModel().getMaxSelectionIndex());

            // Row e, pasted with nothing selected, lands at row 0 and is selected there.
            assertTrue(move(table, 4, 4, -1));
            assertEquals("ecdab", rows.order());
            assertEquals(0, table.getSelectedRow());

            // Not into the rows being moved
            assertFalse(move(table, 1, 3, 1));
            // A refused paste leaves the order as it was.
            assertEquals("ecdab", rows.order());
        });
    }
}
