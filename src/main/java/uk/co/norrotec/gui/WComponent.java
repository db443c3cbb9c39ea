package uk.co.norrotec.gui;

import javax.swing.JComponent;
import javax.swing.JLabel;

import uk.co.norrotec.event.ValueListener;

/**
 * A control holding a value of type T: a Swing component and an optional label, laid out by the
 * caller (for example by {@link GridBagPanel#addComponent(WComponent)}). It is not a Swing
 * component itself.
 */
public interface WComponent<T> {

    /** @return the label, or null if the control has none */
    JLabel getLabel();

    /** @return the component to lay out */
    JComponent getComponent();

    /** @return the current (committed) value */
    T getValue();

    /** Show a value; no value event is fired. */
    void setValue(T value);

    /**
     * Mark the control as unapplied if what it shows differs from the given value.
     * @return true if it differs
     */
    boolean hasValueChanged(T value);

    /**
     * Commit any pending edit.
     * @return false if the edit is refused (focus stays in the control)
     */
    boolean checkValue();

    /** Listeners are told of edits (changing) and commits (not changing). */
    void addValueListener(ValueListener listener);

    void setEnabled(boolean enabled);

    void setToolTipText(String toolTip);

    /** Make the component wide enough for this many characters. */
    void setWidthChars(int chars);

    /** Set the mnemonic of the label (a KeyEvent.VK_ code or an upper case letter). */
    void setMnemonic(int mnemonic);

    /** Edit the value also in this mirror while the control has focus (ignored by controls without text). */
    void setMirror(MirrorField mirror);

    void requestFocusInWindow();
}
