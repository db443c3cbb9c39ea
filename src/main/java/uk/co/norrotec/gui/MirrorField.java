package uk.co.norrotec.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import uk.co.norrotec.event.Event;

/**
 * A wide field that shows, with its name, the value of whichever mirrored field has focus, and
 * lets the user edit it there (F2 in the field moves focus here). Enter stores the edit in the
 * field and gives focus back to it; Escape cancels the edit; leaving the mirror stores the edit.
 */
public class MirrorField extends JPanel {

    private final JLabel label;
    private final JTextField field;
    private MirroredField mirrored;
    private boolean editing;  // The user has changed the text
    private boolean setting;  // Text is being set by displayValue

    public MirrorField() {
        super(new BorderLayout(5, 0));
        Event.checkIsEventDispatchThread();
        label = new JLabel();
        field = new JTextField();
        add(label, BorderLayout.WEST);
        add(field, BorderLayout.CENTER);
        setMirrored(null);

        field.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent ev) { edited(); }
            public void removeUpdate(DocumentEvent ev) { edited(); }
            public void changedUpdate(DocumentEvent ev) {}
        });
        field.addActionListener(ev -> {
            if (mirrored != null && commit()) {
                mirrored.restoreFocus();
            }
        });
        Gui.addShortCut(field, "cancel", KeyEvent.VK_ESCAPE, 0, new AbstractAction() {
            public void actionPerformed(ActionEvent ev) {
                if (mirrored != null) {
                    displayValue(mirrored.resetValue());
                    mirrored.restoreFocus();
                }
            }
        });
        // A refused edit keeps focus here.
        field.setInputVerifier(new InputVerifier() {
            public boolean verify(JComponent c) { return true; }
            public boolean shouldYieldFocus(JComponent c) { return commit(); }
        });
        // The field that gets focus next attaches itself again if it is mirrored.
        field.addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent ev) {
                if (!ev.isTemporary()) {
                    setMirrored(null);
                }
            }
        });
    }

    private void edited() {
        if (!setting) {
            editing = true;
        }
    }

    /**
     * Store an edit in the mirrored field, if it is accepted.
     * @return false if the mirrored field's verifier refuses the text
     */
    private boolean commit() {
        if (!editing || mirrored == null) {
            return true;
        }
        String text = field.getText();
        Verifier verifier = mirrored.getVerifier();
        if (verifier != null) {
            text = verifier.verify(text, false);
            if (text == null) {
                return false;
            }
        }
        displayValue(text);
        mirrored.saveValue(text);
        return true;
    }

    /**
     * Show a field, or nothing (null). Only a shown field can be edited here.
     */
    public void setMirrored(MirroredField f) {
        mirrored = f;
        label.setText(f == null ? "" : f.getMirrorLabel() + ":");
        field.setEditable(f != null);
        field.setFocusable(f != null);
        if (f == null) {
            displayValue("");
        }
    }

    public boolean isMirrored(MirroredField f) {
        return f != null && f == mirrored;
    }

    /**
     * Show a text, which is not an edit.
     */
    public void displayValue(String text) {
        setting = true;
        field.setText(text);
        field.setCaretPosition(0);
        setting = false;
        editing = false;
    }

    /**
     * @return true if c is the mirror's own field, where focus goes to edit
     */
    public boolean isFocusTarget(Component c) {
        return c == field || c == this;
    }

    @Override
    public void requestFocus() {
        field.requestFocus();
    }
}
