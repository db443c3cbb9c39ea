package uk.co.norrotec.gui;

import uk.co.norrotec.event.ValueEvent;
import uk.co.norrotec.event.ValueListener;
import uk.co.norrotec.util.Numeric;
import uk.co.norrotec.util.ValueException;

/**
 * Field holding a {@link Numeric.Pattern} of a set type, written in decimal; empty text is the
 * empty pattern, which matches any value. It is edited as text in a {@link WTextField}; text that
 * is not a pattern of the type is refused with the reason on the status bar.
 */
public class WNumericPatternField extends WAbstractComponent<Numeric.Pattern> {

    private static final int RADIX = 10;
    private final WTextField text;
    private final String label;
    private Numeric.Type type;
    private Numeric.Pattern value;

    /**
     * The field starts as the empty int16 pattern until {@link #setType(Numeric.Type)} is called.
     * @param label the field's label, or null for none
     * @param allowEmpty false to refuse the empty pattern
     */
    public WNumericPatternField(StatusBar statusBar, final String label, final boolean allowEmpty) {
        this.label = label;
        type = Numeric.Type.int16;
        value = type.emptyPattern;
        text = new WTextField(statusBar, label);
        text.setVerifier(new NullVerifier(statusBar) {
            @Override
            public String verify(String s, boolean dynamic) {
                String name = label != null ? label : text.getMirrorLabel();
                if (!allowEmpty && s.trim().isEmpty()) {
                    return refuse("You must enter a value for " + name, dynamic);
                }
                try {
                    return accept(type.parsePattern(s, RADIX).toString(RADIX));
                } catch (ValueException e) {
                    return refuse(name + ": " + e.getMessage(), dynamic);
                }
            }
        });
        initialize(text.getComponent(), label);
        text.addValueListener(new ValueListener() {
            public void valueChanged(ValueEvent event) {
                if (!event.isChanging()) {
                    try {
                        value = type.parsePattern(text.getValue(), RADIX);
                    } catch (ValueException e) {
                        throw new IllegalStateException("Verified text refused", e);
                    }
                }
                fireValueChanged(event.isChanging());
            }
        });
    }

    /**
     * Set the type of the patterns; the pattern becomes empty.
     */
    public void setType(Numeric.Type type) {
        this.type = type;
        setValue(type.emptyPattern);
    }

    @Override
    public Numeric.Pattern getValue() {
        return value;
    }

    /**
     * Show a pattern. An empty pattern of another type is taken as this type's empty pattern.
     */
    @Override
    public void setValue(Numeric.Pattern value) {
        String s = value.toString(RADIX);
        this.value = s.isEmpty() ? type.emptyPattern : value;
        text.setValue(s);
    }

    @Override
    public boolean hasValueChanged(Numeric.Pattern value) {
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

    /**
     * Edit the pattern also in a mirror, where it is named mirrorLabel.
     */
    public void setMirror(MirrorField mirror, String mirrorLabel) {
        text.setMirror(mirror, mirrorLabel);
    }

    @Override
    public void setMirror(MirrorField mirror) {
        setMirror(mirror, label);
    }
}
