/*
 * Wraps a JDialog as a WWindow that can only be built through two factories, which pick the
 * JDialog or JFrame super-constructor from the parent's runtime type and record that parent as the
 * owner. Extended state is fixed: reads always report Frame.NORMAL and writes are ignored.
 */
package uk.co.norrotec.gui;

import java.awt.Frame;

import javax.swing.JDialog;
import javax.swing.JFrame;

/**
 * Graphical dialog.
 **/

public class WDialog extends JDialog implements WWindow
{
    private WWindow owner;	// Owning window


    private WDialog(JFrame parent, boolean modal)
    {
        super(parent, modal);
        owner = (WWindow) parent;
    }


    private WDialog(JDialog parent, boolean modal)
    {
        super(parent, modal);
        owner = (WWindow) parent;
    }


    /**
     * Any parent that is not a JDialog is cast to JFrame, so the parent must be one or the other.
     */
    public static WDialog createModal(WWindow parent)
    {
        if (parent instanceof JDialog)
        {
            return new WDialog((JDialog) parent, true);
        }
        return new WDialog((JFrame) parent, true);
    }


    public static WDialog createNonModal(WWindow parent)
    {
        if (parent instanceof JDialog)
        {
            return new WDialog((JDialog) parent, false);
        }
        return new WDialog((JFrame) parent, false);
    }


    @Override
    public int getExtendedState()
    {
        return Frame.NORMAL;
    }


    @Override
    public void setExtendedState(int state)
    {
    }
}
