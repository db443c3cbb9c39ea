package uk.co.norrotec.gui;

import uk.co.norrotec.event.ValueEvent;
import uk.co.norrotec.event.ValueListener;
import uk.co.norrotec.util.Numeric;
import uk.co.norrotec.util.ValueException;

/**
 * Field holding a {@link Numeric.Value} of a set type, written in decimal; empty text is the
 * undefined value. It is edited as text in a {@link WTextField}; text that is not a value of the
 * type is refused with the reason on the status bar.
 */
public class WNumericField extends WAbstractComponent<Numeric.Value> {

    private static final int RADIX = 10;
    private final WTextField text;
    private final String label;
    private Numeric.Type type;
    private Numeric.Value value;

    /**
     * The field starts as an undefined int16 until {@link #setType(Numeric.Type)} is called.
     */
    public WNumericField(StatusBar statusBar, final String label) {
        this.label = label;
        type = Numeric.Type.int16;
        value = type.undef;
        text = new WTextField(statusBar, label);
        text.setVerifier(new NullVerifier(statusBar) {
            @Override
            public String verify(String s, boolean dynamic) {
                try {
                    return accept(type.parseValue(s, RADIX).toString(RADIX));
                } catch (ValueException e) {
                    return refuse(label + ": " + e.getMessage(), dynamic);
                }
            }
        });
        initialize(text.getComponent(), label);
        text.addValueListener(new ValueListener() {
            public void valueChanged(ValueEvent event) {
                if (!event.isChanging()) {
                    try {
                        value = type.parseValue(text.getValue(), RADIX);
                    } catch (ValueException e) {
                        throw new IllegalStateException("Verified text refused", e);
                    }
                }
                fireValueChanged(event.isChanging());
            }
        });
    }

    /**
     * Set the type of the values; the value becomes undefined.
     */
    public void setType(Numeric.Type type) {
        this.type = type;
        setValue(type.undef);
    }

    @Override
    public Numeric.Value getValue() {
        return value;
    }

    /**
     * Show a value. An undefined value of another type is taken as this type's undefined value.
     */
    @Override
    public void setValue(Numeric.Value value) {
        this.value = value.isUndefined() ? type.undef : value;
        text.setValue(value.toString(RADIX));
    }

    @Override
    public boolean hasValueChanged(Numeric.Value value) {
        return text.hasValueChanged(value.toString(RADIX));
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
