/*
 * Builds the main window, whose list of commands drives a card panel for the selected command's
 * type, and sends commands to the slave device. The commands list is the table's only data, so
 * each change to it is followed by a fire call on listModel. Selecting a row calls showCommand,
 * which picks the panel, fills the definition fields and ends in updateActions, which enables the
 * buttons from the shown command and the backend state. Add, Apply and Send build a command
 * through the shown panel's createCommand. Send runs on a daemon thread, and its result comes back
 * to showResult on the event dispatch thread, where construction must also happen.
 */
package uk.co.norrotec.modbusgui;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

import uk.co.norrotec.event.Event;
import uk.co.norrotec.event.ValueListener;
import uk.co.norrotec.gui.ButtonPanel;
import uk.co.norrotec.gui.GridBagPanel;
import uk.co.norrotec.gui.HelpViewer;
import uk.co.norrotec.gui.StatusBar;
import uk.co.norrotec.gui.WComboBox;
import uk.co.norrotec.gui.WDialog;
import uk.co.norrotec.gui.WFrame;
import uk.co.norrotec.gui.WTextArea;
import uk.co.norrotec.gui.WTextField;
import uk.co.norrotec.modbus.Modbus;
import uk.co.norrotec.modbus.ModbusClient;
import uk.co.norrotec.modbus.ModbusException;
import uk.co.norrotec.util.Numeric;

/**
 * The main window: the list of commands, the panel of the selected command, sending, the command
 * files, the settings and help. It is built and used on the event dispatch thread.
 */
public class Frontend {

    /** The program, whose name tells whether it runs in tester mode. */
    public enum Product {
        /**
         * The name is the window title and begins the settings dialog's title.
         */
        MASTER("Modbus Master"), TESTER("Modbus Tester");

        private final String name;

        Product(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * The exceptions that a tester can expect: 0 for none, a code for an error response with that
     * code, -11 for no response (a timeout).
     */
    private static final Integer[] exceptionCodes = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, -11};

    private final Settings settings;
    private final File settingsFile;
    private final ModbusClient client;
    private final boolean isTester;
    private final boolean debugging;
    private final Product product;
    private final HelpViewer helpViewer;
    private final WFrame frame;
    private final StatusBar statusBar;
    /**
     * Each is told, in the order added, every time setState changes the state.
     */
    private final List<BackendState.Listener> stateListeners = new ArrayList<>();
    /**
     * IDLE enables the actions; BUSY lasts from send until showResult, and disables every button
     * and the list.
     */
    private BackendState state = BackendState.IDLE;

    /**
     * The order is the row order of the list table, which reads this list directly.
     */
    private final List<Command> commands = new ArrayList<>();
    private final AbstractTableModel listModel;
    private final JTable list;
    /**
     * Insertion order matches the item order of typeChooser, so showCommand can turn the chooser's
     * selected index into a tag.
     */
    private final Map<String, CommandPanel> panels = new LinkedHashMap<>();
    private final JPanel cards;
    private final JComboBox<String> typeChooser;
    private final JLabel typeLabel;
    private final WTextField nameField;
    private final WTextArea descriptionField;
    private final WComboBox<Integer> exceptionSelector;
    private final JCheckBox highlightBox;
    private final JButton addButton, applyButton, deleteButton, sendButton, expectButton;
    private final JFileChooser fileChooser;
    private CommandPanel panel;     // panel shown, or null for a command type without one
    private Command selected;       // command shown, or null while a new one is defined
    /**
     * The file last loaded or saved; Save passes it to saveFile, which asks for a file while it is
     * null.
     */
    private File commandFile;
    /**
     * Built on first use by showSettings and then reused.
     */
    private WDialog settingsDialog;

