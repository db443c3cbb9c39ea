package uk.co.norrotec.gui;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;

/**
 * One tab's content and metadata. getDefaultButton, getHelpAction and getToolTipText may return
 * null; selected and reset are notifications to the card.
 */
public interface Card {

    /**
     * @return panel to be added within containing tab
     */
    public JComponent getPanel();

    /**
     * @return tab tag
     */
    public String getTag();

    /**
     * @return tab name
     */
    public String getName();

    /**
     * @return default button
     */
    public JButton getDefaultButton();

    /**
     * This provides a help action as a hook for adding a help button
     * or key binding.
     * @return a help action, or null
     */
    public Action getHelpAction();

    /**
     * Get tab tooltip text.
     * @return tooltip text
     */
    public String getToolTipText();

    /**
     * Card is selected.
     */
    public void selected();

    /**
     * Card has been reset.
     */
    public void reset();

}
