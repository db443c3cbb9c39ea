/*
 * Shows one radio button per value in a ButtonGroup, so at most one is selected at a time, and
 * keeps the selected value in a field. A shared action listener updates that field and notifies
 * listeners only when a click actually changes the selection, whereas setValue selects a button
 * without notifying anyone. Tool tips can be set once for the whole cluster or per button.
 */
package uk.co.norrotec.gui;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import uk.co.norrotec.event.Event;

/**
 * Component giving a cluster of radio buttons.
 **/

public class WRadioButtons<T> extends WAbstractComponent<T>
{
    private final ButtonGroup buttonGroup;
    private final JRadioButton[] buttons;
    private final JPanel panel;
    private T[] values;
    private T value;
    private boolean individualToolTips = false;


    public WRadioButtons(String label, T[] values_, String[] texts, T value_,
                         boolean vertical)
    {
	Event.checkIsEventDispatchThread();
        // Texts and values are paired by index, so both arrays must have the same length.
        if (texts.length != values_.length)
        {
            throw new IllegalArgumentException("values & texts have different sizes");
        }
        buttonGroup = new ButtonGroup();
	panel = new JPanel();
	panel.setLayout(new BoxLayout(panel, vertical ? BoxLayout.Y_AXIS :
						        BoxLayout.X_AXIS));
	initialize(panel, label);
        // The copy keeps the index pairing fixed even if the caller later changes its array.
        values = values_.clone();
        value = value_;
        buttons = new JRadioButton[values.length];
        ActionListener listener = new ActionListener()
            {
                public void actionPerformed(ActionEvent event)
                {
                    T selected = getSelectedValue();
                    // Clicking the button that is already selected fires nothing.
                    if (!selected.equals(value))
                    {
                        value = selected;
                        fireValueChanged(false);
                    }
                }
            };
        for (int i = 0; i < values.length; i++)
        {
            JRadioButton button = new JRadioButton(texts[i]);
            buttons[i] = button;
            buttonGroup.add(button);
            // If no value equals the initial value, no button starts selected.
            if (value.equals(values[i]))
            {
                button.setSelected(true);
            }
            panel.add(button);
            if (!vertical)
            {
        	// A 10-pixel gap follows every button in a horizontal layout, including the last one.
        	panel.add(Box.createHorizontalStrut(10));
            }
            button.addActionListener(listener);
        }
    }


    private T getSelectedValue()
    {
        Event.checkIsEventDispatchThread();
        for (int i = 0; i < buttons.length; i++)
        {
            if (buttons[i].isSelected())
            {
                return values[i];
            }
        }
        return null;
    }


    @Override
    public T getValue()
    {
        return value;
    }


    @Override
    public void setValue(T newValue)
    {
	Event.checkIsEventDispatchThread();
        for (int i = 0; i < values.length; i++)
        {
            if (values[i].equals(newValue))
            {
                // setSelected fires no ActionEvent, so the shared listener stays silent and no
                // change is reported.
                value = newValue;
	        buttons[i].setSelected(true);
	        return;
            }
        }
        // An unknown value leaves both the field and the selection unchanged.
        throw new IllegalArgumentException("Unrecognized value: " + newValue);
    }


    @Override
    public void setEnabled(boolean enabled)
    {
        Event.checkIsEventDispatchThread();
	super.setEnabled(enabled);
	for (JRadioButton button: buttons)
	{
	    button.setEnabled(enabled);
	}
    }


    @Override
    public void requestFocusInWindow()
    {
        Event.checkIsEventDispatchThread();
        buttons[0].requestFocusInWindow();
    }


    @Override
    public void setToolTipText(String toolTip)
    {
        Event.checkIsEventDispatchThread();
        super.setToolTipText(toolTip);
        // Once individual tips have been set, a cluster-wide tip only reaches the panel, and the
        // per-button tips are kept.
        if (!individualToolTips)
        {
            for (JRadioButton button: buttons)
            {
                button.setToolTipText(toolTip);
            }
        }
    }


    /**
     * Set tool tips individually.
     **/

    @Override
    public void setToolTipText(String[] toolTips)
    {
        Event.checkIsEventDispatchThread();
        // A shorter array sets tips on the first buttons only.
        for (int i = 0; i < toolTips.length; i++)
        {
            buttons[i].setToolTipText(toolTips[i]);
        }
        individualToolTips = true;
    }


    @Override
    public void setBackground(Color color)
    {
        // Identity test: only the normal colour is swapped for the panel colour; other colours,
        // such as the unapplied colour, pass through.
        if (color == Gui.COLOUR_BACKGROUND_NORMAL)
        {
            color = Gui.COLOUR_BACKGROUND_PANEL;
        }
	panel.setBackground(color);
	for (JRadioButton button: buttons)
	{
	    button.setBackground(color);
	}
    }
}
