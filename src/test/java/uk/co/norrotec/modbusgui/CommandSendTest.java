/*
 * Runs each command type through a ModbusClient on one end of an in-memory pipe against Device on
 * the other, then checks the actual results, the exceptions recorded on failure, and whether
 * expected results match. SlaveModel is the Device's store, and tests reach it directly to preset
 * or inspect values. The values and rtu helpers build the Numeric arrays that assertions compare
 * against, and the other GUI tests reuse them.
 */
package uk.co.norrotec.modbusgui;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Before;
import org.junit.Test;

import uk.co.norrotec.io.PipeConnection;
import uk.co.norrotec.modbus.*;
import uk.co.norrotec.util.Numeric;
import uk.co.norrotec.xml.Xml;

/** The commands sent with a ModbusClient to a ModbusSlave over an in-memory connection. */
public class CommandSendTest {
    /**
     * Given to both the slave model and the client settings, so both ends agree on how values
     * wider than 16 bits span registers.
     */
    static final BigValueFlags WORDS = new BigValueFlags(false, true, false);

    /** A slave model of raw values (floats as their bits), each with a size in bytes. */
    static class SlaveModel extends ModbusModel {
        /**
         * Concurrent maps, since Device serves requests on its own thread while the tests read the
         * values.
         */
        final Map<Integer, Long> values = new ConcurrentHashMap<>();
        final Map<Integer, Integer> sizes = new ConcurrentHashMap<>();

        SlaveModel put(int address, int size, long value) {
            values.put(address, value);
            sizes.put(address, size);
            return this;
        }

        SlaveModel() {
            super(WORDS);
        }

        /**
         * An address with no value becomes a Modbus address error, which the reply carries as code
         * 2, as failuresBecomeResultsWithTheirException shows.
         */
        private long get(int address) throws ModbusException {
            if (!values.containsKey(address)) {
                Modbus.addressError(null, "No value at " + address);
            }
            return values.get(address);
        }

        /**
         * Looks the value up first, so an unknown address raises the address error before the
         * sizes map is used.
         */
        @Override
        public int getValueSize(int address) throws ModbusException {
            get(address);
            return sizes.get(address);
        }

        @Override
        public boolean isSigned(int address) {
            return false;
        }

        @Override
        public int getRadix(int address) {
            return 10;
        }

        @Override
        public long getLongValue(int address) throws ModbusException {
            return get(address);
        }

        /**
         * Writes only replace existing values; an unknown address is refused before the put.
         */
        @Override
        public void setValue(int address, long value) throws ModbusException {
            get(address);
            values.put(address, value);
        }
    }

    Device device;
    Settings settings;
    ModbusClient client;

    /** The Device on one end of a pipe, with the coils and registers these tests read. */
    @Before
    public void setUp() {
        PipeConnection[] ends = PipeConnection.pair();
        device = new Device(ends[1]);
        // These override what Device put at coils 0 to 3 and registers 10 and 11: coils read 1 0 1
        // 0, and 0xFFFE at register 10 reads as -2 when typed int16.
        device.model.put(0, 1, 1).put(1, 1, 0).put(2, 1, 1).put(3, 1, 0)
                .put(300010, 2, 0xFFFE).put(300011, 2, 1234);
        settings = new Settings(false);
        settings.getBigValue().setValue(WORDS);
        client = new ModbusClient(ends[0], new RtuPacketType(), null);
        // Replies later than 300 ms count as timeouts.
        client.setReplyTimeout(300);
    }

    static Numeric.Value[] values(Numeric.Type type, long... v) throws Exception {
        Numeric.Value[] values = new Numeric.Value[v.length];
        for (int i = 0; i < v.length; i++) {
            values[i] = type.createValue(v[i]);
        }
        return values;
    }

