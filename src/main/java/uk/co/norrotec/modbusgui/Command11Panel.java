/*
 * Builds the Swing form for a function 11 command, showing its slave ID and the status and event
 * count from the last reply. In tester mode it adds editable expected patterns and colours each
 * actual value that fails its pattern. Edits to the editable fields are passed on to this panel's
 * own value listeners. `setCommand` loads a command into the fields, and `createCommand` builds a
 * new one from them, carrying over the last actual result. Work is checked to run on the event
 * dispatch thread.
 */
package uk.co.norrotec.modbusgui;

import java.awt.GridBagConstraints;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.JLabel;
import javax.swing.JPanel;

import uk.co.norrotec.event.Event;
import uk.co.norrotec.event.ValueEvent;
import uk.co.norrotec.event.ValueEventSource;
import uk.co.norrotec.event.ValueListener;
import uk.co.norrotec.gui.GridBagPanel;
import uk.co.norrotec.gui.Gui;
import uk.co.norrotec.gui.MirrorField;
import uk.co.norrotec.gui.StatusBar;
import uk.co.norrotec.gui.WComponent;
import uk.co.norrotec.gui.WIntegerField;
import uk.co.norrotec.gui.WNumericField;
import uk.co.norrotec.gui.WNumericPatternField;
import uk.co.norrotec.modbus.ModbusException;
import uk.co.norrotec.util.Numeric;

public class Command11Panel implements CommandPanel
{
    private final Frontend frontend;
    private final Settings settings;
    private final ValueEventSource listeners;
    private final boolean isTester;
    private final boolean isEditor;
    /**
     * Whether mismatches are coloured. It starts true and changes only through
     * `highlightErrors(boolean)`.
     */
    private boolean highlight;
    private final StatusBar statusBar;

    private final GridBagPanel panel;
    private final WNumericField statusField;
    private final WNumericPatternField expectedStatusField;
    private final WNumericField countField;
    private final WNumericPatternField expectedCountField;
    private final WComponent<Integer> slaveIdField;
    private final JLabel actualLabel;
    private final JLabel expectedLabel;
    /**
     * Kept so `createCommand` can attach the displayed result to the command it builds.
     */
    private Command11.Result actualResult;

    public Command11Panel(Frontend frontend,
                          Settings settings,
                          StatusBar statusBar,
                          MirrorField mirrorField,
                          boolean isTester,
                          boolean isEditor)
    {
        // Swing components must be built on the event dispatch thread, and this call enforces
        // that.
        Event.checkIsEventDispatchThread();

        this.frontend = frontend;
        this.settings = settings;
        this.statusBar = statusBar;
        this.isTester = isTester;
        this.isEditor = isEditor;
        listeners = new ValueEventSource();
        highlight = true;
        actualResult = null;

        panel = new GridBagPanel();
        panel.addTitle(Command11.typeName, 3);

        // New panels start on the default slave ID from the general settings.
        int slaveId = settings.getGeneral().getSlaveId().getValue();
        slaveIdField =
            new WIntegerField(statusBar, "Slave ID", 0, 255, slaveId);
        slaveIdField.setToolTipText("Slave identifier");
        slaveIdField.setWidthChars(4);
        slaveIdField.setMnemonic(KeyEvent.VK_I);
        slaveIdField.setMirror(mirrorField);

        GridBagConstraints gbc = panel.createConstraints();
        panel.add(slaveIdField.getLabel(), gbc);
        gbc.gridx = 1;
        panel.add(slaveIdField.getComponent(), gbc);

        // The status and count fields only display reply values, so they are read-only and get no
        // value listener.
        statusField = new WNumericField(statusBar, "Status");
        statusField.setType(Numeric.Type.uint16);
        statusField.setEditable(false);
        statusField.setToolTipText("Status received in response");
        statusField.setWidthChars(8);

        countField = new WNumericField(statusBar, "Event Count");
        countField.setType(Numeric.Type.uint16);
        countField.setEditable(false);
        countField.setToolTipText("Event count received in response");
        countField.setWidthChars(8);

        if (isTester)
        {
            actualLabel = new JLabel("Actual Result");
            expectedLabel = new JLabel("Expected Result");

            expectedStatusField = new WNumericPatternField(statusBar, null,
                                                           true);
            expectedStatusField.setType(Numeric.Type.uint16);
            expectedStatusField.setToolTipText("Status expected in response");
            expectedStatusField.setWidthChars(12);
            expectedStatusField.setMirror(mirrorField, "Status");

            expectedCountField = new WNumericPatternField(statusBar, null,
                                                          true);
            expectedCountField.setType(Numeric.Type.uint16);
            expectedCountField.setToolTipText("Event count expected in response");
            expectedCountField.setWidthChars(12);
            expectedCountField.setMirror(mirrorField, "Event Count");

            // Tester layout: the column headings sit in columns 1 and 2, then each row puts the
            // label in column 0, the expected pattern in column 1 and the actual value in column
            // 2.
            gbc = panel.createConstraints();
            gbc.gridx = 1;
            panel.add(expectedLabel, gbc);
            gbc.gridx = 2;
            panel.add(actualLabel, gbc);

            gbc = panel.createConstraints();
            panel.add(statusField.getLabel(), gbc);
            gbc.gridx = 1;
            panel.add(expectedStatusField.getComponent(), gbc);
            gbc.gridx = 2;
            panel.add(statusField.getComponent(), gbc);

            gbc = panel.createConstraints();
            panel.add(countField.getLabel(), gbc);
            gbc.gridx = 1;
            panel.add(expectedCountField.getComponent(), gbc);
            gbc.gridx = 2;
            panel.add(countField.getComponent(), gbc);
        }
        else
        {
            actualLabel = null;
            expectedLabel = null;
            expectedStatusField = null;
            expectedCountField = null;
            panel.addComponent(statusField);
            panel.addComponent(countField);
        }

        // A single listener forwards every edit event unchanged, so panel listeners learn of slave
        // ID and expected pattern changes without having to register with each field.
        ValueListener listener =
            new ValueListener()
        {
            @Override
            public void valueChanged(ValueEvent event)
            {
                Event.checkIsEventDispatchThread();
                listeners.fireValueChanged(event);
            }
        };

        slaveIdField.addValueListener(listener);
        if (isTester)
        {
            expectedStatusField.addValueListener(listener);
            expectedCountField.addValueListener(listener);
        }
    }

