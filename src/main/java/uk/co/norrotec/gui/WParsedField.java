package uk.co.norrotec.gui;

import uk.co.norrotec.event.ValueEvent;
import uk.co.norrotec.event.ValueListener;
import uk.co.norrotec.util.ValueException;

/**
 * Base of the fields whose value is edited as text in a {@link WTextField}: text that does not
 * parse as a value is refused with the reason on the status bar, accepted text is written again
 * in its normal form, and the value events of the text field are passed on. A subclass says how
 * text becomes a value and back.
 */
abstract class WParsedField<T> extends WAbstractComponent<T> {

    final WTextField text;
    final String label;
    private T value;

    /**
     * A subclass sets its value with {@link #setValue(Object)} once it is built.
     * @param label the field's label, or null for none
     */
    WParsedField(StatusBar statusBar, String label) {
        this.label = label;
        text = new WTextField(statusBar, label);
        text.setVerifier(new NullVerifier(statusBar) {
            @Override
            public String verify(String s, boolean dynamic) {
                try {
                    return accept(normalise(s));
                } catch (ValueException e) {
                    return refuse(e.getMessage(), dynamic);
                }
            }
        });
        initialize(text.getComponent(), label);
        text.addValueListener(new ValueListener() {
            public void valueChanged(ValueEvent event) {
                if (!event.isChanging()) {
                    value = valueOf(text.getValue());
                }
                fireValueChanged(event.isChanging());
            }
        });
    }

    /**
     * @return the value the text stands for
     * @throws ValueException if the text is refused; its message is the reason shown
     */
    abstract T parse(String s) throws ValueException;

    /** @return the text of a value, which parse reads back */
    abstract String format(T value);

    /**
     * @return the text in its normal form
     * @throws ValueException if the text is refused; its message is the reason shown
     */
    String normalise(String s) throws ValueException {
        return format(parse(s));
    }

    /** @return the value of a committed text, which the verifier has accepted */
    T valueOf(String s) {
        try {
            return parse(s);
        } catch (ValueException e) {
            throw new IllegalStateException("Verified text refused", e);
        }
    }

    @Override
    public T getValue() {
        return value;
    }

    /**
     * Show a value. A value written as empty text (an undefined value or an empty pattern, of any
     * type) is held as the value this field reads from empty text.
     */
    @Override
    public void setValue(T value) {
        String s = format(value);
        this.value = s.isEmpty() ? valueOf(s) : value;
        text.setValue(s);
    }

    @Override
    public boolean hasValueChanged(T value) {
        return text.hasValueChanged(format(value));
    }

    @Override
    public boolean checkValue() {
        return text.checkValue();
    }

    @Override
    public void setToolTipText(String toolTip) {
        super.setToolTipText(toolTip);
        text.setToolTipText(toolTip);
    }

    @Override
    public void setEditable(boolean editable) {
        text.setEditable(editable);
    }

    @Override
    public void setMirror(MirrorField mirror) {
        text.setMirror(mirror, label);
    }
}
