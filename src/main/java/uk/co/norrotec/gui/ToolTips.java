package uk.co.norrotec.gui;

/**
 * A list (usually a list model) that gives a tool tip for each of its items.
 */
public interface ToolTips {

    /**
     * @param index index of the item, or -1 for the selected item shown by a closed combo box
     * @return the tool tip, or null for none
     */
    String getToolTip(int index);
}
