/*
 * Models a Modbus function 5, Write Single Coil, test command holding a slave ID, coil address and
 * the boolean to write. send builds a ModbusMaster over a private Model that supplies that
 * boolean, writes the coil and records either the response time or the ModbusException as the
 * actual result. save writes the fields as XML children, and XmlLoader collects the same children
 * and builds the command when its element ends. Only tester-mode commands carry an expected
 * result; the actual result is the one mutable state, null until send or setActualResult.
 */
package uk.co.norrotec.modbusgui;

import java.io.IOException;

import uk.co.norrotec.modbus.BigValueFlags;
import uk.co.norrotec.modbus.ModbusClient;
import uk.co.norrotec.modbus.ModbusException;
import uk.co.norrotec.modbus.ModbusMaster;
import uk.co.norrotec.modbus.ModbusModel;
import uk.co.norrotec.util.ValueException;
import uk.co.norrotec.xml.Xml;

/**
 * Write Single Coil test command.
 */
public class Command5 implements Command<CommandResult> {

    /** Identification tag for Xml file format. */
    public static final String tag = "cmd_5";

    /** Human-readable type name. */
    public static final String typeName = "5 Write Single Coil";

    private final String name;
    private final String description;
    private final int slaveId;
    private final int address;
    private final boolean value;
    private CommandResult actualResult;
    /**
     * Null for commands built without an expected exception, i.e. outside tester mode.
     */
    private final CommandResult expectedResult;

    /**
     * Minimal model giving the master the one coil value to write; every address reports the same
     * value, so the address passed to writeCoil always finds the command's value.
     */
    private static class Model extends ModbusModel {

        private boolean value;

        Model(boolean value, BigValueFlags flags) {
            super(flags, null);
            this.value = value;
            // Sizing the coil map to 65536 puts every 16-bit address, 0 to 65535, inside the map.
            getAddressMap().getCoilMap().setSize(65536);
        }

        @Override
        public int getValueSize(int address) {
            return 0;
        }

        @Override
        public int getCoilValueSize() {
            return 0;
        }

        @Override
        public boolean isSigned(int address) throws ModbusException {
            return false;
        }

        @Override
        public int getRadix(int address) throws ModbusException {
            return 10;
        }

        @Override
        public long getLongValue(int address) {
            // The address is ignored: true yields 255 and false yields 0 for any coil.
            return value ? 255L : 0;
        }
    }

    Command5(String name, String description, int slaveId, int address,
            boolean value, ModbusException exception) {
        this.name = name;
        this.description = description;
        this.slaveId = slaveId;
        this.address = address;
        this.value = value;
        // Tester form: the expected result wraps the exception the device is expected to return.
        this.expectedResult = CommandResult.create(exception);
        this.actualResult = null;
    }

    /**
     * Non-tester form: no expected result is kept.
     */
    Command5(String name, String description, int slaveId, int address,
            boolean value) {
        this.name = name;
        this.description = description;
        this.slaveId = slaveId;
        this.address = address;
        this.value = value;
        this.expectedResult = null;
        this.actualResult = null;
    }

    public int getSlaveId() {
        return slaveId;
    }

    public int getAddress() {
        return address;
    }

    public boolean getValue() {
        return value;
    }

    @Override
    public CommandResult getActualResult() {
        return actualResult;
    }

    public void setActualResult(CommandResult result) {
        actualResult = result;
    }

    @Override
    public CommandResult getExpectedResult() {
        return expectedResult;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null) {
            return false;
        }
        if (o.getClass() != getClass()) {
            return false;
        }
        Command5 that = (Command5) o;
        // The actual result is left out of the comparison, so a command stays equal to itself
        // before and after send. name and description must be non-null.
        if (!that.name.equals(name)) {
            return false;
        }
        if (!that.description.equals(description)) {
            return false;
        }
        if (that.slaveId != slaveId) {
            return false;
        }
        if (that.address != address) {
            return false;
        }
        if (that.value != value) {
            return false;
        }
        if (expectedResult == null) {
            return (that.expectedResult == null);
        }
        return expectedResult.equals(that.expectedResult);
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals except expectedResult; equal commands share all of them,
        // so their hashes match.
        int hash = 3;
        hash = 29 * hash + name.hashCode();
        hash = 29 * hash + description.hashCode();
        hash = 29 * hash + slaveId;
        hash = 29 * hash + address;
        hash = 29 * hash + (value ? 1 : 0);
        return hash;
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public String getTypeName() {
        return typeName;
    }

    @Override
    public String getTag() {
        return tag;
    }

