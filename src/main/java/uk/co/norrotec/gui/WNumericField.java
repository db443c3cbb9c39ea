package uk.co.norrotec.gui;

import uk.co.norrotec.util.Numeric;
import uk.co.norrotec.util.ValueException;

/**
 * Field holding a {@link Numeric.Value} of a set type, written in decimal; empty text is the
 * undefined value. It is edited as text in a {@link WTextField}; text that is not a value of the
 * type is refused with the reason on the status bar.
 */
public class WNumericField extends WParsedField<Numeric.Value> {

    private static final int RADIX = 10;
    private Numeric.Type type;

    /**
     * The field starts as an undefined int16 until {@link #setType(Numeric.Type)} is called.
     */
    public WNumericField(StatusBar statusBar, String label) {
        super(statusBar, label);
        setType(Numeric.Type.int16);
    }

    /**
     * Set the type of the values; the value becomes undefined.
     */
    public void setType(Numeric.Type type) {
        this.type = type;
        setValue(type.undef);
    }

    @Override
    Numeric.Value parse(String s) throws ValueException {
        try {
            return type.parseValue(s, RADIX);
        } catch (ValueException e) {
            throw new ValueException(label + ": " + e.getMessage());
        }
    }

    @Override
    String format(Numeric.Value value) {
        return value.toString(RADIX);
    }
}
