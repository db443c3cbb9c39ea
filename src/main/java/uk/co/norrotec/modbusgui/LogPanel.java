/*
 * A settings card for editing the log levels and log file options held in a LogSettings model, and
 * for writing them back on Apply. The constructor builds the Swing layout and wires every field to
 * one shared listener, which clears the status bar and recomputes enabled states. It also
 * subscribes to the model, so any model notification reloads the fields through
 * getValuesFromModel. Apply runs checkValues and then putValuesToModel, which writes each field,
 * fires the model's listeners and disables Apply and Reset. Status listeners are notified whenever
 * the button state is recomputed or the status bar reports a change, so a host can then query
 * hasUnappliedChanges or hasError.
 */
package uk.co.norrotec.modbusgui;

import static uk.co.norrotec.util.Reporter.Level.DEBUG;
import static uk.co.norrotec.util.Reporter.Level.ERROR;
import static uk.co.norrotec.util.Reporter.Level.FATAL;
import static uk.co.norrotec.util.Reporter.Level.INFO;
import static uk.co.norrotec.util.Reporter.Level.NONE;
import static uk.co.norrotec.util.Reporter.Level.TRACE;
import static uk.co.norrotec.util.Reporter.Level.WARN;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import uk.co.norrotec.event.ValueEvent;
import uk.co.norrotec.event.ValueEventSource;
import uk.co.norrotec.event.ValueListener;
import uk.co.norrotec.gui.ButtonPanel;
import uk.co.norrotec.gui.GridBagPanel;
import uk.co.norrotec.gui.Gui;
import uk.co.norrotec.gui.StatusBar;
import uk.co.norrotec.gui.TreeCard;
import uk.co.norrotec.gui.WComboBox;
import uk.co.norrotec.gui.WComponent;
import uk.co.norrotec.gui.WFileChooser;
import uk.co.norrotec.gui.WIntegerField;
import uk.co.norrotec.gui.WTextField;
import uk.co.norrotec.util.Exceptions;
import uk.co.norrotec.util.Installer;
import uk.co.norrotec.util.Reporter;

/** Panel for editing log settings. */
public class LogPanel implements TreeCard {
    /**
     * Combo box of log levels that offers DEBUG only when the outer debugging flag is true. It
     * reads that field while it is being constructed, so debugging must be assigned before any
     * selector is created.
     */
    private class LevelSelector extends WComboBox<Reporter.Level> {

        private LevelSelector(String fieldName,
                              String destination,
                              int mnemonic) {
            // The level array and the label array are parallel: they must have the same length and
            // order, or a label would show the wrong level.
            super(
                fieldName,
                debugging ?
                    new Reporter.Level[] {
                            NONE,
                            FATAL,
                            ERROR,
                            WARN,
                            INFO,
                            TRACE,
                            DEBUG}
                    : new Reporter.Level[] {
                            NONE,
                            FATAL,
                            ERROR,
                            WARN,
                            INFO,
                            TRACE},
                            debugging ?
                    new String[] {
                            "None",
                            "Fatal",
                            "Error",
                            "Warn",
                            "Info",
                            "Trace",
                            "Debug"}
                    : new String[] {
                            "None",
                            "Fatal",
                            "Error",
                            "Warn",
                            "Info",
                            "Trace"});
            setToolTipText("Level to log to " + destination
                           + " - 'None' to disable");
            setMnemonic(mnemonic);
        }

        /**
         * Maps DEBUG to TRACE when debugging is off, because DEBUG is then not among the items.
         * For example, a model holding DEBUG shows as "Trace" in a non-debug build.
         */
        @Override
        public void setValue(Reporter.Level value) {
            if (!debugging && value == DEBUG)
                value = TRACE;
            super.setValue(value);
        }
    }

    private final boolean debugging;
    private final Frontend frontend;
    private final LogSettings logSettings;
    /**
     * Decides only whether the syslog and Windows selectors are placed in the layout. Both
     * selectors are always created, and their values are still read from and written to the model.
     */
    private final boolean includeSyslog;
    private final LevelSelector terminalSelector;
    private final LevelSelector fileSelector;
    private final WComponent<Integer> fileSizeField;
    private final WComponent<String> fileNameField;
    private final LevelSelector syslogSelector;
    private final LevelSelector windowsSelector;
    private final WFileChooser fileChooser;
    private final JButton applyButton;
    private final JButton resetButton;
    private final JButton browseButton;
    private final JPanel outerPanel;
    private final StatusBar statusBar;
    private final ValueEventSource statusListeners;
    /**
     * Fixed at construction. It picks which one of the syslog and Windows selectors can be
     * enabled.
     */
    private final boolean isWindows;

