package uk.co.norrotec.gui;

import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

import uk.co.norrotec.event.Event;
import uk.co.norrotec.event.ValueEventSource;

/**
 * The <code>TextEditor</code> class provides the main logic for editors
 * based upon a <code>JTextComponent</code>. These editors keep track of the
 * changing value in the text component. They have a value of type
 * <code>String</code> and can report whether the text in the component
 * differs from the current value. Listeners are notified through the
 * <code>ValueEventSource</code> passed to the constructor.
 * <p>
 * A <code>TextEditor</code> is associated with a text component in the
 * constructor:
 * <pre>
 *    TextEditor editor = new TextEditor(aTextComponent, initialString, sourceList);
 * </pre>
 * The associated text component is made to display the initial value
 * (<code>initialString</code>).
 * On any change to the displayed text, the internal isChanging flag is set
 * according to whether the text differs from the current value.
 * <p>
 * The current value is obtained via the <code>getValue</code> method and can
 * be set via the <code>setValue</code> method. Both these methods work at the
 * string level. Edited text is only accepted as the new value if the
 * verifier (if any) accepts it.
 **/

public class TextEditor
{
    private JTextComponent field;	// The text field (or sub-class)
    private String value;		// Value at the string level
    private Verifier verifier;		// Validates the text (can be null)
    private boolean isChanging;		// True if the user has changed the
    					// displayed value and it has not yet
    					// been accepted
    private boolean settingValue;	// True while in setValue()
    private ValueEventSource listeners;	// Source of listener events (can be null)
    private boolean hasFocus;		// To debounce focus events
    private MirrorField mirror;		// Display while the field has focus
    private MirroredField mirrored;	// Which part of the mirror to display

    /**
     * Construct a <code>TextEditor</code> editor.
     **/

    public TextEditor(JTextComponent theField, String initialValue,
		      ValueEventSource source)
    {

	Event.checkIsEventDispatchThread();
	field = theField;
	value = initialValue;
	listeners = source;
	field.setText(value);
	field.setCaretPosition(0);
	verifier = null;
	isChanging = false;
	settingValue = false;
	hasFocus = false;
	mirror = null;
	mirrored = null;

	// shouldYieldFocus commits the edit through checkValue, so focus stays in the field while the
	// verifier rejects the text. verify only tests the text and never changes the value.
	field.setInputVerifier(new InputVerifier()
	    {
		public boolean shouldYieldFocus(JComponent c)
		{
		    return checkValue();
		}
		public boolean verify(JComponent c)
		{
		    if (verifier == null)
		    {
			return true;
		    }
		    String text = field.getText();

		    // The dynamic flag is false here; a null result means the text is rejected.
		    return verifier.verify(text, false) != null;
		}
	    });

	field.getDocument().addDocumentListener(new DocumentListener()
	    {
		public void insertUpdate(DocumentEvent ev) { documentUpdate(); }
		public void removeUpdate(DocumentEvent ev) { documentUpdate(); }
		public void changedUpdate(DocumentEvent ev) {}
	    });

	field.addFocusListener(new FocusListener()
	    {
		public void focusGained(FocusEvent ev)
		{
		    // Temporary focus changes are ignored, so hasFocus tracks only permanent focus, which
		    // is what copyToMirror and displayValue rely on.
		    if (ev.isTemporary())
		    {
			/* Don't respond to focus events that are
			 * part of some other operation
			 */

			return;
		    }
		    // Repeated gains without a loss in between leave the state unchanged.
		    if (hasFocus)
		    {
			return;
		    }
		    hasFocus = true;
		}

		public void focusLost(FocusEvent ev)
		{
		    if (ev.isTemporary())
		    {
			return;
		    }
		    if (!hasFocus)
		    {
			return;
		    }
		    hasFocus = false;
		}
	    });

	/*
	 * Escape cancels the current edit.
	 */
	
	Gui.addShortCut(field, "cancel", KeyEvent.VK_ESCAPE, 0,
			new AbstractAction()
	{
	    public void actionPerformed(ActionEvent ev) { cancelEdit(); }
	}
	);
    }

    /**
     * Set the mirror that displays this editor's text while it is being
     * edited. If mirror == null, no mirror is used.
     * @param newMirror - the MirrorField this editor is a part of
     * @param newMirrored - how this editor is represented in the MirrorField
     **/

