package uk.co.norrotec.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.Collection;

import javax.swing.InputVerifier;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.PopupMenuListener;

import uk.co.norrotec.event.Event;

/**
 * Editable selector component. This looks like a <code>JComboBox</code> but
 * allows the user to enter arbitrary text rather than just selecting from a
 * list of predetermined values.
 **/

public class WEditableComboBox extends WAbstractComponent<String> implements Verifiable
{
    private final JComboBox comboBox;

    /**
     * Editable field of the combo box.
     **/

    private final JTextField field;
    private boolean isChanging;
    private boolean hasFocus;

    /**
     * Suppresses verification and change tracking while the combo box is
     * being modified programmatically.
     **/

    private boolean modifying;
    private Verifier verifier;
    private String value;

    /**
     * Create an editable combo box.
     **/

    public WEditableComboBox(StatusBar status, String name)
    {
	Event.checkIsEventDispatchThread();
	comboBox = new JComboBox();
	comboBox.setEditable(true);
	// This relies on the combo box's editor component being a JTextField; any other editor throws
	// ClassCastException.
	field = (JTextField) comboBox.getEditor().getEditorComponent();
	value = "";
	isChanging = false;
	hasFocus = false;
	modifying = false;
	verifier = new NullVerifier(status);

	initialize(comboBox, name);

	field.setInputVerifier(new InputVerifier()
	    {
		// Leaving the field commits the edit; a rejected value keeps focus in the field. During
		// programmatic changes the check is bypassed.
		public boolean verify(JComponent c)
		{
		    if (modifying)
		    {
			return true;
		    }
		    return checkValue();
		}
	    });

	field.getDocument().addDocumentListener(new DocumentListener()
	    {
		public void insertUpdate(DocumentEvent ev) { documentUpdate(); }
		public void removeUpdate(DocumentEvent ev) { documentUpdate(); }
		public void changedUpdate(DocumentEvent ev) {}
	    });

	// setSelectedItem fires action events, so programmatic changes are excluded here. User
	// selections and Enter commit through checkValue.
	comboBox.addActionListener(new ActionListener()
	    {
		public void actionPerformed(ActionEvent ev)
		{
		    if (!modifying)
		    {
			checkValue();
		    }
		}
	    });

	field.addFocusListener(new FocusListener()
	    {
		public void focusGained(FocusEvent ev)
		{
		    // focusGained does not test for temporary events. After a temporary loss hasFocus
		    // stays true, so regaining focus does not select all again.
		    if (hasFocus)
		    {
			return;
		    }
		    field.selectAll();
		    hasFocus = true;
		}

		public void focusLost(FocusEvent ev)
		{
		    if (ev.isTemporary())
		    {
			return;
		    }
		    hasFocus = false;
		}
	    });
    }

    private void documentUpdate()
    {
	if (modifying)
	{
	    return;
	}
	// The text is trimmed, so for example " abc " counts as unchanged when value is "abc".
	String text = field.getText().trim();
	boolean oldIsChanging = isChanging;
	isChanging = !text.equals(value);
	// Listeners are notified only when the changing state flips, not on every keystroke.
	if (isChanging != oldIsChanging && listeners != null)
	{
	    listeners.fireValueChanged(this, isChanging);
	}

	/* Even if is not currently changing, we may need to clear the
	 * error status left by a previous failure. Some verifiers
	 * use the dynamic flag to control their actions.
	 */
	if (verifier != null)
	{
	    verifier.verify(text, true);
	}
    }

    /**
     * Set the alignment of the combo box.
     * @param alignment Alignment as specified in
     * <code>javax.swing.SwingConstants</code>.
     **/

    public void setAlignment(int alignment)
    {
	Event.checkIsEventDispatchThread();
	ListCellRenderer renderer = comboBox.getRenderer();
	if (renderer instanceof JLabel)
	{
	    ((JLabel) renderer).setHorizontalAlignment(alignment);
	}
    }