    /**
     * Builds and shows the main window.
     *
     * @param settings the settings, which are saved to settingsFile after each change
     * @param client sends the commands to the slave device
     * @param helpViewer shows the help
     * @param isTester true for tester mode: commands hold expected results
     * @param debugging true to offer debugging options
     */
    public Frontend(Settings settings, File settingsFile, ModbusClient client,
            HelpViewer helpViewer, boolean isTester, boolean debugging) {
        Event.checkIsEventDispatchThread();
        this.settings = settings;
        this.settingsFile = settingsFile;
        this.client = client;
        this.helpViewer = helpViewer;
        this.isTester = isTester;
        this.debugging = debugging;
        product = isTester ? Product.TESTER : Product.MASTER;

        frame = WFrame.create(null);
        frame.setTitle(product.getName());
        // Closing the window disposes the frame, as the Exit menu item does.
        frame.setDefaultCloseOperation(WFrame.DISPOSE_ON_CLOSE);
        statusBar = new StatusBar("main", helpViewer);
        fileChooser = new JFileChooser(new File("."));

        // The list of commands: name, type and the last result.
        listModel = new AbstractTableModel() {
            private final String[] columns = {"Name", "Type", "Result"};

            @Override
            public int getRowCount() {
                // Read live from commands, so rows appear only after a fire call on this model.
                return commands.size();
            }

            @Override
            public int getColumnCount() {
                return columns.length;
            }

            @Override
            public String getColumnName(int column) {
                return columns[column];
            }

            @Override
            public Object getValueAt(int row, int column) {
                Command command = commands.get(row);
                switch (column) {
                case 0:
                    return command.toString();
                case 1:
                    return command.getTypeName();
                default:
                    return getResultText(command);
                }
            }
        };
        list = new JTable(listModel);
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Adjusting events, a cleared selection (row -1) and a reselection of the command already
        // shown are ignored, so showCommand doesn't reset fields being edited. After add selects
        // the new row, selected is still null, so the new command is shown.
        list.getSelectionModel().addListSelectionListener(e -> {
            int row = list.getSelectedRow();
            if (!e.getValueIsAdjusting() && row >= 0 && commands.get(row) != selected)
                showCommand(commands.get(row));
        });

        // The definition: type, name, description and, in tester mode, the expected exception.
        ValueListener edited = e -> updateActions();
        GridBagPanel definition = new GridBagPanel();
        typeChooser = new JComboBox<>();
        typeLabel = new JLabel();
        GridBagConstraints c = definition.createConstraints();
        JLabel label = new JLabel("Command type:");
        label.setLabelFor(typeChooser);
        definition.add(label, c);
        c.gridx = 1;
        // Two cards: the chooser while a new command is defined, the fixed type label for an
        // existing one; showCommand switches them through typeLabel's parent.
        JPanel typePanel = new JPanel(new CardLayout());
        typePanel.add(typeChooser, "new");
        typePanel.add(typeLabel, "command");
        definition.add(typePanel, c);
        nameField = new WTextField(statusBar, "Name", false);
        nameField.setWidthChars(30);
        nameField.setMnemonic(KeyEvent.VK_N);
        nameField.addValueListener(edited);
        definition.addComponent(nameField);
        descriptionField = new WTextArea(statusBar, "Description");
        descriptionField.setWidthChars(30);
        descriptionField.addValueListener(edited);
        definition.addComponent(descriptionField);
        // Texts run parallel to exceptionCodes: 0 gives "None", -11 gives "No response (timed
        // out)", and a positive code such as 2 gives "2 " followed by Modbus's message for 2.
        String[] texts = new String[exceptionCodes.length];
        for (int i = 0; i < texts.length; i++) {
            int code = exceptionCodes[i];
            texts[i] = code == 0 ? "None" : code < 0 ? "No response (timed out)"
                    : code + " " + Modbus.getErrorMessage(code);
        }
        exceptionSelector = new WComboBox<>("Expected exception", exceptionCodes, texts);
        exceptionSelector.addValueListener(edited);
        // In master mode the selector isn't shown, but showCommand still sets it and
        // getExpectedException still reads it.
        if (isTester)
            definition.addComponent(exceptionSelector);

        // One card for each command type that has a panel, and one for those without.
        cards = new JPanel(new CardLayout());
        // Shown when panels holds no entry for the command's tag.
        cards.add(new JLabel("This type of command has no panel: send it and its result is "
                + "shown in the list and on the status bar.", JLabel.CENTER), "none");
        // The order of these calls sets both the chooser's items and the key order of panels,
        // which showCommand relies on.
        addPanel(new Command4Panel(this, settings, statusBar, null, isTester, true));
        addPanel(new Command11Panel(this, settings, statusBar, null, isTester, true));
        addPanel(new CommandRawPanel(this, statusBar, null, isTester, true));
        // A change of type only redraws a new definition; an existing command keeps its own type.
        typeChooser.addActionListener(e -> {
            if (selected == null)
                showCommand(null);
        });

        ButtonPanel buttons = new ButtonPanel();
        buttons.addButton("New", "Define a new command", e -> newCommand());
        addButton = buttons.addButton("Add", "Add the new command to the list", e -> add());
        applyButton = buttons.addButton("Apply", "Store the changes in the command", e -> apply());
        deleteButton = buttons.addButton("Delete", "Remove the command from the list",
                e -> delete());
        sendButton = buttons.addButton("Send", "Send the command to the slave device",
                e -> send());
        expectButton = buttons.addButton("Expect Actual",
                "Make the actual result the expected one", e -> expectActual());
        expectButton.setVisible(isTester);
        highlightBox = new JCheckBox("Highlight errors", true);
        // Applied to every panel, not only the one shown; showCommand also applies the box's state
        // to each panel it shows.
        highlightBox.addActionListener(e -> {
            for (CommandPanel p : panels.values())
                p.highlightErrors(highlightBox.isSelected());
        });
        highlightBox.setVisible(isTester);
        buttons.add(highlightBox);
        // Help opens the shown panel's own topic, or the command_define topic when the type has no
        // panel.
        buttons.addButton(new AbstractAction("Help") {
            @Override
            public void actionPerformed(ActionEvent e) {
                (panel != null ? panel.getHelpAction() : getHelpAction("command_define"))
                        .actionPerformed(e);
            }
        });

        JPanel right = new JPanel(new BorderLayout());
        right.add(definition, BorderLayout.NORTH);
        right.add(cards, BorderLayout.CENTER);
        right.add(buttons, BorderLayout.SOUTH);
        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,
                new JScrollPane(list), right);
        frame.add(split, BorderLayout.CENTER);
        frame.add(statusBar, BorderLayout.SOUTH);
        frame.setJMenuBar(createMenuBar());