    public void setMirror(MirrorField newMirror, MirroredField newMirrored)
    {
	mirror = newMirror;
	mirrored = newMirrored;
    }

    /**
     * Return true if there is a mirror and it mirrors this editor.
     **/

    private boolean isMirrored()
    {
	return mirror != null && mirror.isMirrored(mirrored);
    }

    /**
     * Tell the mirror of the change while the field has focus.
     **/

    private void copyToMirror()
    {
	if (hasFocus && isMirrored())
	{
	    mirror.displayValue(field.getText());
	}
    }

    /**
     * The text in the associated text component has changed, but may not
     * have been accepted as the value yet.
     **/

    private void documentUpdate()
    {
	// setValue sets this flag so that its own setText does not count as an edit, fire listeners or
	// run the verifier.
	if (settingValue)
	{
	    return;
	}
	copyToMirror();
	String text = field.getText();
	boolean oldIsChanging = isChanging;
	// The whole text is compared with the stored value, so typing back to the original text ends
	// the edit.
	isChanging = !text.equals(value);
	// Listeners are notified on every edit while changing, and once more with false when the text
	// returns to the value.
	if ((isChanging || oldIsChanging) && listeners != null)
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
     * Set the value of this editor to the current (verified) text of the
     * associated text component. Return false if the verifier rejects the
     * text; true otherwise.
     **/

    public boolean checkValue()
    {
	Event.checkIsEventDispatchThread();
	// With no pending edit the text is accepted without consulting the verifier.
	if (!isChanging)
	{
	    return true;
	}

	String text = field.getText();
	if (verifier != null)
	{
	    // The verifier may return a normalised string, which replaces the typed text. A null
	    // result leaves value and isChanging untouched, so the edit stays pending.
	    text = verifier.verify(text, false);
	    if (text == null)
	    {
		return false;
	    }
	}
	// settingValue guards setText, so its removal and insert are not taken as an edit.
	isChanging = false;
	value = text;
	settingValue = true;
	field.setText(value);
	settingValue = false;
	copyToMirror();
	field.setCaretPosition(0);
	if (listeners != null)
	{
	    listeners.fireValueChanged(this, false);
	}
	return true;
    }

    /**
     * Set the verifier for this editor.
     **/

    public void setVerifier(Verifier verifier)
    {
	this.verifier = verifier;
    }

    /**
     * Return the current value of the editor. Note that this value
     * may not be up-to-date if the associated text component has been
     * changed but <code>checkValue</code> hasn't been called.
     **/

    public String getValue()
    {
	return value;
    }

    /**
     * Set the value of the editor (ie. the displayed value). The
     * displayed value matches value when this method returns.
     **/

    public void setValue(String value)
    {
	Event.checkIsEventDispatchThread();
	// value is stored before setText, and settingValue brackets the update, so document events are
	// swallowed. No value-changed event is fired from here.
	this.value = value;
	settingValue = true;
	field.setText(value);
	field.setCaretPosition(0);
	copyToMirror();
	settingValue = false;
	// Cleared explicitly because documentUpdate was skipped while settingValue was true.
	isChanging = false;
    }

    /**
     * Cancel the current edit and display the current value.
     **/

    public void cancelEdit()
    {
	/* If the text has been edited, restore the current value */
	if (!isChanging)
	{
	    return;
	}
	// Redisplaying the stored value discards the edited text; listeners learn the edit has ended.
	setValue(value);
	if (listeners != null)
	{
	    listeners.fireValueChanged(this, false);
	}
    }

    /**
     * If the displayed text matches the string provided, return false and
     * display the field with the normal colour. Otherwise set the unapplied
     * colour and return true.
     **/

    public boolean hasValueChanged(String compareText)
    {
	boolean changed = !field.getText().equals(compareText);

	// The background colour marks text that differs from compareText.
	field.setBackground(changed ?
			    Gui.COLOUR_BACKGROUND_UNAPPLIED :
			    Gui.COLOUR_BACKGROUND_NORMAL);
	return changed;
    }

    /**
     * Display the given string without treating it as a change.
     * Must not be called while the field has focus.
     **/

    public void displayValue(String text)
    {
	// While the field has focus, setting text here would overwrite the user's edit.
	if (hasFocus)
	{
	    throw new IllegalStateException("displayValue called when hasFocus");
	}
	field.setText(text);
	field.setCaretPosition(0);
    }
}
