/*
 * Starts socat, runs the device program in a separate Java process on one pseudo-terminal as slave
 * 7, and drives it from a ModbusMaster through a SerialConnection at 9600 baud, 8 data bits, no
 * parity on the other end. The master reads input registers and coils, writes one coil, and a
 * request to slave 8 must fail with error 11. The port, the device process and socat are all
 * stopped in finally.
 */
package uk.co.norrotec.modbus;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import uk.co.norrotec.io.SerialConnection;
import uk.co.norrotec.io.Socat;

/**
 * The stand-in device (stubs/DeviceStandIn.java, run by the source launcher as the README says) on
 * one end of a socat pair, driven by a ModbusMaster through SerialConnection on the other.
 */
public class DeviceStandInTest {

	@Test(timeout = 30000)
	public void masterReadsAndWritesTheStandIn() throws Exception {
		assertTrue("native library on java.library.path", SerialConnection.isAvailable());
		Process socat = Socat.start();
		Process device = null;
		SerialConnection port = null;
		try {
			List<String> ends = Socat.ptyNames(socat);
			// Runs the source file with the same Java, with the built classes and the native
			// library on their paths. The arguments are the pseudo-terminal and slave id 7. Errors
			// are merged into the output so that its first line can be read.
			device = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
					"-cp", "target/classes", "-Djava.library.path=target/native",
					"stubs/DeviceStandIn.java", ends.get(0), "7").redirectErrorStream(true).start();
			BufferedReader out = new BufferedReader(new InputStreamReader(device.getInputStream()));
			String line = out.readLine();
			// readLine blocks until the device reports it is listening, so no request goes out
			// before that.
			assertEquals("Modbus slave 7 on " + ends.get(0), line);

			port = new SerialConnection(ends.get(1));
			port.setSerialPortParams(9600, 8, 1, "none");
			port.open();
			ModbusClient client = new ModbusClient(port, new RtuPacketType(), null);
			client.setReplyTimeout(500);
			Kit.Model model = new Kit.Model(new BigValueFlags());
			// Addresses 0 to 3 are coils of size 1, and 10 to 12 are registers of size 2, all
			// starting at 0.
			for (int a : new int[] {0, 1, 2, 3, 10, 11, 12}) model.add(a, a < 10 ? 1 : 2, 0L);
			ModbusMaster master = new ModbusMaster(model, client, 7, 253, true, true, false, true);

			master.readInputRegisters(10, 3);
			// The device answers each of these registers with its own address, and coils 0 to 3 as
			// 0,1,0,1.
			assertEquals(List.of(10L, 11L, 12L), values(model, 10, 3));
			master.readCoils(0, 4);
			assertEquals(List.of(0L, 1L, 0L, 1L), values(model, 0, 4));
			// Coil 2 is written from a local 255; the local copy is then set back to 0, so only a
			// read from the device can make it 1.
			model.setValue(2, 255);
			master.writeCoil(2);
			model.setValue(2, 0);
			master.readCoils(0, 4);
			assertEquals(List.of(0L, 1L, 1L, 1L), values(model, 0, 4));

			ModbusMaster other = new ModbusMaster(model, client, 8, 253, true, true, false, true);
			try {
				// No device answers slave 8, so after the 500 ms reply timeout the master gets
				// error 11.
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

	/** The model's values from address on, as many as count. */
	private static List<Number> values(Kit.Model model, int address, int count) {
		// subMap covers address up to address + count, excluding the end, and holds only addresses
		// that are in the model.
		return new ArrayList<>(model.values.subMap(address, address + count).values());
	}
}
