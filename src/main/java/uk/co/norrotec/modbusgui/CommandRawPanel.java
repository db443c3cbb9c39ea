/*
 * Builds the Swing editor for a command that sends raw data bytes and, in tester mode, also edits
 * the bytes expected back and compares them with those actually received. Count fields and byte
 * tables are kept in step through value listeners: a finished table edit updates its count field,
 * and a finished count edit resizes its table(s); each of these four listeners also forwards the
 * event to this panel's own listeners. setCommand loads a CommandRaw into the widgets,
 * createCommand builds one back from them, and haveValuesChanged compares the two. The latest
 * actual result is kept so that a newly created command carries it over.
 */
package uk.co.norrotec.modbusgui;

import java.awt.GridBagConstraints;
import java.awt.Insets;

import javax.swing.Action;
import javax.swing.BoxLayout;
import javax.swing.JPanel;

import uk.co.norrotec.event.Event;
import uk.co.norrotec.event.ValueEvent;
import uk.co.norrotec.event.ValueEventSource;
import uk.co.norrotec.event.ValueListener;
import uk.co.norrotec.gui.GridBagPanel;
import uk.co.norrotec.gui.MirrorField;
import uk.co.norrotec.gui.StatusBar;
import uk.co.norrotec.gui.WComponent;
import uk.co.norrotec.gui.WIntegerField;
import uk.co.norrotec.modbus.ModbusException;
import uk.co.norrotec.util.Numeric;

public class CommandRawPanel implements CommandPanel {
    private final GridBagPanel panel;
    private final Frontend frontend;
    private final ValueEventSource listeners;
    /**
     * When true the expected-receive table and receive count field are shown and saved into
     * commands; when false they are still built but never added to the layout.
     */
    private final boolean isTester;
    private final boolean isEditor;
    private final StatusBar statusBar;
    private final ByteTablePanel sendPanel;
    private final ByteTablePanel actualReceivePanel;
    private final ByteTablePanel expectedReceivePanel;
    private final WComponent<Integer> sendCountField;
    private final WComponent<Integer> receiveCountField;
    /**
     * Last result passed to setActualResult, or null; createCommand copies it onto each command it
     * builds.
     */
    private CommandRaw.Result actualResult;