    @Override
    public JPanel getPanel()
    {
        return panel;
    }

    @Override
    public String getTitle()
    {
        return Command11.typeName;
    }

    @Override
    public String getTag()
    {
        return Command11.tag;
    }

    @Override
    public String getName()
    {
        return Command11.typeName;
    }

    @Override
    public Action getHelpAction()
    {
        return frontend.getHelpAction("command_define");
    }

    @Override
    public void initialize()
    {
    }

    /**
     * The actual value fields follow only `enabled`. The expected fields and their heading also
     * need `editable`, so a command can be viewed without its expectations being changed.
     */
    @Override
    public void setEnabled(boolean enabled, boolean editable)
    {
        slaveIdField.setEnabled(enabled);
        statusField.setEnabled(enabled);
        countField.setEnabled(enabled);
        if (isTester)
        {
            actualLabel.setEnabled(enabled);
            expectedLabel.setEnabled(enabled && editable);
            expectedStatusField.setEnabled(enabled && editable);
            expectedCountField.setEnabled(enabled && editable);
        }
    }

    @Override
    public void highlightErrors(boolean highlight)
    {
        // The fields are recoloured only when the setting actually changes.
        if (highlight != this.highlight)
        {
            this.highlight = highlight;
            highlightErrors();
        }
    }

    @Override
    public boolean checkFields()
    {
        // Stops at the first invalid field, so later fields are not checked once one has failed.
        Event.checkIsEventDispatchThread();
        if (! slaveIdField.checkValue())
            return false;
        if (isTester)
        {
            if (! expectedStatusField.checkValue())
                return false;
            if (! expectedCountField.checkValue())
                return false;
        }
        return true;
    }

    @Override
    public void setSlaveId(int slaveId)
    {
        slaveIdField.setValue(slaveId);
    }

    /**
     * Each actual field turns to the error colour only when highlighting is on and its value fails
     * the expected pattern. An empty expected pattern matches anything, since it is the
     * default; outside tester mode nothing is highlighted.
     */
    private void highlightErrors()
    {
        if (!isTester)
            return;

        Numeric.Value actual = statusField.getValue();
        Numeric.Pattern expected = expectedStatusField.getValue();
        statusField.setBackground(highlight && ! expected.matches(actual) ?
                                  Gui.COLOUR_BACKGROUND_ERROR :
                                  Gui.COLOUR_BACKGROUND_INACTIVE);

        actual = countField.getValue();
        expected = expectedCountField.getValue();
        countField.setBackground(highlight && ! expected.matches(actual) ?
                                 Gui.COLOUR_BACKGROUND_ERROR :
                                 Gui.COLOUR_BACKGROUND_INACTIVE);
    }

