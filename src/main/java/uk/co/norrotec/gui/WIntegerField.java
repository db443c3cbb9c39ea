package uk.co.norrotec.gui;

import uk.co.norrotec.util.ValueException;

/**
 * Field holding an integer within a range. It is edited as text in a {@link WTextField}; text that
 * is not a whole number, or is out of range, is refused with the reason on the status bar.
 */
public class WIntegerField extends WParsedField<Integer> {

    private final int min;
    private final int max;

    public WIntegerField(StatusBar statusBar, String label, int min, int max, int initialValue) {
        super(statusBar, label);
        this.min = min;
        this.max = max;
        setValue(initialValue);
    }

    @Override
    Integer parse(String s) throws ValueException {
        long n;
        try {
            n = Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            throw new ValueException(label + " must be a whole number");
        }
        if (n < min || n > max) {
            throw new ValueException(label + " must be between " + min + " and " + max);
        }
        return (int) n;
    }

    @Override
    String format(Integer value) {
        return value.toString();
    }

    /** The text is taken as it stands, so a value set out of range is kept when its text is. */
    @Override
    Integer valueOf(String s) {
        return Integer.valueOf(s);
    }
}
