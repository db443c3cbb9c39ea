package uk.co.norrotec.modbusgui;

import uk.co.norrotec.gui.WComboBox;
import uk.co.norrotec.util.ValueException;

/**
 * Selector of the radix in which values are shown and entered: 2, 8, 10 or 16.
 */
public class RadixSelector extends WComboBox<Integer> {
    private static final Integer[] radixes = {2, 8, 10, 16};
    private static final String[] texts = {"Binary", "Octal", "Decimal", "Hex"};

    /**
     * @param withLabel true to show the label "Radix" beside the selector
     */
    public RadixSelector(boolean withLabel) {
        super(withLabel ? "Radix" : null, radixes, texts);
        setToolTipText("Radix in which values are shown and entered");
    }

    public void setRadix(int radix) {
        setValue(radix);
    }

    /**
     * The text of a radix as saved in command files.
     */
    public static String convertRadix(int radix) {
        return Integer.toString(radix);
    }

    /**
     * The radix that a command file gives; "10U" is read as 10.
     */
    public static int convertRadix(String text) throws ValueException {
        for (Integer radix : radixes) {
            if (text.equals(radix.toString()))
                return radix;
        }
        if (text.equals("10U"))
            return 10;
        throw new ValueException(text + ": Invalid radix");
    }
}