    public CommandRawPanel(Frontend frontend, StatusBar statusBar,
            MirrorField mirror, boolean isTester, boolean isEditor) {
        // Swing components are created and wired below, so construction is checked to be on the
        // event dispatch thread first.
        Event.checkIsEventDispatchThread();

        this.frontend = frontend;
        this.statusBar = statusBar;
        this.isTester = isTester;
        this.isEditor = isEditor;
        listeners = new ValueEventSource();
        actualResult = null;

        panel = new GridBagPanel();
        // The title spans three columns: two for the text panel and one for the table column at
        // gridx 2.
        panel.addTitle(getTitle(), 3);

        GridBagPanel textPanel = new GridBagPanel();
        // The same constraints object is reused for the table column further down, with its
        // column, width and insets changed.
        GridBagConstraints gbc = panel.createConstraints();
        gbc.insets = new Insets(2, 0, 2, 5);
        gbc.gridwidth = 2;
        panel.add(textPanel, gbc);

        // The send count accepts 1 up to CommandRaw.MAX_BYTES and starts at 1.
        sendCountField = new WIntegerField(statusBar, "Send count", 1,
                CommandRaw.MAX_BYTES, 1);
        sendCountField
                .setToolTipText("Number of data bytes to send");
        sendCountField.setWidthChars(6);
        sendCountField.setMnemonic('O');
        sendCountField.setMirror(mirror);
        textPanel.addComponent(sendCountField);

        final int maxExpectedReceive = 65533;
        // The receive count may be 0, meaning no expected data; the field is created even outside
        // tester mode because the listeners and setActualResult read it.
        receiveCountField = new WIntegerField(statusBar, "Receive count", 0,
                maxExpectedReceive, 0);
        receiveCountField.setToolTipText("Expected number of data bytes");
        receiveCountField.setWidthChars(6);
        receiveCountField.setMnemonic('O');
        receiveCountField.setMirror(mirror);
        if (isTester)
            textPanel.addComponent(receiveCountField);

        final JPanel tablePanel = new JPanel();
        gbc.gridx = 2;
        gbc.gridwidth = 1;
        gbc.insets = new Insets(2, 5, 2, 5);
        panel.add(tablePanel, gbc);

        tablePanel.setLayout(new BoxLayout(tablePanel, BoxLayout.Y_AXIS));

        sendPanel = new ByteTablePanel("Send Data", 1, isEditor, true, false,
                statusBar, isTester ? 4 : 5);
        tablePanel.add(sendPanel);

        // Built in every mode so the listeners and comparisons always have a table to work on, but
        // only added to the layout when isTester is set.
        expectedReceivePanel = new ByteTablePanel("Expected Received Data",
                0, isEditor, true,
                true, statusBar, 4);
        if (isTester) {
            tablePanel.add(expectedReceivePanel);
            actualReceivePanel = new ByteTablePanel("Actual Received Data",
                    0, isEditor, false,
                    true, statusBar, 4);
        } else
            actualReceivePanel = new ByteTablePanel("Received Data",
                    0, isEditor, false,
                    true, statusBar, 5);
        tablePanel.add(actualReceivePanel);

        new ValueListener() {
            @Override
            public void valueChanged(ValueEvent event) {
                Event.checkIsEventDispatchThread();
                listeners.fireValueChanged(event);
            }
        };

        // Only on a finished edit does the send count follow the table, e.g. a table grown to 8
        // bytes sets the field to 8.
        sendPanel.addValueListener(new ValueListener() {
            @Override
            public void valueChanged(ValueEvent event) {
                if (!event.isChanging())
                    sendCountField.setValue(sendPanel.getData().length);
                listeners.fireValueChanged(event);
            }
        });

        // The reverse direction: a finished count of 3 sets the send table to 3 entries.
        sendCountField.addValueListener(new ValueListener() {
            @Override
            public void valueChanged(ValueEvent event) {
                if (!event.isChanging())
                    sendPanel.setSize(sendCountField.getValue());
                listeners.fireValueChanged(event);
            }
        });

        // A finished edit of the expected table updates the receive count and hands the same data
        // to the actual table as its comparison data.
        expectedReceivePanel.addValueListener(new ValueListener() {
            @Override
            public void valueChanged(ValueEvent event) {
                if (!event.isChanging()) {
                    Numeric.Value[] data = expectedReceivePanel.getData();
                    receiveCountField.setValue(data.length);
                    actualReceivePanel.setCompareData(data);
                }
                listeners.fireValueChanged(event);
            }
        });

        // Both receive tables are resized to the same count, then the comparison data is taken
        // from the resized expected table so the two stay aligned.
        receiveCountField.addValueListener(new ValueListener() {
            @Override
            public void valueChanged(ValueEvent event) {
                if (!event.isChanging()) {
                    int size = receiveCountField.getValue();
                    expectedReceivePanel.setSize(size);
                    actualReceivePanel.setSize(size);
                    Numeric.Value[] data = expectedReceivePanel.getData();
                    actualReceivePanel.setCompareData(data);
                }
                listeners.fireValueChanged(event);
            }
        });
    }

    @Override
    public JPanel getPanel() {
        return panel;
    }

    @Override
    public String getTitle() {
        return "Send Raw Data";
    }

    @Override
    public String getTag() {
        return "cmd_raw";
    }

    /**
     * Get command text.
     */
    @Override
    public String getName() {
        return "Send Raw Data";
    }

    @Override
    public Action getHelpAction() {
        return frontend.getHelpAction("comdef_raw");
    }

    @Override
    public void initialize() {
    }

    /**
     * The receive count and expected table need both sending and receiving enabled; the send
     * widgets need only sending.
     */
    @Override
    public void setEnabled(boolean sendEnable, boolean receiveEnabled) {
        sendPanel.setEnabled(sendEnable);
        sendCountField.setEnabled(sendEnable);
        actualReceivePanel.setEnabled(sendEnable);
        receiveCountField.setEnabled(sendEnable && receiveEnabled);
        actualReceivePanel.setEnabled(sendEnable);
        expectedReceivePanel.setEnabled(sendEnable && receiveEnabled);
    }

    @Override
    public void highlightErrors(boolean highlight) {
    }

