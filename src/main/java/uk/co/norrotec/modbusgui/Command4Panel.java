/*
 * Builds and drives the editing panel for Modbus function 4, Read Input Registers. Fields for
 * slave ID, start address, count, numeric type and radix sit beside a table of received values,
 * and in tester mode expected values, backed by a CommandRegisterTableModel. Each field listener
 * pushes settled values into the model and then relays every event, settled or still changing, to
 * this panel's own listeners. setCommand loads a Command4 into the fields and model, or loads
 * defaults when given null. createCommand builds a Command4 back from the fields and carries over
 * the last actual result, and haveValuesChanged compares the fields against a command.
 */
package uk.co.norrotec.modbusgui;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.KeyEvent;

import javax.swing.Action;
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
import uk.co.norrotec.modbus.BigValueFlags;
import uk.co.norrotec.modbus.ModbusException;
import uk.co.norrotec.util.Numeric;

/**
 * Define Command type 4 dialog panel.
 */
public class Command4Panel implements CommandPanel {

    private final Frontend frontend;
    private final Settings settings;
    /**
     * Relay target for outside listeners; every event from the fields, selectors, value panel and
     * big-value setting is forwarded here.
     */
    private final ValueEventSource listeners;
    /**
     * When true, expected data is shown, loaded, compared and written into created commands; when
     * false all expected-result handling is skipped.
     */
    private final boolean isTester;
    private final boolean isEditor;
    private final StatusBar statusBar;
    private final GridBagPanel panel;
    private final CommandRegisterTableModel model;
    private final CommandValuePanel valuePanel;
    private final RadixSelector radixSelector;
    private final WComponent<Integer> addressField;
    private final WComponent<Integer> countField;
    private final TypeSelector typeSelector;
    private final WComponent<Integer> slaveIdField;
    /**
     * Last result passed to setActualResult, null until then; createCommand copies it into each
     * command it builds.
     */
    private Command4.Result actualResult;