    /**
     * Create panel.
     *
     * @param frontend               Front end to configure
     * @param logSettings            Log settings
     * @param debugging              true iff should enable debugging options
     * @param includeSyslog          true iff supporting syslog and Windows
     *                                 logger
     */
    public LogPanel(
            final Frontend frontend,
            LogSettings logSettings,
            boolean debugging,
            boolean includeSyslog) {
        // debugging is assigned here, ahead of the first LevelSelector, because the selectors read
        // it in their constructors.
        this.frontend = frontend;
        this.debugging = debugging;
        this.logSettings = logSettings;
        this.includeSyslog = includeSyslog;
        statusListeners = new ValueEventSource();
        isWindows = Installer.isWindows();

        statusBar = new StatusBar("log", frontend.getHelpViewer());
        // Changes reported by the status bar, such as an error being shown, are passed on to this
        // panel's own status listeners.
        statusBar.addStatusListener(
            new ValueListener() {
                public void valueChanged(ValueEvent e) {
                    fireStatusChanged();
                }
            });

        outerPanel = new JPanel();
        outerPanel.setLayout(new BorderLayout());
        JLabel label = Gui.createDialogHeading("Log Settings");
        outerPanel.add(label, BorderLayout.NORTH);
        outerPanel.add(statusBar, BorderLayout.SOUTH);
        JPanel centerPanel = new JPanel();
        outerPanel.add(centerPanel, BorderLayout.CENTER);
        centerPanel.setLayout(new BorderLayout());

        ButtonPanel buttonPanel = new ButtonPanel();
        centerPanel.add(buttonPanel, BorderLayout.SOUTH);
        GridBagPanel settingsPanel = new GridBagPanel();
        centerPanel.add(settingsPanel, BorderLayout.CENTER);
        int spacing = 25;
        terminalSelector =
            new LevelSelector("Terminal Level", "terminal", KeyEvent.VK_T);
        settingsPanel.addComponent(terminalSelector);
        settingsPanel.addSpacer(spacing);
        fileSelector = new LevelSelector("File Level", "file", KeyEvent.VK_F);
        settingsPanel.addComponent(fileSelector);

        fileChooser = new WFileChooser(frontend.getMainFrame());
        browseButton = new JButton("Browse");
        browseButton.addActionListener(
            new ActionListener() {
                // A null file means the chooser was cancelled, so the field is left as it was.
                // Otherwise the path is written to the field and the enabled states are
                // recomputed.
                public void actionPerformed(ActionEvent e) {
                    File file =
                        fileChooser.chooseAppendFile(
                                frontend.getProduct().getName()
                                + ": Choose Log File",
                                "Select",
                                "Select file for logging output");
                    if (file != null) {
                        fileNameField.setValue(file.getPath());
                        setEnabled();
                    }
                }
            });
        // The file name row is placed by hand in three columns: label, stretching text field and
        // Browse button. The constraints object is reused, so fill is reset to NONE before the
        // button is added so that the button is not stretched.
        GridBagConstraints c = settingsPanel.createConstraints();
        fileNameField = new WTextField(statusBar, "File Name", false);
        fileNameField.setToolTipText(
            "Name of file to which log messages should be appended");
        fileNameField.setWidthChars(30);
        settingsPanel.add(fileNameField.getLabel(), c);
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridx = 1;
        settingsPanel.add(fileNameField.getComponent(), c);
        c.fill = GridBagConstraints.NONE;
        c.gridx = 2;
        settingsPanel.add(browseButton, c);
        // Accepts whole megabytes from 0 to MAX_FILE_SIZE, starting at 0. The tooltip describes 0
        // as unlimited.
        fileSizeField =
            new WIntegerField(
                statusBar,
                "Maximum file size (MB)",
                0,
                LogSettings.MAX_FILE_SIZE,
                0);
        fileSizeField.setToolTipText(
            "Maximum size of log file in MB. 0 means unlimited");
        fileSizeField.setMnemonic(KeyEvent.VK_M);
        fileSizeField.setWidthChars(10);
        settingsPanel.addComponent(fileSizeField);

        syslogSelector =
            new LevelSelector(
                "Syslog Level",
                "Unix/Linux syslog",
                KeyEvent.VK_S);
        if (includeSyslog) {
            settingsPanel.addSpacer(spacing);
            settingsPanel.addComponent(syslogSelector);
        }

        windowsSelector =
            new LevelSelector(
                "Windows Level",
                "Windows Event Logger",
                KeyEvent.VK_W);
        if (includeSyslog) {
            settingsPanel.addSpacer(spacing);
            settingsPanel.addComponent(windowsSelector);
        }

        // One listener shared by all six fields. Any edit clears an old error message and re-runs
        // setEnabled, which also refreshes Apply and Reset.
        ValueListener listener =
            new ValueListener() {
                public void valueChanged(ValueEvent e) {
                    statusBar.clear();
                    setEnabled();
                }
            };

        terminalSelector.addValueListener(listener);
        fileSelector.addValueListener(listener);
        fileNameField.addValueListener(listener);
        fileSizeField.addValueListener(listener);
        syslogSelector.addValueListener(listener);
        windowsSelector.addValueListener(listener);

        applyButton =
            buttonPanel.addButton(
                "Apply",
                null,
                new ActionListener() {
                    // The status bar is cleared before validation so that only new errors show.
                    // The model is written only when checkValues passes, and checkValues may
                    // itself change the terminal selector to ERROR first.
                    public void actionPerformed(ActionEvent e) {
                        statusBar.clear();
                        if (checkValues()) {
                            putValuesToModel();
                        }
                    }
                });

        resetButton =
            buttonPanel.addButton(
                "Reset",
                null,
                new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        reset();
                    }
                });
        resetButton.setMnemonic(KeyEvent.VK_R);

        buttonPanel.addButton(getHelpAction());

        frontend.addBackendStateListener(
            new BackendState.Listener() {
                public void stateChanged(BackendState newState) {
                    setEnabled();
                }
            });

        // Fires after Apply, through valuesUpdated, and after an XML load, through the loader's
        // cleanup. In both cases the fields are reloaded from the model.
        logSettings.addValueListener(
                new ValueListener() {
                    public void valueChanged(ValueEvent e) {
                        getValuesFromModel();
                    }
                });

        getValuesFromModel();
    }

    /** Set enabled status of components. */
    private void setEnabled() {
        // enabled is always true here, so the states depend only on the file level and the
        // platform.
        boolean enabled = true;

        terminalSelector.setEnabled(enabled);
        fileSelector.setEnabled(enabled);
        // The file name, size and Browse controls are usable only while file logging is not NONE.
        fileNameField.setEnabled(
            enabled && fileSelector.getValue() != NONE);
        fileSizeField.setEnabled(
                enabled && fileSelector.getValue() != NONE);
        Gui.setEnabled(browseButton,
            enabled && fileSelector.getValue() != NONE);
        // Only one platform logger selector is ever enabled: syslog when not on Windows, the
        // Windows logger when on Windows.
        syslogSelector.setEnabled(
            enabled && !isWindows);
        windowsSelector.setEnabled(
            enabled && isWindows);

        // Apply and Reset are enabled only while some field differs from the model.
        setButtonsEnabled(enabled && hasUnappliedChanges());
    }

    public JPanel getPanel() {
        return outerPanel;
    }

    public String getTag() {
        return "log";
    }

    public String getName() {
        return "Logging";
    }

    public Action getHelpAction() {
        return frontend.getHelpAction("logging");
    }

    public JButton getDefaultButton() {
        return applyButton;
    }

    public String getToolTipText() {
        return null;
    }

    public void selected() {
        // Nothing to do
    }

    /**
     * Discards edits by reloading every field from the model.
     */
    public void reset() {
        getValuesFromModel();
    }

    /**
     * Compares all six fields against the model without stopping at the first difference. It
     * returns true if any one of them differs.
     */
    public boolean hasUnappliedChanges() {
        boolean changed = false;

        if (terminalSelector
            .hasValueChanged(
                logSettings
                    .getTerminalLevel()
                    .getValue()))
            changed = true;
        if (fileSelector
            .hasValueChanged(logSettings.getFileLevel().getValue()))
            changed = true;
        if (fileSizeField
            .hasValueChanged(
                logSettings
                    .getFileSize()
                    .getValue()))
            changed = true;
        if (fileNameField
            .hasValueChanged(logSettings.getFileName()))
            changed = true;
        if (syslogSelector
            .hasValueChanged(logSettings.getSyslogLevel()))
            changed = true;
        if (windowsSelector
            .hasValueChanged(logSettings.getWindowsLevel()))
            changed = true;
        return changed;
    }

    public boolean hasError() {
        return statusBar.hasError();
    }

    /** Check that values are valid
      * 
      * @return true if all values are valid
      */
    private boolean checkValues() {
        // The file name and size are checked only when file logging is on, so a bad name is
        // accepted while the file level is NONE.
        if (fileSelector.getValue() != NONE) {
            if (!fileNameField.checkValue())
                return false;
            // The name is trimmed here and again in putValuesToModel, so a name that is only
            // spaces counts as empty.
            String fileName = fileNameField.getValue().trim();
            if (fileName.equals("")) {
                statusBar.showError("You must enter a file name");
                fileNameField.requestFocusInWindow();
                return false;
            }
            // The probe runs only when the name differs from the one already stored. Opening a
            // FileOutputStream in append mode creates the file if it does not exist and leaves
            // existing content intact. The stream is closed at once. Failure to open is reported,
            // while an IOException from close is ignored.
            if (!fileName.equals(logSettings.getFileName())) {
                try {
                    new FileOutputStream(fileName, true).close();
                } catch (FileNotFoundException e) {
                    statusBar
                        .showError(
                            "Can't open log file "
                            + Exceptions.getMessage(e));
                    return false;
                } catch (IOException e) {
                    // ignore
                }
            }
            if (!fileSizeField.checkValue())
                return false;
        }
        // If every destination is NONE, the terminal level is set to ERROR and validation still
        // succeeds. For example, choosing None for all four selectors and pressing Apply stores
        // ERROR for the terminal.
        if (terminalSelector.getValue() == NONE
            && fileSelector.getValue() == NONE
            && syslogSelector.getValue() == NONE
            && windowsSelector.getValue() == NONE) {
            terminalSelector.setValue(ERROR);
        }
        return true;
    }

    /** Set enabledness of apply and reset buttons.
     * 
     * @param enabled true if to be enabled
     */
    private void setButtonsEnabled(boolean enabled) {
        // Also notifies status listeners, so hosts see the new unapplied state.
        Gui.setEnabled(applyButton, enabled);
        Gui.setEnabled(resetButton, enabled);
        fireStatusChanged();
    }

    /** Get values from model. */
    private void getValuesFromModel() {
        // Loads each field from the model and presets the file chooser to the stored name.
        // setEnabled runs last so that the enabled states match the loaded values.
        statusBar.clear();
        terminalSelector
            .setValue(logSettings.getTerminalLevel().getValue());
        fileSelector.setValue(logSettings.getFileLevel().getValue());
        fileSizeField
            .setValue(logSettings.getFileSize().getValue());
        fileNameField.setValue(logSettings.getFileName());
        fileChooser.setSelectedFile(new File(logSettings.getFileName()));
        syslogSelector.setValue(logSettings.getSyslogLevel());
        windowsSelector.setValue(logSettings.getWindowsLevel());

        setEnabled();
    }

    /** Set values to model. */
    private void putValuesToModel() {
        // Writes each field to the model, then fires the model's listeners once through
        // valuesUpdated. That reloads this panel's own fields, and then Apply and Reset are
        // disabled.
        logSettings
            .getTerminalLevel()
            .setValue(terminalSelector.getValue());
        logSettings
            .getFileLevel()
            .setValue(fileSelector.getValue());
        logSettings
            .getFileSize()
            .setValue(fileSizeField.getValue());
        logSettings.setFileName(fileNameField.getValue().trim());
        logSettings.setSyslogLevel(syslogSelector.getValue());
        logSettings.setWindowsLevel(windowsSelector.getValue());
        logSettings.valuesUpdated();
        setButtonsEnabled(false);
    }

    /** Notify status listeners. */
    private void fireStatusChanged() {
        statusListeners.fireValueChanged(this);
    }

    public void addStatusListener(ValueListener listener) {
        statusListeners.addListener(listener);
    }

    public void removeStatusListener(ValueListener listener) {
        statusListeners.removeListener(listener);
    }
}
