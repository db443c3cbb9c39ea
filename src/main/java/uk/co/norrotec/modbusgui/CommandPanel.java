package uk.co.norrotec.modbusgui;

import javax.swing.Action;
import javax.swing.JPanel;

import uk.co.norrotec.event.ValueListener;
import uk.co.norrotec.modbus.ModbusException;

/**
 * A panel that defines one type of command and shows its results. Its methods run on the event
 * dispatch thread.
 */
public interface CommandPanel {

    JPanel getPanel();

    String getTitle();

    /** The tag of the command type, as in command files. */
    String getTag();

    /** The name of the command type. */
    String getName();

    Action getHelpAction();

    /** Called once, after the panel has been put in its window. */
    void initialize();

    /**
     * @param enabled true if the command's fields can be edited
     * @param editable true if the expected result can be edited as well
     */
    void setEnabled(boolean enabled, boolean editable);

    /** Turns the marking of actual values that fail the expected ones on or off. */
    void highlightErrors(boolean highlight);

    /** @return false, with the reason on the status bar, if a field holds a bad value */
    boolean checkFields();

    void setSlaveId(int slaveId);

    /** Shows a command of this panel's type, or the defaults for a new one if null. */
    void setCommand(Command command);

    /** Shows the actual result of the command, or clears it if null. */
    void setActualResult(Command.Result result);

    /** Copies the actual result into the expected one (tester mode). */
    void expectActual();

    /** Builds a command from the fields, keeping the actual result shown. */
    Command createCommand(String name, String description,
            ModbusException expectedException);

    /** @return true if the fields differ from the given command */
    boolean haveValuesChanged(Command command);

    /** Listeners are told of every edit of the fields. */
    void addValueListener(ValueListener listener);

    void removeValueListener(ValueListener listener);
}