        // Panels are initialized only after the whole window is built and before newCommand shows
        // the first type.
        for (CommandPanel p : panels.values())
            p.initialize();
        newCommand();
        frame.pack();
        frame.setVisible(true);
    }

    private void addPanel(CommandPanel commandPanel) {
        panels.put(commandPanel.getTag(), commandPanel);
        cards.add(commandPanel.getPanel(), commandPanel.getTag());
        typeChooser.addItem(commandPanel.getName());
        // Edits inside a panel recompute the buttons, as the definition fields do.
        commandPanel.addValueListener(e -> updateActions());
    }

    private JMenuBar createMenuBar() {
        JMenuBar bar = new JMenuBar();
        JMenu file = new JMenu("File");
        file.setMnemonic(KeyEvent.VK_F);
        file.add(action("Open...", () -> openFile()));
        file.add(action("Save", () -> saveFile(commandFile)));
        file.add(action("Save As...", () -> saveFile(null)));
        file.add(action("Exit", () -> frame.dispose()));
        bar.add(file);
        JMenu settingsMenu = new JMenu("Settings");
        settingsMenu.setMnemonic(KeyEvent.VK_S);
        settingsMenu.add(action("Logging...", () -> showSettings()));
        bar.add(settingsMenu);
        return bar;
    }

    private static Action action(String name, Runnable code) {
        return new AbstractAction(name) {
            @Override
            public void actionPerformed(ActionEvent e) {
                code.run();
            }
        };
    }

