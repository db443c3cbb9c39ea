/*
 * A multi-line text field inside a scroll pane whose edit tracking, verification and change events
 * are delegated to a TextEditor that shares this component's listeners. Every value event, and
 * every setValue, recomputes the text area's tool tip from the stored tip, the current text and
 * the width.
 */
package uk.co.norrotec.gui;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;

import uk.co.norrotec.event.Event;
import uk.co.norrotec.event.ValueEvent;
import uk.co.norrotec.event.ValueListener;

/**
 * A text area field.
 **/

public class WTextArea extends WAbstractComponent<String> implements Verifiable
{
    private final JTextArea textArea;
    private final JScrollPane scrollPane;
    private final TextEditor editor;
    private boolean hasFocus;
    private String toolTip = null;

    public WTextArea(StatusBar status, String label)
    {
        this(status, label, true);
    }

    public WTextArea(StatusBar status, String label, boolean canBeEmpty)
    {
	Event.checkIsEventDispatchThread();
	textArea = new JTextArea();
        scrollPane = new JScrollPane(textArea, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                                            ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
	// Passing the inherited listeners means the editor's change events reach the listener added
	// below.
	editor = new TextEditor(textArea, "", listeners);
	// When blank text is not allowed, the verifier also gets the label.
	editor.setVerifier(canBeEmpty ? new NullVerifier(status) : new NonEmptyVerifier(label, status));
	hasFocus = false;

	initialize(scrollPane, label);

	textArea.addFocusListener(new FocusListener()
	    {
		public void focusGained(FocusEvent event)
		{
		    // A temporary focus loss leaves hasFocus set, so regaining focus afterwards keeps the
		    // user's selection instead of selecting everything again.
		    if (hasFocus)
		    {
			return;
		    }
		    textArea.selectAll();
		    hasFocus = true;
		}

		public void focusLost(FocusEvent event)
		{
		    if (event.isTemporary())
		    {
			return;
		    }
		    hasFocus = false;
		    // Returns the view to the start of the text after the user leaves.
		    textArea.setCaretPosition(0);
		}
	    });

	addValueListener(new ValueListener()
	    {
		public void valueChanged(ValueEvent event)
		{
		    setToolTipText();
		}
	    });
    }


    @Override
    public boolean checkValue()
    {
	if (!editor.checkValue())
	{
	    // Focus comes back to the rejected text so the user can correct it.
	    requestFocusInWindow();
	    return false;
	}
	return true;
    }


    @Override
    public void setVerifier(Verifier verifier)
    {
	editor.setVerifier(verifier);
    }


    @Override
    public String getValue()
    {
	return editor.getValue();
    }


    @Override
    public void setValue(String newValue)
    {
	editor.setValue(newValue);
	// The editor's setValue fires no event, so the tool tip is refreshed here directly.
	setToolTipText();
    }


    @Override
    public boolean hasValueChanged(String value)
    {
	return editor.hasValueChanged(value);
    }


    @Override
    public void setEditable(boolean editable)
    {
	Event.checkIsEventDispatchThread();
	textArea.setEditable(editable);
	// A read-only area also drops out of focus traversal.
	textArea.setFocusable(editable);
    }
    

    public void setRows(int rows)
    {
	textArea.setRows(rows);
    }
    
    private void setToolTipText()
    {
        textArea.setToolTipText(Gui.selectToolTipText(toolTip, textArea.getText(),
                                                      textArea.getSize().width));
    }


    @Override
    public void setToolTipText(String text)
    {
        Event.checkIsEventDispatchThread();
        // Kept so that later text changes can recompute the tip from it.
        toolTip = text;
        super.setToolTipText(text);
        setToolTipText();
    }

    @Override
    public void setEnabled(boolean state)
    {
        super.setEnabled(state);
        // The inner area is enabled only when the component is both enabled and editable.
        textArea.setEnabled(state && isEditable());
    }
}
