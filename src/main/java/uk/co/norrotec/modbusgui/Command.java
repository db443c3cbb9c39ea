package uk.co.norrotec.modbusgui;

import java.io.IOException;

import uk.co.norrotec.modbus.ModbusClient;
import uk.co.norrotec.modbus.ModbusException;
import uk.co.norrotec.util.ValueException;
import uk.co.norrotec.xml.Xml;

/**
 * A Modbus command that the tester sends: its expected result (tester mode only) and the actual
 * result of its last send. Each implementation also has the public static fields tag and
 * typeName and a static getXmlLoader(Xml.Receiver&lt;Command&gt;, boolean isTester).
 */
public interface Command<R extends Command.Result> extends Xml.Savable {

    /**
     * The result of a send, or the result that a command is expected to give.
     */
    interface Result {

        /** The exception the send gave, or null. */
        ModbusException getException();

        /** Response time in nanoseconds; 0 for a failed send or an expected result. */
        long getResponseTime();

        /** Called on the expected result with an actual result: true if the actual one passes. */
        boolean matches(Command.Result other);
    }

    /** The result of the last send, or null. */
    R getActualResult();

    /** The expected result, or null outside tester mode. */
    R getExpectedResult();

    String getDescription();

    String getTypeName();

    String getTag();

    /**
     * Send the command and store the actual result. A Modbus exception response or a timeout
     * becomes a result holding that exception; other failures are thrown.
     */
    void send(ModbusClient client, Settings settings)
            throws InterruptedException, IOException, ValueException;

    /** Save the command's fields, as children of the element named by its tag. */
    @Override
    void save(Xml.Saver saver) throws IOException;
}