    /** Pass, Fail or the exception in tester mode, else OK or the exception; "" before sending. */
    private String getResultText(Command command) {
        Command.Result actual = command.getActualResult();
        if (actual == null)
            return "";
        Command.Result expected = command.getExpectedResult();
        // In tester mode a command with an expected result shows only whether the actual one
        // matches, not its details.
        if (isTester && expected != null)
            return expected.matches(actual) ? "Pass" : "Fail";
        ModbusException e = actual.getException();
        if (e != null)
            return "Exception " + e.getErrorCode();
        // The response time is divided by 1e6 to give ms: 2500000 gives "OK, 2.5 ms".
        return String.format("OK, %.1f ms", actual.getResponseTime() / 1e6);
    }

    /** Shows a command, or the definition of a new one of the type chosen if null. */
    private void showCommand(Command command) {
        selected = command;
        // A new command's tag is the key at the chooser's index; a tag with no panel makes panel
        // null and shows the "none" card.
        String tag = command != null ? command.getTag()
                : panels.keySet().toArray(new String[0])[typeChooser.getSelectedIndex()];
        panel = panels.get(tag);
        ((CardLayout) cards.getLayout()).show(cards, panel == null ? "none" : tag);
        ((CardLayout) typeLabel.getParent().getLayout()).show(typeLabel.getParent(),
                command == null ? "new" : "command");
        typeLabel.setText(command == null ? "" : command.getTypeName());
        if (panel != null) {
            // A null command lets the panel show an empty definition of its type.
            panel.setCommand(command);
            panel.setEnabled(true, isTester);
            panel.highlightErrors(highlightBox.isSelected());
        }
        // Without a panel the command can't be edited, so the definition fields are disabled too.
        nameField.setEnabled(panel != null);
        descriptionField.setEnabled(panel != null);
        exceptionSelector.setEnabled(panel != null);
        nameField.setValue(command == null ? "" : command.toString());
        descriptionField.setValue(command == null ? "" : command.getDescription());
        exceptionSelector.setValue(getExpectedCode(command));
        // Clearing the selection fires the list listener with row -1, which it ignores.
        if (command == null)
            list.clearSelection();
        updateActions();
    }

    private static Integer getExpectedCode(Command command) {
        Command.Result expected = command == null ? null : command.getExpectedResult();
        return getCode(expected == null ? null : expected.getException());
    }

    /**
     * An error response gives its code and no response gives the negated code: a timeout with code
     * 11 gives -11, matching the selector's entry, and getExpectedException turns -11 back into
     * code 11 with no response.
     */
    private static int getCode(ModbusException e) {
        if (e == null)
            return 0;
        return e.isResponse() ? e.getErrorCode() : -e.getErrorCode();
    }

    /**
     * True if the fields shown differ from the selected command; each field that differs is
     * marked. The fields of a new command are compared with the command they make.
     */
    private boolean hasUnappliedChanges() {
        // A type without a panel has nothing editable to differ.
        if (panel == null)
            return false;
        // A new definition is compared with the command its own fields build, so only the marking
        // of each field matters there.
        Command command = selected != null ? selected
                : panel.createCommand(nameField.getValue(), descriptionField.getValue(),
                        getExpectedException());
        // The non-short-circuit | calls every hasValueChanged, so each differing field is marked
        // even after an earlier one differed.
        return nameField.hasValueChanged(command.toString())
                | descriptionField.hasValueChanged(command.getDescription())
                | exceptionSelector.hasValueChanged(getExpectedCode(command))
                | panel.haveValuesChanged(command);
    }

    /** The row of the command in the list, or -1. */
    private int indexOf(Command command) {
        // Compared by identity, so an equal command elsewhere in the list isn't found.
        for (int row = 0; row < commands.size(); row++) {
            if (commands.get(row) == command)
                return row;
        }
        return -1;
    }

    private void updateActions() {
        // While busy the list is disabled too, so the selection can't change during a send.
        boolean idle = state == BackendState.IDLE;
        addButton.setEnabled(idle && selected == null && panel != null);
        applyButton.setEnabled(idle && hasUnappliedChanges() && selected != null);
        deleteButton.setEnabled(idle && selected != null);
        sendButton.setEnabled(idle && selected != null);
        expectButton.setEnabled(idle && panel != null);
        list.setEnabled(idle);
    }