    @Override
    public void send(ModbusClient client, Settings settings)
            throws InterruptedException, IOException, ValueException {
        try {
            // Settings are read on every send, so changes made between sends take effect.
            BigValueFlags bigValueFlags =
                    settings.getBigValue().getValue();
            GeneralSettings general = settings.getGeneral();
            int maxPdu = general.getMaxPdu().getValue();
            boolean checkCountLimits =
                    general.getCheckCountLimits().getValue();
            boolean strictChecking =
                    general.getStrictChecking().getValue();
            boolean allowLongMessages =
                    general.getAllowLongMessages().getValue();
            Model model = new Model(value, bigValueFlags);
            ModbusMaster master =
                    new ModbusMaster(model, client, slaveId, maxPdu,
                        checkCountLimits, strictChecking, allowLongMessages,
                        false);
            // The master takes the value to write from the model at this address; with value true
            // the model reports 255.
            master.writeCoil(address);
            actualResult = CommandResult.create(master.getResponseTime());
        }
        catch (ModbusException exception) {
            // A Modbus error is stored as the actual result rather than thrown; interrupts, I/O
            // and value errors propagate and leave the previous actual result unchanged.
            actualResult = CommandResult.create(exception);
        }
    }

    @Override
    public void save(Xml.Saver saver) throws IOException {
        // Element names match those XmlLoader accepts; result is written only when an expected
        // result exists.
        saver.saveValue("name", name);
        saver.saveValue("description", description);
        saver.saveValue("slaveid", slaveId);
        saver.saveValue("address", address);
        saver.saveValue("value", value);
        if (expectedResult != null) {
            saver.saveValue("result", expectedResult);
        }
    }

    public static Xml.Loader getXmlLoader(Xml.Receiver<Command> receiver,
            boolean isTester) {
        return new XmlLoader(receiver, isTester);
    }

    /**
     * Accumulates child element values, then builds one Command5 in end and passes it to the
     * receiver.
     */
    private static class XmlLoader extends Xml.AbstractLoader {

        private final Xml.Receiver<Command> receiver;
        private final boolean isTester;
        private String name;
        private String description;
        private int slaveId;
        private int address;
        private boolean value;
        private ModbusException exception;

        XmlLoader(final Xml.Receiver<Command> receiver, boolean isTester) {
            this.receiver = receiver;
            this.isTester = isTester;
            // An empty name marks it as not yet loaded; slave ID defaults to 1, address to 0 and
            // value to false when their elements are absent.
            name = "";
            description = "";
            slaveId = 1;
            address = 0;
            value = false;
            exception = null;
        }

        @Override
        public Xml.Loader startChild(String key) {
            // Keys match case-insensitively; any key not recognised returns null.
            if (key.equalsIgnoreCase("name")) {
                return new Xml.StringLoader(new Xml.Receiver<String>() {
                    @Override
                    public void receive(String s)
                            throws ValueException {
                        if (s.equals("")) {
                            throw new ValueException("Name missing");
                        }
                        name = s;
                    }
                });
            }
            if (key.equalsIgnoreCase("description")) {
                return new Xml.StringLoader(new Xml.Receiver<String>() {
                    @Override
                    public void receive(String s)
                            throws ValueException {
                        description = s;
                    }
                });
            }
            if (key.equalsIgnoreCase("slaveid")) {
                // Slave ID and address are bounded to 0..255 and 0..65535 by the integer loaders.
                return new Xml.IntegerLoader(0, 255,
                        new Xml.Receiver<Integer>() {
                    @Override
                    public void receive(Integer i) {
                        slaveId = i;
                    }
                });
            }
            if (key.equalsIgnoreCase("address")) {
                return new Xml.IntegerLoader(0, 65535,
                        new Xml.Receiver<Integer>() {
                    @Override
                    public void receive(Integer i) {
                        address = i;
                    }
                });
            }
            if (key.equalsIgnoreCase("value")) {
                return new Xml.BooleanLoader(new Xml.Receiver<Boolean>() {
                    @Override
                    public void receive(Boolean b) {
                        value = b;
                    }
                });
            }
            // Only an exception child is recognised inside result; it is stored on the outer
            // loader for end to use.
            if (key.equalsIgnoreCase("result")) {
                return new Xml.AbstractLoader() {
                    @Override
                    public Xml.Loader startChild(String key) {
                        if (key.equalsIgnoreCase("exception")) {
                            return CommandResult.getExceptionLoader(
                                    new Xml.Receiver<ModbusException>() {
                                @Override
                                @SuppressWarnings("hiding")
                                public void receive(ModbusException exception) {
                                    XmlLoader.this.exception = exception;
                                }
                            });
                        }
                        return null;
                    }
                };
            }
            return null;
        }

        @Override
        public void end(String s) throws ValueException {
            // s is the element's own text; a command element may hold only child elements.
            if (!s.equals("")) {
                throw new ValueException("Value not allowed");
            }
            if (name.equals("")) {
                throw new ValueException("<name> missing");
            }
            Command5 command;
            // Outside tester mode any loaded exception is discarded and the command has no
            // expected result.
            if (isTester) {
                command = new Command5(name, description, slaveId, address,
                        value, exception);
            }
            else {
                command = new Command5(name, description, slaveId, address,
                        value);
            }
            receiver.receive(command);
        }
    }
}
