package uk.co.norrotec.gui;

import javax.swing.JComboBox;

import uk.co.norrotec.event.Event;

/**
 * Combo box choosing one of a fixed list of values, each shown by its own text.
 */
public class WComboBox<T> extends WAbstractComponent<T> {

    private final JComboBox<String> comboBox;
    private final T[] values;
    private T value;
    private boolean setting;  // True while in setValue()

    /**
     * @param values the values, which start selected at the first
     * @param texts the text shown for each value (same length and order as values)
     */
    public WComboBox(String label, T[] values, String[] texts) {
        Event.checkIsEventDispatchThread();
        if (texts.length != values.length) {
            throw new IllegalArgumentException("values & texts have different sizes");
        }
        this.values = values.clone();
        comboBox = new JComboBox<String>(texts);
        value = values.length == 0 ? null : values[0];
        setting = false;
        initialize(comboBox, label);
        // A choice by the user is a committed value; choosing the same value again fires nothing.
        comboBox.addActionListener(ev -> {
            int index = comboBox.getSelectedIndex();
            if (!setting && index >= 0 && !this.values[index].equals(value)) {
                value = this.values[index];
                fireValueChanged(false);
            }
        });
    }

    @Override
    public T getValue() {
        return value;
    }

    /**
     * Select a value; no value event is fired.
     * @throws IllegalArgumentException if the value is not one of the values
     */
    @Override
    public void setValue(T newValue) {
        Event.checkIsEventDispatchThread();
        for (int i = 0; i < values.length; i++) {
            if (values[i].equals(newValue)) {
                value = newValue;
                setting = true;
                comboBox.setSelectedIndex(i);
                setting = false;
                return;
            }
        }
        throw new IllegalArgumentException("Unrecognized value: " + newValue);
    }
}
