/*
 * Describes, sends and stores one Read Input Registers request. send builds a
 * CommandRegisterModbusModel over a fresh array and a ModbusMaster configured from the current
 * Settings, reads into the array, then stores the outcome as the actual Result. In tester mode,
 * the expected Result decides through matches whether that outcome passes. save writes the fields
 * as child elements. XmlLoader collects those elements in any order and builds the command in end.
 */
package uk.co.norrotec.modbusgui;

import java.io.IOException;
import java.util.Arrays;
import java.util.StringJoiner;

import uk.co.norrotec.modbus.BigValueFlags;
import uk.co.norrotec.modbus.ModbusClient;
import uk.co.norrotec.modbus.ModbusException;
import uk.co.norrotec.modbus.ModbusMaster;
import uk.co.norrotec.util.Numeric;
import uk.co.norrotec.util.ValueException;
import uk.co.norrotec.xml.Xml;

/**
 * Command for function 4, Read Input Registers: count values of one type from an address. Holds an
 * optional expected result and the result of the last send.
 */
public class Command4 implements Command<Command4.Result> {
    /**
     * CommandFile looks loaders up by the lowercased element name, so this tag must stay lowercase
     * to be found.
     */
    public static final String tag = "cmd_4";
    public static final String typeName = "4 Read Input Registers";

    /** The values read or expected, with the exception. */
    public static class Result implements Command.Result {
        private final Numeric.Value[] data;
        private final ModbusException exception;
        private final long responseTime;

        /** data must be non-null; it is cloned on entry and exit. */
        Result(Numeric.Value[] data, ModbusException exception, long responseTime) {
            this.data = data.clone();
            this.exception = exception;
            this.responseTime = responseTime;
        }

        @Override
        public ModbusException getException() {
            return exception;
        }

        @Override
        public long getResponseTime() {
            return responseTime;
        }

        /**
         * Same array as getExpectedData; the name only says which role this Result plays.
         */
        public Numeric.Value[] getActualData() {
            return data.clone();
        }

        public Numeric.Value[] getExpectedData() {
            return data.clone();
        }

        /**
         * Called on the expected result. An expected exception must match the actual one;
         * otherwise the actual result must have no exception and matching data.
         */
        @Override
        public boolean matches(Command.Result other) {
            // The cast throws ClassCastException for another command's result, so only results of
            // a Command4 may be passed.
            Result actual = (Result) other;
            if (exception != null) {
                // With an expected exception the data is ignored; the loader has already filled it
                // with undefined values in that case.
                return exception.matches(actual.exception);
            }
            // An actual exception where none was expected always fails, whatever data was read.
            return actual.exception == null && Numeric.matches(data, actual.data);
        }

        /** When an exception is held only the exceptions are compared; else data exactly. */
        @Override
        public boolean equals(Object other) {
            // Exact class comparison, so a subclass instance never equals a Result.
            if (other == null || other.getClass() != getClass()) {
                return false;
            }
            Result o = (Result) other;
            // Unlike matches, this compares data with Arrays.equals, so undefined values count as
            // values. When an exception is held, two results with equal exceptions are equal even
            // if their data differs.
            if (o.exception != null) {
                return o.exception.equals(exception);
            }
            return exception == null && Arrays.equals(o.data, data);
        }

        @Override
        public int hashCode() {
            // A constant keeps equal results at equal hashes, since equals may ignore data; every
            // Result lands in the same bucket.
            return 0;
        }
    }

    private final String name;
    private final String description;
    private final int slaveId;
    private final int address;
    private final int count;
    private final Numeric.Type type;
    private final int radix;
    private final Result expectedResult;
    /**
     * Null until the first send or setActualResult; replaced on each send and not part of
     * equality.
     */
    private Result actualResult;

    /** Tester constructor: expectedData must hold count values of type. */
    Command4(String name, String description, int slaveId, int address, int count,
            Numeric.Type type, int radix, ModbusException expectedException,
            Numeric.Value[] expectedData) {
        // An expected result has no response time, so 0 is stored.
        this(name, description, slaveId, address, count, type, radix,
                new Result(expectedData, expectedException, 0));
    }

    /** Non-tester constructor: no expected result. */
    Command4(String name, String description, int slaveId, int address, int count,
            Numeric.Type type, int radix) {
        // A null expected result is what marks the command as outside tester mode.
        this(name, description, slaveId, address, count, type, radix, null);
    }

    private Command4(String name, String description, int slaveId, int address, int count,
            Numeric.Type type, int radix, Result expectedResult) {
        this.name = name;
        this.description = description;
        this.slaveId = slaveId;
        this.address = address;
        this.count = count;
        this.type = type;
        this.radix = radix;
        this.expectedResult = expectedResult;
        this.actualResult = null;
    }

    public int getSlaveId() {
        return slaveId;
    }

    public int getAddress() {
        return address;
    }

