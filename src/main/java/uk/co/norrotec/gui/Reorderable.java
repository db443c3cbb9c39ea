package uk.co.norrotec.gui;

/**
 * Implemented by table models whose rows can be reordered.
 */
public interface Reorderable {

    /**
     * Reorder rows by moving those from <code>startRow</code> to
     * <code>endRow</code> (inclusive) to position <code>beforeRow</code>.
     * For example, to move the first row to the second position,
     * <code>startRow</code> and <code>endRow</code> would be zero and
     * <code>beforeRow</code> would be 2. To move the last row to the
     * top, <code>beforeRow</code> would be zero (0). To move it to
     * the end, the last row index plus 1.
     * @param startRow start row
     * @param endRow end row
     * @param beforeRow insert point (in pre-reordered numbering)
     */
    public void reorder(int startRow, int endRow, int beforeRow);

}
