/*
 * Gives Card implementations default behaviour so a subclass need only supply getPanel and getTag:
 * the name comes from the tag, default button, help action and tooltip are null, and selection and
 * reset do nothing.
 */
package uk.co.norrotec.gui;

import javax.swing.Action;
import javax.swing.JButton;

public abstract class AbstractCard implements Card {
    
    @Override
    public String getName() {
        return getTag();
    }

    @Override
    public JButton getDefaultButton() {
        return null;
    }

    @Override
    public Action getHelpAction() {
        return null;
    }

    @Override
    public String getToolTipText() {
        return null;
    }

    @Override
    public void selected() {
    }
    
    @Override
    public void reset() {
    }
    
    /**
     * By default a card is enabled, with no unapplied changes and no error; subclasses override
     * these to report real state.
     */
    public boolean isEnabled() {
        return true;
    }

    /**
     * Check for unapplied changes.
     * @return <code>true</code> if there are unapplied changes
     */
    public boolean hasUnappliedChanges() {
        return false;
    }

    public boolean hasError() {
        return false;
    }
}
