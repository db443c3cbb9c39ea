package uk.co.norrotec.gui;

import java.awt.Component;
import java.io.File;

import javax.swing.JFileChooser;

/**
 * File chooser shown over a window of the program.
 */
public class WFileChooser extends JFileChooser {

    private final WWindow owner;

    /**
     * @param owner the window the dialogs are shown over (a WFrame or WDialog; may be null)
     */
    public WFileChooser(WWindow owner) {
        this.owner = owner;
    }

    /**
     * Let the user choose a file to append to: it may exist already (it is not overwritten) or
     * be new.
     * @return the file, or null if the user cancelled
     */
    public File chooseAppendFile(String title, String approveButtonText, String toolTip) {
        setDialogTitle(title);
        setDialogType(CUSTOM_DIALOG);
        setFileSelectionMode(FILES_ONLY);
        setApproveButtonToolTipText(toolTip);
        if (showDialog((Component) owner, approveButtonText) != APPROVE_OPTION) {
            return null;
        }
        return getSelectedFile();
    }
}
