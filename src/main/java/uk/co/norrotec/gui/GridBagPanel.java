/*
 * Builds forms as a two-column grid, a label in column 0 and its component in column 1, stacking
 * one row per added item. A running row counter hands each helper the next row through
 * createConstraints(), so the order of add calls is the order of rows on screen. Titles, text,
 * fillers and spacers span both columns; labelled components split across them. All constraints
 * start from the same static defaults and are then adjusted per helper.
 */
package uk.co.norrotec.gui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
 * Panel that lays out labelled components using a GridBagLayout.
 */
public class GridBagPanel extends JPanel {

    /**
     * Next free row; only the no-argument createConstraints() advances it, so constraints passed
     * in by callers do not move it.
     */
    private int                 gridy;
    private final GridBagLayout layout;

    public GridBagPanel() {
        layout = new GridBagLayout();
        setLayout(layout);
        gridy = 0;
    }

    @Override
    public GridBagLayout getLayout() {
        return layout;
    }

    /**
     * Shared defaults: one cell, no weight or fill, anchored top-left, with a 2-pixel vertical and
     * 5-pixel horizontal inset.
     */
    public static GridBagConstraints createConstraints(int gridx, int gridy) {
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = gridx;
        gbc.gridy = gridy;
        gbc.gridwidth = 1;
        gbc.gridheight = 1;
        gbc.weightx = 0.0;
        gbc.weighty = 0.0;
        gbc.insets = new Insets(2, 5, 2, 5);
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.fill = GridBagConstraints.NONE;
        return gbc;
    }

    public GridBagConstraints createConstraints() {
        // Post-increment returns the current row and then advances, so the first call yields row
        // 0, the second row 1.
        return createConstraints(0, gridy++);
    }

    public void addTitle(String text, int gridwidth) {
        JLabel label = Gui.createDialogHeading(text, 16);

        GridBagConstraints gbc = createConstraints();
        gbc.gridwidth = gridwidth;
        gbc.anchor = GridBagConstraints.CENTER;
        add(label, gbc);
    }

    public void addTitle(String text) {
        // Width 2 makes the title span both columns of the standard label/component layout.
        addTitle(text, 2);
    }

    public void addComponent(JLabel label,
                             JComponent comp,
                             GridBagConstraints gbc) {
        add(label, gbc);
        // The same constraints object is reused for the component, so it lands in the next column
        // of the same row; the caller's gbc is left with gridx increased by one.
        gbc.gridx++;
        add(comp, gbc);
    }

    public void addComponent(JLabel label, JComponent comp) {
        addComponent(label, comp, createConstraints());
    }

    public JTextField addTextField(String label, String tooltip, int cols) {
        JLabel labelComp = new JLabel(label + ":", SwingConstants.LEFT);
        if (tooltip != null) {
            labelComp.setToolTipText(tooltip);
        }
        JTextField textField = new JTextField(cols);
        labelComp.setLabelFor(textField);
        addComponent(labelComp, textField);
        if (tooltip != null) {
            textField.setToolTipText(tooltip);
        }
        return textField;
    }

    public void addComponent(JComponent comp, GridBagConstraints gbc) {
        // Unlabelled components span both columns and stretch horizontally; this changes the
        // caller's gbc.
        gbc.gridwidth = 2;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        add(comp, gbc);
    }

    public void addComponent(JComponent comp) {
        addComponent(comp, createConstraints());
    }

    public JLabel addText(String text) {
        JLabel label = new JLabel(text);
        label.setHorizontalAlignment(SwingConstants.CENTER);
        label.setAlignmentX(CENTER_ALIGNMENT);
        GridBagConstraints gbc = createConstraints();
        gbc.gridwidth = 2;
        gbc.anchor = GridBagConstraints.CENTER;
        add(label, gbc);
        return label;
    }

    public void addFiller() {
        GridBagConstraints gbc = createConstraints();
        gbc.gridwidth = 2;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        // Weighty 1.0 lets this row take all spare vertical space, pushing the rows above it to
        // the top.
        gbc.weighty = 1.0;
        add(Box.createGlue(), gbc);
    }

    public void addSpacer(int height) {
        GridBagConstraints gbc = createConstraints();
        gbc.gridwidth = 2;
        // Zero insets keep the gap exactly height pixels.
        gbc.insets = new Insets(0, 0, 0, 0);
        add(Box.createVerticalStrut(height), gbc);
    }

    public void addComponent(WComponent wcomp, GridBagConstraints gbc) {
        JLabel label = wcomp.getLabel();
        JComponent comp = wcomp.getComponent();
        // Without a label the component takes the full-width path instead of column 1.
        if (label != null) {
            addComponent(label, comp, gbc);
        } else {
            addComponent(comp, gbc);
        }
    }

    public void addComponent(WComponent wcomp) {
        addComponent(wcomp, createConstraints());
    }

    // ==============================================================
    // All methods below here are debugging methods.
    // ==============================================================

    /**
     * Print layout dimensions, for debugging.
     */
    public void printDimensions() {
        // Index 0 holds column widths and index 1 holds row heights.
        int[][] dims = layout.getLayoutDimensions();
        System.out.println("GridBag dimensions:");
        System.out.println("  column widths:");
        for (int i = 0; i < dims[0].length; i++) {
            System.out.print(" " + dims[0][i]);
        }
        System.out.println();
        System.out.println("  row heights:");
        for (int i = 0; i < dims[1].length; i++) {
            System.out.print(" " + dims[1][i]);
        }
        System.out.println();
    }

}