    public Command4Panel(Frontend frontend, Settings settings,
            StatusBar statusBar, MirrorField mirror, boolean isTester,
            boolean isEditor) {
        // Construction must happen on the Swing event dispatch thread, as the Swing components
        // created below require.
        Event.checkIsEventDispatchThread();
        this.frontend = frontend;
        this.settings = settings;
        this.statusBar = statusBar;
        this.isTester = isTester;
        this.isEditor = isEditor;
        this.listeners = new ValueEventSource();
        this.actualResult = null;

        panel = new GridBagPanel();
        // The title text repeats the strings returned by getTitle and getName, so change them
        // together.
        panel.addTitle("4 Read Input Registers", 3);
        GridBagPanel inputPanel = new GridBagPanel();
        GridBagConstraints c = panel.createConstraints();
        c.insets = new Insets(2, 0, 2, 5);
        // Input fields share a nested panel spanning two grid columns; the value table is placed
        // later at gridx 2 beside it.
        c.gridwidth = 2;
        panel.add(inputPanel, c);

        // The initial slave ID comes from the general settings; the field accepts 0 to 255.
        int slaveId = settings.getGeneral().getSlaveId().getValue();
        slaveIdField =
                new WIntegerField(statusBar, "Slave ID", 0, 255, slaveId);
        slaveIdField.setToolTipText("Slave identifier");
        slaveIdField.setWidthChars(4);
        slaveIdField.setMnemonic(KeyEvent.VK_I);
        slaveIdField.setMirror(mirror);
        inputPanel.addComponent(slaveIdField);

        // The range 0 to 65535 covers the 16-bit Modbus register address space.
        addressField =
                new WIntegerField(statusBar, "Address", 0, 65535, 0);
        addressField.setToolTipText("Address of first register");
        addressField.setWidthChars(8);
        addressField.setMnemonic(KeyEvent.VK_A);
        addressField.setMirror(mirror);
        inputPanel.addComponent(addressField);

        // Count defaults to one register; the model's row count follows this field through
        // setSize.
        countField = new WIntegerField(statusBar, "Count", 0, 65535, 1);
        countField.setToolTipText("Number of values");
        countField.setWidthChars(8);
        countField.setMnemonic(KeyEvent.VK_O);
        countField.setMirror(mirror);
        inputPanel.addComponent(countField);

        typeSelector = TypeSelector.create(true, true);
        inputPanel.addComponent(typeSelector);

        radixSelector = new RadixSelector(true);
        radixSelector.setRadix(10);
        inputPanel.addComponent(radixSelector);

        // The model is seeded from the fields' current values so table and fields agree before any
        // listener fires.
        model = new CommandRegisterTableModel(settings.getBigValue()
                .getValue(), addressField.getValue(), typeSelector.getValue(),
                radixSelector.getValue(), countField.getValue(), isTester,
                isEditor, false);
        valuePanel =
                new CommandValuePanel("Received Data", model, statusBar,
                        mirror, 10, isEditor);
        c.gridx = 2;
        c.gridwidth = 1;
        c.insets = new Insets(2, 5, 2, 5);
        panel.add(valuePanel, c);

        // Slave ID and value-table changes do not affect the model layout, so this listener only
        // relays them.
        ValueListener listener = new ValueListener() {

            @Override
            public void valueChanged(ValueEvent event) {
                Event.checkIsEventDispatchThread();
                listeners.fireValueChanged(event);
            }
        };

        slaveIdField.addValueListener(listener);
        valuePanel.addValueListener(listener);

        typeSelector.addValueListener(new ValueListener() {

            @Override
            public void valueChanged(ValueEvent event) {
                // Only settled changes update the model; changing events are still relayed.
                // setEnabled(true, true) re-applies the radix rule for the new type, e.g. choosing
                // a float type disables the radix selector and forces radix 10.
                if (!event.isChanging()) {
                    Numeric.Type type = typeSelector.getValue();
                    model.setType(type);
                    setEnabled(true, true);
                }
                listeners.fireValueChanged(event);
            }
        });

        radixSelector.addValueListener(new ValueListener() {

            @Override
            public void valueChanged(ValueEvent event) {
                if (!event.isChanging()) {
                    int radix = radixSelector.getValue();
                    model.setRadix(radix);
                }
                listeners.fireValueChanged(event);
            }
        });

        addressField.addValueListener(new ValueListener() {

            @Override
            public void valueChanged(ValueEvent event) {
                if (!event.isChanging()) {
                    int address = addressField.getValue();
                    model.setAddress(address);
                }
                listeners.fireValueChanged(event);
            }
        });

        countField.addValueListener(new ValueListener() {

            @Override
            public void valueChanged(ValueEvent event) {
                if (!event.isChanging()) {
                    int count = countField.getValue();
                    model.setSize(count);
                }
                listeners.fireValueChanged(event);
            }
        });

        // The big-value flags are a shared setting, so a change made elsewhere updates this
        // panel's model too.
        settings.getBigValue().addValueListener(new ValueListener() {

            @Override
            public void valueChanged(ValueEvent event) {
                if (!event.isChanging()) {
                    BigValueFlags flags = settings.getBigValue().getValue();
                    model.setBigValueFlags(flags);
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
        return "4 Read Input Registers";
    }

    @Override
    public String getTag() {
        return "cmd_4";
    }

    @Override
    public String getName() {
        return "4 Read Input Registers";
    }

    @Override
    public Action getHelpAction() {
        // Help points to the shared command-definition topic, not one specific to function 4.
        return frontend.getHelpAction("command_define");
    }

    @Override
    public void initialize() {
        // nothing to do
    }

    @Override
    public void setEnabled(boolean enabled, boolean resultEnabled) {
        slaveIdField.setEnabled(enabled);
        typeSelector.setEnabled(enabled);
        Numeric.Type type = typeSelector.getValue();
        // Float and int1 values are shown only in decimal, so the radix is locked at 10 in both
        // selector and model whatever enabled says. Example: type int1 with enabled true still
        // leaves the radix selector disabled.
        if (type.isFloat() || (type == Numeric.Type.int1)) {
            radixSelector.setEnabled(false);
            radixSelector.setRadix(10);
            model.setRadix(10);
        }
        else {
            radixSelector.setEnabled(enabled);
        }
        countField.setEnabled(enabled);
        addressField.setEnabled(enabled);
        valuePanel.setEnabled(enabled);
        // An open cell edit is cancelled when the panel is disabled or results are hidden, so no
        // half-typed value remains.
        if (!enabled || !resultEnabled) {
            valuePanel.cancelEditing();
        }
        model.enableExpected(resultEnabled);
    }

    @Override
    public void highlightErrors(boolean enable) {
        valuePanel.highlightErrors(enable);
    }

    @Override
    public boolean checkFields() {
        Event.checkIsEventDispatchThread();
        // Checks run in field order and stop at the first failure; the final stopEditing commits
        // any open table edit and fails if that edit cannot be committed.
        if (!slaveIdField.checkValue()) {
            return false;
        }
        if (!typeSelector.checkValue()) {
            return false;
        }
        if (!radixSelector.checkValue()) {
            return false;
        }
        if (!countField.checkValue()) {
            return false;
        }
        if (!addressField.checkValue()) {
            return false;
        }
        if (!valuePanel.stopEditing()) {
            return false;
        }
        return true;
    }

    @Override
    public void setSlaveId(int slaveId) {
        slaveIdField.setValue(slaveId);
    }

    @Override
    public void setCommand(Command command) {
        // A null command resets to defaults: settings slave ID, address 0, count 1, int16, radix
        // 10, and no actual or expected data. The model receives the same values directly.
        if (command == null) {
            int slaveId = settings.getGeneral().getSlaveId().getValue();
            slaveIdField.setValue(slaveId);
            addressField.setValue(0);
            countField.setValue(1);
            Numeric.Type type = Numeric.Type.int16;
            typeSelector.setValue(type);
            radixSelector.setValue(10);
            model.setAddress(0);
            model.setType(type);
            model.setRadix(10);
            model.setSize(1);
            setActualResult(null);
            setExpectedResult(null);
        }
        else {
            // Any command other than a Command4 makes this cast throw ClassCastException.
            Command4 command4 = (Command4) command;
            slaveIdField.setValue(command4.getSlaveId());
            addressField.setValue(command4.getAddress());
            countField.setValue(command4.getCount());
            typeSelector.setValue(command4.getType());
            radixSelector.setValue(command4.getRadix());
            model.setAddress(command4.getAddress());
            model.setType(command4.getType());
            model.setRadix(command4.getRadix());
            model.setSize(command4.getCount());
            setActualResult(command4.getActualResult());
            setExpectedResult(command4.getExpectedResult());
        }
    }

    /**
     * Set actual result for display.
     *
     * @param result result to display
     */
    @Override
    public void setActualResult(Command.Result result) {
        actualResult = (Command4.Result) result;
        // A null result clears all model data; otherwise actual data is shown even when an
        // exception is also reported on the status bar.
        if (result == null) {
            model.reset();
        }
        else {
            model.setActualData(actualResult.getActualData());
            ModbusException exception = actualResult.getException();
            if (exception != null) {
                statusBar.showException(exception);
            }
        }
    }

    /**
     * Set expected result for display.
     *
     * @param result result to display
     */
    private void setExpectedResult(Command.Result result) {
        // Outside tester mode expected data is ignored. Any open cell edit is cancelled before the
        // expected data is replaced.
        if (isTester) {
            valuePanel.cancelEditing();
            if (result == null) {
                model.resetExpected();
            }
            else {
                Command4.Result result4 = (Command4.Result) result;
                model.setExpectedData(result4.getExpectedData());
            }
        }
    }

    @Override
    public void expectActual() {
        // Copies the received values into the expected column, so a good run can be accepted as
        // the reference.
        if (!isTester) {
            return;
        }
        model.setExpectedData(model.getActualData());
    }

    /**
     * Create command from panel fields.
     *
     * @param name command name
     * @param description command description
     * @param e expected exception
     */
    @Override
    public Command4 createCommand(String name, String description,
            ModbusException e) {
        Command4 command;
        // Only tester commands carry the expected exception e and the table's expected data;
        // otherwise e is dropped.
        if (isTester) {
            command =
                    new Command4(name, description, slaveIdField.getValue(),
                            addressField.getValue(), countField.getValue(),
                            typeSelector.getValue(), radixSelector.getValue(),
                            e, model.getExpectedData());
        }
        else {
            command =
                    new Command4(name, description, slaveIdField.getValue(),
                            addressField.getValue(), countField.getValue(),
                            typeSelector.getValue(), radixSelector.getValue());
        }
        // The last displayed result, possibly null, travels with the new command.
        command.setActualResult(actualResult);
        return command;
    }

    /**
     * Check whether field values have changed.
     *
     * @param command command to check against
     * @return true if fields have changed
     */
    @Override
    public boolean haveValuesChanged(Command command) {
        // Every field is compared with no early return; the result is true if any differs.
        boolean changed = false;
        Command4 command4 = (Command4) command;
        if (slaveIdField.hasValueChanged(command4.getSlaveId())) {
            changed = true;
        }
        if (addressField.hasValueChanged(command4.getAddress())) {
            changed = true;
        }
        if (countField.hasValueChanged(command4.getCount())) {
            changed = true;
        }
        if (typeSelector.hasValueChanged(command4.getType())) {
            changed = true;
        }
        if (radixSelector.hasValueChanged(command4.getRadix())) {
            changed = true;
        }
        // In tester mode the command must carry an expected result, since its data is read without
        // a null check.
        if (isTester) {
            Command4.Result result = command4.getExpectedResult();
            if (valuePanel.haveExpectedValuesChanged(result.getExpectedData())) {
                changed = true;
            }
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
