package uk.co.norrotec.gui;

import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

import uk.co.norrotec.event.Event;
import uk.co.norrotec.event.ValueEvent;
import uk.co.norrotec.event.ValueListener;

/** Text field which represents a string value. If an empty field is not
 * allowed, the verifier is used to enforce that. Supports mirrored editing,
 * where the field is linked to a {@link MirrorField} that displays its value
 * while it has focus. */
public class WTextField extends WAbstractComponent<String>
    implements Verifiable, MirroredField {

    private final JTextField field;
    private final TextEditor editor;
    private boolean hasFocus;
    private String toolTip = null;
    private Verifier verifier;
    private MirrorField mirror;
    private String mirrorLabel;
    private final String label;


    public WTextField(StatusBar statusBar, String label) {
        this(statusBar, label, true);
    }


    public WTextField(StatusBar statusBar, String label, boolean allowEmpty) {
        Event.checkIsEventDispatchThread();
        this.label = label;
        field = new JTextField();
        editor = new TextEditor(field, "", listeners);
        // Empty text is rejected only when allowEmpty is false; otherwise any text passes.
        verifier = allowEmpty ?
                   new NullVerifier(statusBar) :
                   new NonEmptyVerifier(label, statusBar);
        editor.setVerifier(verifier);
        hasFocus = false;
        mirror = null;
        mirrorLabel = "";
        initialize(field, label);
        // F2 moves focus to the mirror, but only while the mirror is showing this field; otherwise
        // the key does nothing.
        field.getInputMap(JComponent.WHEN_FOCUSED)
            .put(KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0), "mirror");
        field.getActionMap().put("mirror", new AbstractAction() {
            public void actionPerformed(ActionEvent event) {
                if (mirror != null &&
                    mirror.isMirrored(WTextField.this)) {
                    mirror.requestFocus();
                }
            }
        });

        field.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                // Enter moves focus on only when the value passes the verifier; a failed check
                // keeps focus here instead.
                if (checkValue()) {
                    KeyboardFocusManager.getCurrentKeyboardFocusManager()
                        .focusNextComponent();
                }
            }
        });

        /* When focus is gained, select the text and attach this field to the
         * mirror. When focus is lost, reset the caret and detach from the
         * mirror unless focus is moving to the mirror itself. */
        field.addFocusListener(new FocusListener() {
            public void focusGained(FocusEvent event) {
                // Temporary focus changes are ignored. The hasFocus flag stops a repeated gain
                // from selecting the text again or re-attaching the mirror.
                if (event.isTemporary() || hasFocus) return;
                hasFocus = true;
                field.selectAll();
                if (mirror != null) {
                    mirror.setMirrored(WTextField.this);
                    // Display current value of field in the mirror
                    mirror.displayValue(field.getText());
                }
            }


            public void focusLost(FocusEvent event) {
                // A temporary loss leaves the selection and the mirror link alone. A loss with no
                // recorded gain is ignored.
                if (event.isTemporary() || !hasFocus) return;
                hasFocus = false;
                // The caret goes back to 0 so that the start of a long value is what shows once
                // the field is left.
                field.setCaretPosition(0);
                // Detach only if the mirror still shows this field and focus is not moving into
                // the mirror. Moving into the mirror, for example with F2, must keep the link.
                if (mirror != null &&
                    mirror.isMirrored(WTextField.this) &&
                    !mirror.isFocusTarget(event.getOppositeComponent())) {
                    mirror.setMirrored(null);
                }
            }
        });

        // The tool tip depends on the current text and field width, so it is recomputed on every
        // value change.
        addValueListener(new ValueListener() {
            public void valueChanged(ValueEvent event) {
                setToolTipText();
            }
        });
    }


    public void setAlignment(int alignment) {
        Event.checkIsEventDispatchThread();
        field.setHorizontalAlignment(alignment);
    }


    public boolean checkValue() {
        if (!editor.checkValue()) {
            // Focus is pulled back to the field on a failed check so the value can be corrected.
            requestFocusInWindow();
            return false;
        }
        return true;
    }


    public void setVerifier(Verifier verifier) {
        this.verifier = verifier;
        editor.setVerifier(verifier);
    }


    /** @return text contained in this field */
    public String getValue() {
        return editor.getValue();
    }


    /** Sets the text contained in this field */
    public void setValue(String value) {
        editor.setValue(value);
        setToolTipText();
    }


    /** @return true if the text contained in this field doesn't equal
     *  the given value */
    public boolean hasValueChanged(String value) {
        return editor.hasValueChanged(value);
    }


    public void setEditable(boolean enable) {
        Event.checkIsEventDispatchThread();
        field.setEditable(enable);
        // A read-only field also leaves the focus cycle, so Tab and Enter skip it and its mirror
        // can't be reached from it.
        field.setFocusable(enable);
    }


    private void setToolTipText() {
        field.setToolTipText(Gui.selectToolTipText(toolTip, field.getText(),
                                                   field.getSize().width));
    }


    public void setToolTipText(String text) {
        Event.checkIsEventDispatchThread();
        // The text given here is kept so that setToolTipText() can choose between it and the
        // field's contents.
        toolTip = text;
        super.setToolTipText(text);
        setToolTipText();
    }


    /** Sets the mirror, specifying a label for it */
    public void setMirror(MirrorField mirror, String mirrorLabel) {
        this.mirror = mirror;
        this.mirrorLabel = mirrorLabel;
        editor.setMirror(mirror, this);
    }


    /** Sets the mirror, using the component's label */
    public void setMirror(MirrorField mirror) {
        setMirror(mirror, label);
    }


    public Verifier getVerifier() {
        return verifier;
    }


    public void restoreFocus() {
        field.requestFocusInWindow();
    }


    public void saveValue(String value) {
        // Unlike setValue, this also notifies the value listeners, passing false as the flag.
        setValue(value);
        if (listeners != null) {
            listeners.fireValueChanged(this, false);
        }
    }


    public String resetValue() {
        // Re-applies the editor's current value, which also refreshes the tool tip, and returns
        // it.
        String value = editor.getValue();
        setValue(value);
        return value;
    }


    public String getMirrorLabel() {
        return mirrorLabel;
    }
}