    /** The raw bytes with their RTU CRC appended. */
    static Numeric.Value[] rtu(int... bytes) throws Exception {
        long[] all = new long[bytes.length + 2];
        // Standard Modbus CRC-16: start at 0xFFFF, XOR in each byte, shift right eight times
        // applying the reflected polynomial 0xA001, then append the low byte before the high byte.
        int crc = 0xFFFF;
        for (int i = 0; i < bytes.length; i++) {
            all[i] = bytes[i];
            crc ^= bytes[i];
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 1) != 0 ? (crc >> 1) ^ 0xA001 : crc >> 1;
            }
        }
        all[bytes.length] = crc & 0xFF;
        all[bytes.length + 1] = crc >> 8;
        return values(Numeric.Type.uint8, all);
    }

    @Test
    public void commandsGetTheSlavesAnswers() throws Exception {
        Command1 c1 = new Command1("c1", "", 1, 0, 4);
        c1.send(client, settings);
        assertArrayEquals(values(Numeric.Type.int1, 1, 0, 1, 0), c1.getActualResult().getActualData());

        Command4 c4 = new Command4("c4", "", 1, 10, 2, Numeric.Type.int16, 16);
        c4.send(client, settings);
        assertArrayEquals(values(Numeric.Type.int16, -2, 1234), c4.getActualResult().getActualData());
        assertTrue(c4.getActualResult().getResponseTime() > 0);
        // Address 20 with a count of one uint32 reads both registers of the 32-bit 0x12345678 held
        // by Device.
        c4 = new Command4("c4", "", 1, 20, 1, Numeric.Type.uint32, 10);
        c4.send(client, settings);
        assertArrayEquals(values(Numeric.Type.uint32, 0x12345678), c4.getActualResult().getActualData());
        // Register 22 holds the bits of -1.5f, and the delta of 0 requires the exact value.
        c4 = new Command4("c4", "", 1, 22, 1, Numeric.Type.float32, 10);
        c4.send(client, settings);
        assertEquals(-1.5, c4.getActualResult().getActualData()[0].getDoubleValue(), 0);

        Command5 c5 = new Command5("c5", "", 1, 3, true);
        c5.send(client, settings);
        assertNull(c5.getActualResult().getException());
        assertEquals(1L, (long) device.model.values.get(3));

        // Device counts every function 11 it serves, so the second send reports a count of 2; the
        // status word is always 0xFFFF.
        Command11 c11 = new Command11("c11", "", 1);
        c11.send(client, settings);
        c11.send(client, settings);
        assertEquals(0xFFFF, c11.getActualResult().getActualStatus().getLongValue());
        assertEquals(2, c11.getActualResult().getActualCount().getLongValue());

        // A function 4 read of register 10 with its CRC; the reply is the byte count 2, the value
        // 0xFFFE and the reply's own CRC.
        CommandRaw raw = new CommandRaw("raw", "", rtu(1, 4, 0, 10, 0, 1));
        raw.send(client, settings);
        assertArrayEquals(rtu(1, 4, 2, 0xFF, 0xFE), raw.getActualResult().getReceiveData());
    }

    /** An exception response or a timeout. */
    @Test
    public void failuresBecomeResultsWithTheirException() throws Exception {
        // Register 12 has no value, so the device answers with exception code 2.
        Command4 c4 = new Command4("c4", "", 1, 12, 1, Numeric.Type.int16, 10);
        c4.send(client, settings);
        ModbusException e = c4.getActualResult().getException();
        assertTrue(e.isResponse());
        assertEquals(2, e.getErrorCode());

        Command1 c1 = new Command1("c1", "", 1, 0, 2);
        // No device sits on this pipe, so nothing answers and the result carries code 11.
        c1.send(new ModbusClient(PipeConnection.pair()[0], new RtuPacketType(), null), settings);
        assertEquals(11, c1.getActualResult().getException().getErrorCode());

    }

    /**
     * Builds a Command4 from XML with the tester-mode loader, and the callback captures the single
     * command loaded.
     */
    private static Command4 load4(String xml) throws Exception {
        Command[] cmd = new Command[1];
        Xml.load(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)),
                Command4.getXmlLoader(c -> cmd[0] = c, true));
        return (Command4) cmd[0];
    }

    /** expected.matches(actual) in tester mode. */
    @Test
    public void expectedResultsMatchActualOnes() throws Exception {
        Command4 right = new Command4("a", "", 1, 10, 2, Numeric.Type.int16, 10, null,
                values(Numeric.Type.int16, -2, 1234));
        Command4 wrong = new Command4("b", "", 1, 10, 2, Numeric.Type.int16, 10, null,
                values(Numeric.Type.int16, -2, 1235));
        Command4 fails = new Command4("c", "", 1, 10, 2, Numeric.Type.int16, 10,
                new ModbusException(2, null, null, true), Numeric.Type.int16.createUndefArray(2));
        // With comparevalues false, the data 1 2 plays no part in matching.
        Command4 any = load4("<cmd_4><name>d</name><address>10</address><count>2</count>"
                + "<comparevalues>false</comparevalues><result><data>1 2</data></result></cmd_4>");
        // Register 12 answers with an exception where data is expected.
        Command4 bad = new Command4("e", "", 1, 12, 1, Numeric.Type.int16, 10, null,
                values(Numeric.Type.int16, 0));
        for (Command4 c : new Command4[] {right, wrong, fails, any, bad}) {
            c.send(client, settings);
        }
        assertTrue(right.getExpectedResult().matches(right.getActualResult()));
        assertFalse(wrong.getExpectedResult().matches(wrong.getActualResult()));
        assertFalse(fails.getExpectedResult().matches(fails.getActualResult()));
        assertTrue(any.getExpectedResult().matches(any.getActualResult()));
        assertFalse(bad.getExpectedResult().matches(bad.getActualResult()));
        // The expected exception of fails matches the exception that bad actually got, since both
        // carry code 2.
        assertTrue(fails.getExpectedResult().matches(bad.getActualResult()));

        Numeric.Value[] request = rtu(1, 4, 0, 10, 0, 1);
        CommandRaw raw = new CommandRaw("r", "", request, null, rtu(1, 4, 2, 0xFF, 0xFE));
        CommandRaw rawWrong = new CommandRaw("s", "", request, null, rtu(1, 4, 2, 0xFF, 0xFF));
        // An empty expected byte array matches any reply.
        CommandRaw rawAny = new CommandRaw("t", "", request, null, new Numeric.Value[0]);
        for (CommandRaw c : new CommandRaw[] {raw, rawWrong, rawAny}) {
            c.send(client, settings);
        }
        assertTrue(raw.getExpectedResult().matches(raw.getActualResult()));
        assertFalse(rawWrong.getExpectedResult().matches(rawWrong.getActualResult()));
        assertTrue(rawAny.getExpectedResult().matches(rawAny.getActualResult()));
    }
}
