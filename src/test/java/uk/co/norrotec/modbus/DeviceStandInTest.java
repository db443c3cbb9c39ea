package uk.co.norrotec.modbus;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import uk.co.norrotec.io.SerialConnection;

/**
 * The stand-in device (stubs/DeviceStandIn.java, run by the source launcher as the README says) on
 * one end of a socat pair, driven by a ModbusMaster through SerialConnection on the other.
 */
public class DeviceStandInTest {

	@Test(timeout = 30000)
	public void masterReadsAndWritesTheStandIn() throws Exception {
		assertTrue("native library on java.library.path", SerialConnection.isAvailable());
		Process socat = new ProcessBuilder("socat", "-d", "-d", "pty,raw,echo=0", "pty,raw,echo=0")
				.start();
		Process device = null;
		SerialConnection port = null;
		try {
			List<String> ends = ptyNames(socat);
			device = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
					"-cp", "target/classes", "-Djava.library.path=target/native",
					"stubs/DeviceStandIn.java", ends.get(0), "7").redirectErrorStream(true).start();
			BufferedReader out = new BufferedReader(new InputStreamReader(device.getInputStream()));
			String line = out.readLine();
			assertEquals("Modbus slave 7 on " + ends.get(0), line);

			port = new SerialConnection(ends.get(1));
			port.setSerialPortParams(9600, 8, 1, "none");
			port.open();
			ModbusClient client = new ModbusClient(port, new RtuPacketType(), null);
			client.setReplyTimeout(500);
			Model model = new Model();
			ModbusMaster master = new ModbusMaster(model, client, 7, 253, true, true, false, true);

			master.readInputRegisters(10, 3);
			assertEquals(List.of(10L, 11L, 12L), model.values(10, 3));
			master.readCoils(0, 4);
			assertEquals(List.of(0L, 1L, 0L, 1L), model.values(0, 4));
			model.setValue(2, 255);
			master.writeCoil(2);
			model.setValue(2, 0);
			master.readCoils(0, 4);
			assertEquals(List.of(0L, 1L, 1L, 1L), model.values(0, 4));

			ModbusMaster other = new ModbusMaster(model, client, 8, 253, true, true, false, true);
			try {
				other.readCoils(0, 1);
				fail("slave 8 answered");
			}
			catch (ModbusException e) {
				assertEquals(11, e.getErrorCode());
			}
		}
		finally {
			if (port != null) port.close();
			if (device != null) {
				device.destroy();
				device.waitFor();
			}
			socat.destroy();
			socat.waitFor();
		}
	}

	/** Reads socat's log until both pseudo-terminals are made and data flows between them. */
	private static List<String> ptyNames(Process socat) throws Exception {
		BufferedReader log = new BufferedReader(new InputStreamReader(socat.getErrorStream()));
		Pattern pty = Pattern.compile("PTY is (\\S+)");
		List<String> ends = new ArrayList<>();
		for (String line; (line = log.readLine()) != null && !line.contains("transfer loop");) {
			Matcher m = pty.matcher(line);
			if (m.find()) ends.add(m.group(1));
		}
		assertEquals(2, ends.size());
		return ends;
	}

	/** The master's side: 16-bit values kept by address. */
	private static class Model extends ModbusModel {
		private final Map<Integer, Long> values = new HashMap<>();

		Model() {
			super(new BigValueFlags());
		}

		@Override
		public int getValueSize(int address) {
			return 2;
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
		public long getLongValue(int address) {
			return values.getOrDefault(address, 0L);
		}

		@Override
		public void setValue(int address, long value) {
			values.put(address, value);
		}

		List<Long> values(int address, int count) {
			List<Long> list = new ArrayList<>();
			for (int a = address; a < address + count; ++a) list.add(getLongValue(a));
			return list;
		}
	}
}