    @Override
    public void setCommand(Command command)
    {
        // A null command resets the form: the default slave ID from settings, no actual values and
        // empty expected patterns.
        if (command == null)
        {
            int slaveId = settings.getGeneral().getSlaveId().getValue();
            slaveIdField.setValue(slaveId);
            setActualResult(null);
            setExpectedResult(null);
        }
        else
        {
            Command11 command11 = (Command11) command;
            slaveIdField.setValue(command11.getSlaveId());
            setActualResult(command11.getActualResult());
            setExpectedResult(command11.getExpectedResult());
        }
        // The setters above already recolour the fields; this final call covers the case where the
        // combined state differs from each step alone.
        highlightErrors();
    }

    @Override
    public void setActualResult(Command.Result result)
    {
        actualResult = (Command11.Result) result;
        // A null result clears the values and removes any error colouring. In tester mode
        // `highlightErrors` below then recomputes the colours from the cleared values.
        if (result == null)
        {
            statusField.setValue(Numeric.Type.int16.undef);
            countField.setValue(Numeric.Type.int16.undef);
            statusField.setBackground(Gui.COLOUR_BACKGROUND_INACTIVE);
            countField.setBackground(Gui.COLOUR_BACKGROUND_INACTIVE);
        }
        else
        {
            statusField.setValue(actualResult.getActualStatus());
            countField.setValue(actualResult.getActualCount());
            // For a failed exchange the values are undefined, so the exception is reported on the
            // status bar instead.
            ModbusException exception = actualResult.getException();
            if (exception != null)
                statusBar.showException(exception);
        }
        highlightErrors();
    }

    @Override
    public void expectActual()
    {
        // Copies the displayed actual values into the expected patterns, so a rerun is expected to
        // reproduce them. The colours are then recomputed against the new patterns.
        if (!isTester)
            return;
        expectedStatusField.setValue(new Numeric.Pattern(statusField.getValue()));
        expectedCountField.setValue(new Numeric.Pattern(countField.getValue()));
        highlightErrors();
    }

    private void setExpectedResult(Command.Result result)
    {
        if (!isTester)
            return;

        // Null expectations become empty patterns, which the field colouring treats as matching
        // anything.
        if (result == null)
        {
            expectedStatusField.setValue(Numeric.Type.int16.emptyPattern);
            expectedCountField.setValue(Numeric.Type.int16.emptyPattern);
        }
        else
        {
            Command11.Result result11 = (Command11.Result) result;
            expectedStatusField.setValue(result11.getExpectedStatus());
            expectedCountField.setValue(result11.getExpectedCount());
        }
        highlightErrors();
    }

    @Override
    public Command11 createCommand(String name,
                                   String description,
                                   ModbusException exception)
    {
        // The exception argument is used only in tester mode, since plain commands carry no
        // expectations.
        Command11 command;
        if (isTester)
        {
            command =
                new Command11(name,
                              description,
                              slaveIdField.getValue(),
                              exception,
                              expectedStatusField.getValue(),
                              expectedCountField.getValue());
        }
        else
        {
            command = new Command11(name, description, slaveIdField.getValue());
        }

        // The last displayed actual result is attached even though the fields may have been edited
        // since, and `Command11.equals` ignores it.
        command.setActualResult(actualResult);
        return command;
    }

    @Override
    public boolean haveValuesChanged(Command command)
    {
        // Every field is checked instead of returning early. In tester mode the command's expected
        // result must be non-null, as it is for commands built by the tester constructor.
        boolean changed = false;
        Command11 command11 = (Command11) command;
        if (slaveIdField.hasValueChanged(command11.getSlaveId()))
        {
            changed = true;
        }
        if (isTester)
        {
            Command11.Result expected = command11.getExpectedResult();
            if (expectedStatusField.hasValueChanged(expected.getExpectedStatus()))
                changed = true;
            if (expectedCountField.hasValueChanged(expected.getExpectedCount()))
            {
                changed = true;
            }
        }
        return changed;
    }

    @Override
    public void addValueListener(ValueListener listener)
    {
        listeners.addListener(listener);
    }

    @Override
    public void removeValueListener(ValueListener listener)
    {
        listeners.removeListener(listener);
    }
}
