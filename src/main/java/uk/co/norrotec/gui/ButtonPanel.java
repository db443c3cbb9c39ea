package uk.co.norrotec.gui;

import java.awt.FlowLayout;
import java.awt.event.ActionListener;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * A row of buttons, centred.
 */
public class ButtonPanel extends JPanel {

    public ButtonPanel() {
        super(new FlowLayout(FlowLayout.CENTER, 10, 5));
    }

    /**
     * Add a button.
     * @param toolTip the button's tool tip, or null for none
     * @return the button
     */
    public JButton addButton(String text, String toolTip, ActionListener listener) {
        JButton button = new JButton(text);
        button.setToolTipText(toolTip);
        button.addActionListener(listener);
        add(button);
        return button;
    }

    /**
     * Add a button for an action, which gives its text, tool tip and mnemonic.
     * @return the button
     */
    public JButton addButton(Action action) {
        JButton button = new JButton(action);
        add(button);
        return button;
    }
}
