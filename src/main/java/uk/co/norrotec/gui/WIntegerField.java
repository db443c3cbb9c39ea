package uk.co.norrotec.gui;

import uk.co.norrotec.event.ValueEvent;
import uk.co.norrotec.event.ValueListener;

/**
 * Field holding an integer within a range. It is edited as text in a {@link WTextField}; text that
 * is not a whole number, or is out of range, is refused with the reason on the status bar.
 */
public class WIntegerField extends WAbstractComponent<Integer> {

    private final WTextField text;
    private final String label;

    public WIntegerField(StatusBar statusBar, final String label, final int min, final int max,
                         int initialValue) {
        this.label = label;
        text = new WTextField(statusBar, label);
        text.setVerifier(new NullVerifier(statusBar) {
            @Override
            public String verify(String s, boolean dynamic) {
                long n;
                try {
                    n = Long.parseLong(s.trim());
                } catch (NumberFormatException e) {
                    return refuse(label + " must be a whole number", dynamic);
                }
                if (n < min || n > max) {
                    return refuse(label + " must be between " + min + " and " + max, dynamic);
                }
                return accept(Long.toString(n));
            }
        });
        text.setValue(Integer.toString(initialValue));
        initialize(text.getComponent(), label);
        text.addValueListener(new ValueListener() {
            public void valueChanged(ValueEvent event) {
                fireValueChanged(event.isChanging());
            }
        });
    }

    /** @return the committed value */
    @Override
    public Integer getValue() {
        return Integer.valueOf(text.getValue());
    }

    @Override
    public void setValue(Integer value) {
        text.setValue(value.toString());
    }

    @Override
    public boolean hasValueChanged(Integer value) {
        return text.hasValueChanged(value.toString());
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
