package uk.co.norrotec.gui;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

/**
 * Colours and helpers shared by the controls.
 */
public final class Gui {

    /** Background of a field whose value is applied (compared by identity). */
    public static final Color COLOUR_BACKGROUND_NORMAL = Color.WHITE;
    /** Background of a field whose value differs from the applied one. */
    public static final Color COLOUR_BACKGROUND_UNAPPLIED = new Color(255, 255, 190);
    /** Background of a panel, used for controls that sit on it. */
    public static final Color COLOUR_BACKGROUND_PANEL = new Color(238, 238, 238);
    /** Background of a value that is in error, such as a result that fails its expected pattern. */
    public static final Color COLOUR_BACKGROUND_ERROR = new Color(255, 190, 190);
    /** Background of a field that only shows a value. */
    public static final Color COLOUR_BACKGROUND_INACTIVE = new Color(225, 225, 225);

    private Gui() {
    }

    /**
     * A bold, centred heading for a dialog or panel.
     */
    public static JLabel createDialogHeading(String text, int fontSize) {
        JLabel label = new JLabel(text, SwingConstants.CENTER);
        label.setFont(label.getFont().deriveFont(Font.BOLD, (float) fontSize));
        label.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        return label;
    }

    public static JLabel createDialogHeading(String text) {
        return createDialogHeading(text, 16);
    }

    /**
     * Choose the tool tip of a text field: the text itself when it is too wide for the field (so
     * the whole value can be read), otherwise the given tip. A width of 0 (not laid out yet)
     * counts as wide enough.
     */
    public static String selectToolTipText(String toolTip, String text, int widthPixels) {
        if (text == null || text.isEmpty() || widthPixels <= 0) {
            return toolTip;
        }
        JLabel measure = new JLabel();
        Font font = UIManager.getFont("TextField.font");
        FontMetrics metrics = measure.getFontMetrics(font != null ? font : measure.getFont());
        // A few pixels are left for the field's border and margin.
        return metrics.stringWidth(text) > widthPixels - 6 ? text : toolTip;
    }

    /**
     * Bind a key, while the component has focus, to an action.
     */
    public static void addShortCut(JComponent c, String actionName, int keyCode, int modifiers,
                                   Action action) {
        c.getInputMap(JComponent.WHEN_FOCUSED)
            .put(KeyStroke.getKeyStroke(keyCode, modifiers), actionName);
        c.getActionMap().put(actionName, action);
    }

    /**
     * Enable or disable a component. A component that is disabled while it has focus first passes
     * focus on, so the keyboard does not lose its place.
     */
    public static void setEnabled(JComponent c, boolean enabled) {
        if (!enabled && c.isFocusOwner()) {
            c.transferFocus();
        }
        c.setEnabled(enabled);
    }
}
