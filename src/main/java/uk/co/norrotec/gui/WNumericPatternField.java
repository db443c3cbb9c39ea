package uk.co.norrotec.gui;

import uk.co.norrotec.util.Numeric;
import uk.co.norrotec.util.ValueException;

/**
 * Field holding a {@link Numeric.Pattern} of a set type, written in decimal; empty text is the
 * empty pattern, which matches any value. It is edited as text in a {@link WTextField}; text that
 * is not a pattern of the type is refused with the reason on the status bar.
 */
public class WNumericPatternField extends WParsedField<Numeric.Pattern> {

    private static final int RADIX = 10;
    private final boolean allowEmpty;
    private Numeric.Type type;

    /**
     * The field starts as the empty int16 pattern until {@link #setType(Numeric.Type)} is called.
     * @param label the field's label, or null for none
     * @param allowEmpty false to refuse the empty pattern
     */
    public WNumericPatternField(StatusBar statusBar, String label, boolean allowEmpty) {
        super(statusBar, label);
        this.allowEmpty = allowEmpty;
        setType(Numeric.Type.int16);
    }

    /**
     * Set the type of the patterns; the pattern becomes empty.
     */
    public void setType(Numeric.Type type) {
        this.type = type;
        setValue(type.emptyPattern);
    }

    /** @return the name used in refusals: the label, or the mirror's name for a field without one */
    private String name() {
        return label != null ? label : text.getMirrorLabel();
    }

    /** Empty text is refused only here, so a pattern that is empty already stays readable. */
    @Override
    String normalise(String s) throws ValueException {
        if (!allowEmpty && s.trim().isEmpty()) {
            throw new ValueException("You must enter a value for " + name());
        }
        return super.normalise(s);
    }

    @Override
    Numeric.Pattern parse(String s) throws ValueException {
        try {
            return type.parsePattern(s, RADIX);
        } catch (ValueException e) {
            throw new ValueException(name() + ": " + e.getMessage());
        }
    }

    @Override
    String format(Numeric.Pattern value) {
        return value.toString(RADIX);
    }

    /**
     * Edit the pattern also in a mirror, where it is named mirrorLabel.
     */
    public void setMirror(MirrorField mirror, String mirrorLabel) {
        text.setMirror(mirror, mirrorLabel);
    }
}