    /**
     * Stopping an edit commits a cell still being typed; checks run in this order and the method
     * returns false at the first one that fails, with the receive count checked even when hidden.
     */
    @Override
    public boolean checkFields() {
        Event.checkIsEventDispatchThread();
        if (!sendPanel.stopEditing())
            return false;
        if (!sendCountField.checkValue())
            return false;
        if (!receiveCountField.checkValue())
            return false;
        if (!expectedReceivePanel.stopEditing())
            return false;
        return true;
    }

    @Override
    public void setSlaveId(int id) {
    }

    @Override
    public void setCommand(Command command) {
        // With no command the panel falls back to a one-byte send table and clears both expected
        // and actual results.
        if (command == null) {
            sendCountField.setValue(1);
            sendPanel.setSize(1);
            sendPanel.reset();
            setExpectedResult(null);
            setActualResult(null);
        } else {
            CommandRaw raw = (CommandRaw) command;

            sendCountField.setValue(raw.getSendData().length);
            // The array is cloned so the send table holds its own array rather than the command's.
            sendPanel.setData(raw.getSendData().clone());
            setExpectedResult(raw.getExpectedResult());
            setActualResult(raw.getActualResult());
        }
    }

    @Override
    public void setActualResult(Command.Result result) {
        // The cast requires a CommandRaw.Result or null; any other result type throws
        // ClassCastException.
        actualResult = (CommandRaw.Result) result;

        if (result == null) {
            // In tester mode the cleared actual table is sized to the receive count so its rows
            // line up with the expected ones.
            if (isTester) {
                actualReceivePanel.setSize(receiveCountField.getValue());
            }
            actualReceivePanel.reset();
        } else {
            Numeric.Value[] data = actualResult.getReceiveData();
            actualReceivePanel.setData(data);
            ModbusException exception = actualResult.getException();
            // An exception carried in the result is shown in the status bar while its received
            // data is still displayed.
            if (exception != null)
                statusBar.showException(exception);
        }
    }

    private void setExpectedResult(Command.Result expectedResult) {
        if (!isTester)
            return;
        // With no expected result the expected table is emptied, the count set to 0 and comparison
        // in the actual table turned off.
        if (expectedResult == null) {
            expectedReceivePanel.reset();
            receiveCountField.setValue(0);
            expectedReceivePanel.setSize(0);
            actualReceivePanel.setCompareData(null);
        } else {
            Numeric.Value[] data = ((CommandRaw.Result) expectedResult).getReceiveData();
            expectedReceivePanel.setData(data);
            receiveCountField.setValue(data.length);
            actualReceivePanel.setCompareData(data);
        }
    }

    @Override
    public void expectActual() {
        if (!isTester)
            return;
        // Copies the bytes actually received into the expected table, e.g. 4 received bytes set
        // the receive count to 4 and become the comparison data.
        Numeric.Value[] data = actualReceivePanel.getData();
        expectedReceivePanel.setData(data);
        receiveCountField.setValue(data.length);
        actualReceivePanel.setCompareData(data);
    }

    @Override
    public CommandRaw createCommand(String name, String description,
            ModbusException exception) {
        CommandRaw result;
        // A tester command also carries the exception argument and the expected receive data;
        // otherwise only the send data is stored.
        if (isTester) {
            result = new CommandRaw(name, description, sendPanel.getData(),
                    exception, expectedReceivePanel.getData());
        } else {
            result = new CommandRaw(name, description, sendPanel.getData());
        }
        result.setActualResult(actualResult);
        return result;
    }

    @Override
    public boolean haveValuesChanged(Command command) {
        // All checks run even after one finds a difference, and the combined result is returned.
        boolean changed = false;
        CommandRaw rawCommand = (CommandRaw) command;

        if (sendCountField.hasValueChanged(rawCommand.getSendData().length))
            changed = true;
        if (sendPanel.haveValuesChanged(rawCommand.getSendData()))
            changed = true;
        if (isTester) {
            // In tester mode the command must hold an expected result, since its receive data is
            // read without a null check.
            CommandRaw.Result result = rawCommand.getExpectedResult();
            if (expectedReceivePanel.haveValuesChanged(result.getReceiveData()))
                changed = true;
        }
        return changed;
    }

    @Override
    public void addValueListener(ValueListener listener) {
        listeners.addListener(listener);
    }

    @Override
    public void removeValueListener(ValueListener listener) {
        listeners.removeListener(listener);
    }

}