    private void newCommand() {
        showCommand(null);
    }

    /** The command the fields define, or null with the reason on the status bar. */
    private Command createCommand() {
        // checkValue passes a field that was never edited, so a name left empty is checked here.
        if (!nameField.checkValue() || !panel.checkFields()
                || nameField.getVerifier().verify(nameField.getValue(), false) == null)
            return null;
        // Reached only after the name and the panel's fields have passed their checks.
        return panel.createCommand(nameField.getValue(), descriptionField.getValue(),
                getExpectedException());
    }

    private ModbusException getExpectedException() {
        int code = exceptionSelector.getValue();
        // The sign of the code sets the response flag: 3 gives an error response with code 3, -11
        // gives code 11 with no response.
        return code == 0 ? null : new ModbusException(Math.abs(code), null, null, code > 0);
    }

    private void add() {
        Command command = createCommand();
        if (command == null)
            return;
        // The new command is appended and its row selected, which makes the selection listener
        // show it.
        commands.add(command);
        int row = commands.size() - 1;
        listModel.fireTableRowsInserted(row, row);
        list.setRowSelectionInterval(row, row);
    }

    /** Stores the fields' changes in the selected command; false if a field is refused. */
    private boolean apply() {
        // The command is replaced, not changed in place; selected is moved to the new object so
        // the selection listener still sees the row's command as shown.
        Command command = createCommand();
        if (command == null)
            return false;
        // Apply is enabled only while a command is selected, so the row is found.
        int row = indexOf(selected);
        commands.set(row, command);
        selected = command;
        listModel.fireTableRowsUpdated(row, row);
        updateActions();
        return true;
    }

    private void delete() {
        commands.remove(indexOf(selected));
        // newCommand then clears the selection and shows a new definition.
        listModel.fireTableDataChanged();
        newCommand();
    }

    /**
     * Sends the selected command, after applying its changes, on another thread. The result is
     * shown once it is back.
     */
    private void send() {
        // Changes are stored before sending; if a field is refused nothing is sent.
        if (hasUnappliedChanges() && !apply())
            return;
        // Held so the result goes to the command that was sent.
        final Command command = selected;
        statusBar.clear();
        setState(BackendState.BUSY);
        // Any exception from send is caught and handed, with the command, to showResult through
        // invokeLater, because Swing components are touched only on the event dispatch thread.
        Thread thread = new Thread(() -> {
            Exception failure = null;
            try {
                command.send(client, settings);
            } catch (Exception e) {
                failure = e;
            }
            final Exception f = failure;
            SwingUtilities.invokeLater(() -> showResult(command, f));
        }, "Send " + command);
        // A daemon thread doesn't keep the program running after the window closes.
        thread.setDaemon(true);
        thread.start();
    }

    private void showResult(Command command, Exception failure) {
        // Back to IDLE first, which re-enables the buttons and the list.
        setState(BackendState.IDLE);
        // The row is refreshed only if the command is still in the list.
        int row = indexOf(command);
        if (row >= 0)
            listModel.fireTableRowsUpdated(row, row);
        // A failed send shows only the exception; the command's result isn't read.
        if (failure != null) {
            statusBar.showException(failure);
            return;
        }
        // A panel shows the result, and its exception on the status bar.
        Command.Result result = command.getActualResult();
        // The panel shows the result only if this command is still shown; otherwise an exception
        // goes straight to the status bar.
        if (command == selected && panel != null)
            panel.setActualResult(result);
        else if (result.getException() != null)
            statusBar.showException(result.getException());
        // A success reads, for example, "Read: OK, 2.5 ms, data 1 2" for a command without a
        // panel.
        if (result.getException() == null)
            statusBar.showMessage(command + ": " + getResultText(command) + getDataText(command));
    }

