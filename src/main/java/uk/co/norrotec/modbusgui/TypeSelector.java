package uk.co.norrotec.modbusgui;

import java.util.ArrayList;
import java.util.List;

import uk.co.norrotec.gui.WComboBox;
import uk.co.norrotec.util.Numeric;

/**
 * Selector of the numeric type of the values held in registers.
 */
public class TypeSelector extends WComboBox<Numeric.Type> {

    private TypeSelector(Numeric.Type[] types, String[] texts) {
        super("Type", types, texts);
        setToolTipText("Type of each value");
    }

    /**
     * Offers the 16-bit types, and the others as asked.
     *
     * @param bigValues true to offer the 32 and 64-bit integer types
     * @param floats true to offer the floating point types
     */
    public static TypeSelector create(boolean bigValues, boolean floats) {
        List<Numeric.Type> types = new ArrayList<>();
        for (Numeric.Type type : Numeric.Type.values()) {
            int size = type.getSize();
            if (size == 1)
                continue;
            if (type.isFloat() ? floats : (size == 2 || bigValues))
                types.add(type);
        }
        String[] texts = new String[types.size()];
        for (int i = 0; i < texts.length; i++)
            texts[i] = types.get(i).name();
        return new TypeSelector(types.toArray(new Numeric.Type[0]), texts);
    }
}