    public int getCount() {
        return count;
    }

    public Numeric.Type getType() {
        return type;
    }

    public int getRadix() {
        return radix;
    }

    @Override
    public Result getActualResult() {
        return actualResult;
    }

    public void setActualResult(Result result) {
        this.actualResult = result;
    }

    @Override
    public Result getExpectedResult() {
        return expectedResult;
    }

    /** The actual result takes no part in equality or the hash. */
    @Override
    public boolean equals(Object other) {
        if (other == null || other.getClass() != getClass()) {
            return false;
        }
        Command4 cmd = (Command4) other;
        // name and description must be non-null here; the loader guarantees a non-empty name.
        if (!cmd.name.equals(name) || !cmd.description.equals(description)
                || cmd.slaveId != slaveId || cmd.address != address || cmd.count != count
                || cmd.type != type || cmd.radix != radix) {
            return false;
        }
        if (expectedResult == null) {
            return cmd.expectedResult == null;
        }
        return expectedResult.equals(cmd.expectedResult);
    }

    @Override
    public int hashCode() {
        // Covers only fields that equals compares, so equal commands hash alike; the expected
        // result is left out, which keeps that rule.
        int hash = 3;
        hash = 29 * hash + name.hashCode();
        hash = 29 * hash + description.hashCode();
        hash = 29 * hash + slaveId;
        hash = 29 * hash + address;
        hash = 29 * hash + count;
        hash = 29 * hash + type.hashCode();
        hash = 29 * hash + radix;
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

    /**
     * Reads count values of the type from address, laid out by the settings' big-value flags. A
     * Modbus exception becomes the actual result, with response time 0 and the data as far as it
     * was read (undefined values from the failed request on).
     */
    @Override
    public void send(ModbusClient client, Settings settings) throws InterruptedException,
                                                                    IOException,
                                                                    ValueException {
        // Created before the try so the catch can still store the values read so far; the model
        // writes the read values straight into this array.
        Numeric.Value[] data = type.createUndefArray(count);
        try {
            // Settings are read on every send, so changes take effect on the next send.
            BigValueFlags flags = settings.getBigValue().getValue();
            GeneralSettings general = settings.getGeneral();
            CommandRegisterModbusModel model =
                    new CommandRegisterModbusModel(flags, type, radix, address, data);
            ModbusMaster master = new ModbusMaster(model, client, slaveId,
                    general.getMaxPdu().getValue(),
                    general.getCheckCountLimits().getValue(),
                    general.getStrictChecking().getValue(),
                    general.getAllowLongMessages().getValue(),
                    false);
            master.readInputRegisters(address, count);
            // The Result clones data, so later changes to this array do not reach it.
            actualResult = new Result(data, null, master.getResponseTime());
        } catch (ModbusException ex) {
            // Only Modbus exceptions are caught; an InterruptedException, IOException or
            // ValueException propagates and leaves the previous actual result in place.
            actualResult = new Result(data, ex, 0);
        }
    }

    @Override
    public void save(Xml.Saver saver) throws IOException {
        saver.saveValue("name", name);
        saver.saveValue("description", description);
        saver.saveValue("slaveid", slaveId);
        saver.saveValue("address", address);
        saver.saveValue("count", count);
        saver.saveValue("type", type);
        saver.saveValue("radix", radix);
        // The result element is written only in tester mode. comparevalues is never written: a
        // command loaded with it false has all-undefined data, which is saved as "x" values.
        if (expectedResult != null) {
            saver.startTag("result");
            // Written even when an exception is expected; the data is then all undefined, so it is
            // saved as "x" values.
            saver.saveValue("data", toText(expectedResult.data, radix));
            if (expectedResult.exception != null) {
                CommandResult.saveException(saver, expectedResult.exception);
            }
            saver.endTag("result");
        }
    }

    /**
     * Values separated by spaces, in the radix; an undefined value (not compared) is "x", as
     * Xml.Saver.saveBitArrayValue writes it.
     */
    private static String toText(Numeric.Value[] values, int radix) {
        // Example in radix 10: values 5, undefined, 7 give "5 x 7".
        StringJoiner text = new StringJoiner(" ");
        for (Numeric.Value v : values) {
            text.add(v.isUndefined() ? "x" : v.toString(radix));
        }
        return text.toString();
    }

    private static Numeric.Value[] parse(String text, Numeric.Type type, int radix)
            throws ValueException {
        // Blank text gives no values rather than one empty word; runs of whitespace split words,
        // so "  1  x 3 " gives three values.
        String[] words = text.trim().isEmpty() ? new String[0] : text.trim().split("\\s+");
        Numeric.Value[] values = new Numeric.Value[words.length];
        for (int i = 0; i < words.length; i++) {
            // "x" in either case becomes the type's undefined value, the inverse of toText.
            values[i] = words[i].equalsIgnoreCase("x") ? type.undef
                    : type.parseValue(words[i], radix);
        }
        return values;
    }

    public static Xml.Loader getXmlLoader(Xml.Receiver<Command> receiver, boolean isTester) {
        // Matches the BiFunction shape that CommandFile stores in its loader map.
        return new XmlLoader(receiver, isTester);
    }

    /**
     * Absent elements take the defaults: slave 1, address 0, count 1, int16, radix 10. The data
     * is read in the type and radix loaded before it, which save writes first.
     */
    private static class XmlLoader extends Xml.AbstractLoader {
        private final Xml.Receiver<Command> receiver;
        private final boolean isTester;
        /**
         * Empty means no name element was read; end rejects that.
         */
        private String name = "";
        private String description = "";
        private int slaveId = 1;
        private int address = 0;
        private int count = 1;
        private Numeric.Type type = Numeric.Type.int16;
        private int radix = 10;
        private boolean compareData = true;
        /**
         * Null means no data element was read; end fills in undefined values when that is allowed.
         */
        private Numeric.Value[] data = null;
        private ModbusException exception = null;

        XmlLoader(Xml.Receiver<Command> receiver, boolean isTester) {
            this.receiver = receiver;
            this.isTester = isTester;
        }

        @Override
        public Xml.Loader startChild(String tag) {
            // Tag names are compared ignoring case; a repeated element overwrites the earlier
            // value.
            if (tag.equalsIgnoreCase("name")) {
                return new Xml.StringLoader(value -> {
                    if (value.equals("")) {
                        throw new ValueException("Name missing");
                    }
                    name = value;
                });
            }
            if (tag.equalsIgnoreCase("description")) {
                return new Xml.StringLoader(value -> description = value);
            }
            if (tag.equalsIgnoreCase("slaveid")) {
                // IntegerLoader limits: slave ID 0 to 255, address and count 0 to 65535.
                return new Xml.IntegerLoader(0, 255, value -> slaveId = value);
            }
            if (tag.equalsIgnoreCase("address")) {
                return new Xml.IntegerLoader(0, 65535, value -> address = value);
            }
            if (tag.equalsIgnoreCase("count")) {
                return new Xml.IntegerLoader(0, 65535, value -> count = value);
            }
            if (tag.equalsIgnoreCase("type")) {
                return new Xml.StringLoader(value -> {
                    try {
                        type = Numeric.Type.valueOf(value);
                    } catch (IllegalArgumentException e) {
                        throw new ValueException(value + ": Invalid type");
                    }
                });
            }
            if (tag.equalsIgnoreCase("radix")) {
                // The loader first limits the value to 2..16, then only 2, 8, 10 and 16 are
                // accepted; 12, for example, is rejected.
                return new Xml.IntegerLoader(2, 16, value -> {
                    if (value != 2 && value != 8 && value != 10 && value != 16) {
                        throw new ValueException(value + ": Invalid radix");
                    }
                    radix = value;
                });
            }
            if (tag.equalsIgnoreCase("comparevalues")) {
                return new Xml.BooleanLoader(value -> compareData = value);
            }
            if (tag.equalsIgnoreCase("result")) {
                // Children of result write into the outer loader's fields; any other tag under
                // result gets no loader.
                return new Xml.AbstractLoader() {
                    @Override
                    public Xml.Loader startChild(String tag) {
                        if (tag.equalsIgnoreCase("data")) {
                            // A ValueException from parse for a bad word is raised out of this
                            // string loader.
                            return new Xml.StringLoader(value -> data = parse(value, type, radix));
                        }
                        if (tag.equalsIgnoreCase("exception")) {
                            return CommandResult.getExceptionLoader(value -> exception = value);
                        }
                        return null;
                    }
                };
            }
            // No loader for unknown tags.
            return null;
        }

        /**
         * In tester mode the data becomes count undefined values when it is absent, an exception
         * is expected, or comparevalues is false; otherwise there must be count values.
         */
        @Override
        public void end(String value) throws ValueException {
            // The element itself may hold only child elements, not text.
            if (!value.equals("")) {
                throw new ValueException("Value not allowed");
            }
            if (name.equals("")) {
                throw new ValueException("<name> missing");
            }
            // Outside tester mode any result and comparevalues elements are loaded but ignored.
            if (!isTester) {
                receiver.receive(new Command4(name, description, slaveId, address, count, type,
                        radix));
                return;
            }
            // Example: count 3 with an exception element gives three undefined values; count 3
            // with only two data values and no exception throws below.
            if (data == null || exception != null || !compareData) {
                data = type.createUndefArray(count);
            } else if (data.length != count) {
                throw new ValueException("Number of data values does not match count");
            }
            // In CommandFile.load the receiver adds the command to the list, so commands keep file
            // order.
            receiver.receive(new Command4(name, description, slaveId, address, count, type, radix,
                    exception, data));
        }
    }
}