    /**
     * Ensure that the value of the field is valid. This method is called
     * when the control is about to lose focus.
     * @return <code>true</code> if the value is OK; <code>false</code>
     * otherwise.
     **/

    public boolean checkValue()
    {
	Event.checkIsEventDispatchThread();
	if (!isChanging)
	{
	    return true;
	}

	String text = field.getText().trim();
	if (verifier != null)
	{
	    text = verifier.verify(text, false);
	    if (text == null)
	    {
		return false;
	    }
	}
	isChanging = false;
	value = text;
	// modifying guards setText, so its removal and insert are not taken as an edit.
	modifying = true;
	field.setText(value);
	modifying = false;
	if (listeners != null)
	{
	    listeners.fireValueChanged(this, false);
	}
	return true;
    }

    /**
     * Set the verifier for this variable.
     **/

    public void setVerifier(Verifier verifier)
    {
	this.verifier = verifier;
    }

    /**
     * Return the value of the component.
     **/

    public String getValue()
    {
	return value;
    }

    /**
     * Set the value of the combo box.
     **/

    public void setValue(String value)
    {
	Event.checkIsEventDispatchThread();
	// Setting the current value is skipped only when no edit is pending. Otherwise the pending
	// edit is discarded.
	if (!isChanging && value.equals(this.value))
	{
	    return;
	}

	// modifying brackets both setText and setSelectedItem, so neither is treated as a user edit or
	// triggers a commit.
	modifying = true;
	this.value = value;
	field.setText(this.value);
	comboBox.setSelectedItem(this.value);
	isChanging = false;
	modifying = false;
    }

    /**
     * Check whether the value has been changed. <code>true</code> is returned
     * if the field is being edited or the value given as a parameter differs
     * from the displayed text. The field background is set to the unapplied
     * colour if changed, and to the normal colour otherwise.
     **/

    public boolean hasValueChanged(String compareText)
    {
	boolean changed = false;

	if (isChanging)
	{
	    changed = true;
	}
	// Both a pending edit and a mismatch with the trimmed text count as changed.
	if (!compareText.equals(field.getText().trim()))
	{
	    changed = true;
	}
	field.setBackground(changed ?
			    Gui.COLOUR_BACKGROUND_UNAPPLIED :
			    Gui.COLOUR_BACKGROUND_NORMAL);
	return changed;
    }

    /**
     * Set the collection of strings shown in the selector.
     **/

    public void setItems(Collection<String> items)
    {
	Event.checkIsEventDispatchThread();

	/* Temporarily set the 'modifying' flag so that changing the
	 * items isn't treated as an edit by the user.
	 */

	modifying = true;
	comboBox.removeAllItems();
	for (String item: items)
	{
	    comboBox.addItem(item);
	}
	// removeAllItems disturbs the selection, so the stored value is reselected. Because the box is
	// editable, the value need not be one of the items.
	comboBox.setSelectedItem(value);
	isChanging = false;
	modifying = false;
    }

    /**
     * Set the list of strings shown in the selector.
     **/

    public void setItems(String[] items)
    {
	Event.checkIsEventDispatchThread();

	/* Temporarily set the 'modifying' flag so that changing the
	 * items isn't treated as an edit by the user.
	 */

	modifying = true;
	// Same sequence as the Collection overload.
	comboBox.removeAllItems();
	for (String item: items)
	{
	    comboBox.addItem(item);
	}
	comboBox.setSelectedItem(value);
	isChanging = false;
	modifying = false;
    }

    /**
     * Add a popup menu listener.
     **/

    public void addPopupMenuListener(PopupMenuListener listener)
    {
        comboBox.addPopupMenuListener(listener);
    }

    /**
     * Remove a popup menu listener.
     **/

    public void removePopupMenuListener(PopupMenuListener listener)
    {
        comboBox.removePopupMenuListener(listener);
    }
}