    /** The data that a command without a panel read, or "". */
    private static String getDataText(Command command) {
        StringBuilder text = new StringBuilder();
        if (command instanceof Command1) {
            // Each value of a Command1 is written in base 10, after a space.
            for (Numeric.Value value : ((Command1) command).getActualResult().getActualData())
                text.append(' ').append(value.toString(10));
        }
        else if (command instanceof Command8) {
            Command8 command8 = (Command8) command;
            // A Command8 result is one value, written in the command's radix.
            text.append(' ').append(
                    command8.getActualResult().getActualData().toString(command8.getRadix()));
        }
        // Text " 1 0" becomes ", data 1 0"; no data gives "".
        return text.length() == 0 ? "" : ", data" + text;
    }

    private void expectActual() {
        // The Expect Actual button is enabled only while a panel is shown, so panel isn't null
        // here.
        panel.expectActual();
        Command.Result actual = selected == null ? null : selected.getActualResult();
        // No actual result, or one without an exception, sets the selector to 0, "None".
        exceptionSelector.setValue(getCode(actual == null ? null : actual.getException()));
        updateActions();
    }

    private void openFile() {
        if (fileChooser.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION)
            open(fileChooser.getSelectedFile());
    }

    /** Loads a command file in place of the list; a file that fails leaves the list as it was. */
    void open(File file) {
        try {
            // The file is loaded into a separate list, so a load that throws leaves the shown list
            // and commandFile unchanged.
            List<Command> loaded = CommandFile.load(file, isTester);
            commands.clear();
            commands.addAll(loaded);
            commandFile = file;
            listModel.fireTableDataChanged();
            // Resets the window to a new definition, as the old selection no longer exists.
            newCommand();
            statusBar.clear();
            statusBar.showMessage("Loaded " + loaded.size() + " commands from " + file);
        } catch (Exception e) {
            statusBar.showException(e);
        }
    }

    /** Saves the list to the file, or to one the user chooses if null. */
    void saveFile(File file) {
        // A null file asks for one; a cancelled dialog saves nothing.
        if (file == null) {
            if (fileChooser.showSaveDialog(frame) != JFileChooser.APPROVE_OPTION)
                return;
            file = fileChooser.getSelectedFile();
        }
        try {
            CommandFile.save(file, commands);
            // commandFile changes only after a save that succeeded.
            commandFile = file;
            statusBar.clear();
            statusBar.showMessage("Saved " + commands.size() + " commands to " + file);
        } catch (Exception e) {
            statusBar.showException(e);
        }
    }

    /** Shows the log settings; after their Apply the settings file is saved. */
    private void showSettings() {
        if (settingsDialog == null) {
            // The listener is added only here, in the one-time build, so each change saves the
            // settings file once.
            LogPanel logPanel = new LogPanel(this, settings.getLogSettings(), debugging, false);
            settings.getLogSettings().addValueListener(e -> saveSettings());
            settingsDialog = WDialog.createNonModal(frame);
            settingsDialog.setTitle(product.getName() + ": Settings");
            settingsDialog.add(logPanel.getPanel());
            settingsDialog.pack();
            settingsDialog.setLocationRelativeTo(frame);
        }
        settingsDialog.setVisible(true);
    }

    private void saveSettings() {
        try {
            settings.save(settingsFile);
        } catch (Exception e) {
            statusBar.showException(e);
        }
    }

    /**
     * State changes notify the listeners before the buttons are recomputed.
     */
    private void setState(BackendState newState) {
        state = newState;
        for (BackendState.Listener listener : stateListeners)
            listener.stateChanged(newState);
        updateActions();
    }

    /** An action that shows the help on a topic. */
    public Action getHelpAction(final String helpId) {
        Action action = new AbstractAction("Help") {
            @Override
            public void actionPerformed(ActionEvent e) {
                // viewHelp returns false when no browser could be started; the reason goes on the
                // status bar.
                if (!helpViewer.viewHelp(helpId))
                    statusBar.showError("Can't show the help: no browser could be started");
            }
        };
        action.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_H);
        return action;
    }

    public HelpViewer getHelpViewer() {
        return helpViewer;
    }

    public WFrame getMainFrame() {
        return frame;
    }

    public StatusBar getStatusBar() {
        return statusBar;
    }

    public Product getProduct() {
        return product;
    }

    public void addBackendStateListener(BackendState.Listener listener) {
        stateListeners.add(listener);
    }
}
