package uk.co.norrotec.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.util.Objects;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

import uk.co.norrotec.event.ValueEventSource;
import uk.co.norrotec.event.ValueListener;

/**
 * Base of the controls: holds the label, the component and the value listeners. A subclass builds
 * its component and then calls {@link #initialize(JComponent, String)}.
 */
public abstract class WAbstractComponent<T> implements WComponent<T> {

    /** Value listeners; exists before a subclass's constructor runs. */
    protected final ValueEventSource listeners = new ValueEventSource();
    private JComponent component;
    private JLabel label;
    private boolean editable = true;

    /**
     * Set the component and create its label (none if label is null).
     */
    protected void initialize(JComponent component, String label) {
        this.component = component;
        if (label != null) {
            this.label = new JLabel(label + ":");
            this.label.setLabelFor(focusTarget());
        }
    }

    /** The part that takes focus: the view of a scroll pane, else the component. */
    private Component focusTarget() {
        if (component instanceof JScrollPane) {
            return ((JScrollPane) component).getViewport().getView();
        }
        return component;
    }

    protected void fireValueChanged(boolean changing) {
        listeners.fireValueChanged(this, changing);
    }

    @Override
    public void addValueListener(ValueListener listener) {
        listeners.addListener(listener);
    }

    @Override
    public JLabel getLabel() {
        return label;
    }

    @Override
    public JComponent getComponent() {
        return component;
    }

    @Override
    public void requestFocusInWindow() {
        focusTarget().requestFocusInWindow();
    }

    @Override
    public void setEnabled(boolean enabled) {
        component.setEnabled(enabled);
        if (label != null) {
            label.setEnabled(enabled);
        }
    }

    public boolean isEditable() {
        Component target = focusTarget();
        return target instanceof JTextComponent ? ((JTextComponent) target).isEditable() : editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    @Override
    public void setToolTipText(String toolTip) {
        component.setToolTipText(toolTip);
        if (label != null) {
            label.setToolTipText(toolTip);
        }
    }

    /**
     * Tool tips per item, for controls made of items; others have none.
     */
    public void setToolTipText(String[] toolTips) {
        throw new UnsupportedOperationException("No items to give tool tips to");
    }

    public void setBackground(Color colour) {
        component.setBackground(colour);
    }

    @Override
    public void setWidthChars(int chars) {
        if (component instanceof JTextField) {
            ((JTextField) component).setColumns(chars);
        } else {
            Dimension size = component.getPreferredSize();
            size.width = chars * component.getFontMetrics(component.getFont()).charWidth('m');
            component.setPreferredSize(size);
        }
    }

    @Override
    public void setMnemonic(int mnemonic) {
        if (label != null) {
            label.setDisplayedMnemonic(mnemonic);
        }
    }

    @Override
    public void setMirror(MirrorField mirror) {
    }

    /**
     * Compares the value with the given one and shows the unapplied colour if they differ.
     */
    @Override
    public boolean hasValueChanged(T value) {
        boolean changed = !Objects.equals(getValue(), value);
        setBackground(changed ? Gui.COLOUR_BACKGROUND_UNAPPLIED : Gui.COLOUR_BACKGROUND_NORMAL);
        return changed;
    }

    /** A control without free editing always holds a valid value. */
    @Override
    public boolean checkValue() {
        return true;
    }

    @Override
    public abstract T getValue();

    @Override
    public abstract void setValue(T value);
}
