/*
 * Stand-in for a Modbus RTU slave device, to run the program against when no device is attached
 * (see README "Stand-ins"). It answers on one end of a socat pseudo-terminal pair, opened with
 * SerialConnection (8 data bits, 1 stop bit, no parity):
 * - functions 1 to 6, 15 and 16 through a ModbusSlave over the model below, where each coil and
 *   discrete input starts on at odd addresses and each register starts at its own address as its
 *   value (so a read shows what it read); writes are kept while it runs;
 * - function 8 sub-function 0 (return query data) echoes the request's data;
 * - function 11 (get comm event counter) answers status 0 and the number of requests served
 *   before it.
 * Requests for another slave id get no answer. Each request served is printed.
 *
 * Run after `mvn compile`:
 *   java -cp target/classes -Djava.library.path=target/native stubs/DeviceStandIn.java PORT SLAVEID
 */
import java.io.InterruptedIOException;
import java.util.HashMap;
import java.util.Map;

import uk.co.norrotec.io.RecoverableIOException;
import uk.co.norrotec.io.SerialConnection;
import uk.co.norrotec.modbus.BigValueFlags;
import uk.co.norrotec.modbus.ModbusChannel;
import uk.co.norrotec.modbus.ModbusException;
import uk.co.norrotec.modbus.ModbusMessage;
import uk.co.norrotec.modbus.ModbusModel;
import uk.co.norrotec.modbus.ModbusSlave;
import uk.co.norrotec.modbus.ModbusTransaction;
import uk.co.norrotec.modbus.RtuPacketType;

/** A Modbus RTU slave device on a serial port: see the comment above. */
@SuppressWarnings("deprecation") // ModbusChannel is deprecated but is the receiving side the library has
public class DeviceStandIn {

	public static void main(String[] args) throws Exception {
		if (args.length != 2) {
			System.err.println("usage: DeviceStandIn PORT SLAVEID");
			System.exit(2);
		}
		int slaveId = Integer.parseInt(args[1]);
		if (!SerialConnection.isAvailable()) {
			throw new IllegalStateException("libjserial64 is not on java.library.path");
		}
		SerialConnection port = new SerialConnection(args[0]);
		port.setSerialPortParams(9600, 8, 1, "none");
		port.open();
		ModbusChannel channel = new ModbusChannel(port, new RtuPacketType(), false, null);
		ModbusSlave slave = new ModbusSlave(new Model(), slaveId);
		int served = 0;
		System.out.println("Modbus slave " + slaveId + " on " + args[0]);

		while (true) {
			ModbusTransaction transaction;
			try {
				transaction = channel.receiveRequest();
			}
			catch (InterruptedIOException | RecoverableIOException e) {
				continue; // nothing yet, or a frame that was not a request
			}
			ModbusMessage request = transaction.getRequest();
			if (request.getSlaveId() != slaveId) continue;
			int function = request.getFunctionCode();
			if (function == 11) {
				transaction.setActive();
				transaction.setResponse(new byte[] {0, 0, (byte) (served >> 8), (byte) served}, null);
			}
			else if (function == 8) {
				transaction.setActive();
				if (request.getInt(0) == 0) transaction.setResponse();
				else transaction.setException(new ModbusException(1, null, "Sub-function not supported"));
			}
			else {
				slave.handleTransaction(transaction);
			}
			channel.send(transaction);
			++served;
			ModbusMessage response = transaction.getResponse();
			System.out.printf("%d: %s [%s] -> function %d [%s]%n", served, request.getFunctionName(),
					hex(request.getData()), response.getFunctionCode(), hex(response.getData()));
		}
	}

	private static String hex(byte[] data) {
		StringBuilder text = new StringBuilder();
		for (byte b : data) text.append(String.format(" %02X", b & 0xff));
		return text.toString().trim();
	}

	/** Coils, discrete inputs, input and holding registers at the default AddressMap bases. */
	static class Model extends ModbusModel {
		private final Map<Integer, Long> written = new HashMap<>();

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

		/** Bases 0 and 100000 hold bits, 300000 and 400000 registers: address % 100000 is the Modbus address. */
		@Override
		public long getLongValue(int address) {
			long start = address < 300000 ? address % 100000 & 1 : address % 100000;
			return written.getOrDefault(address, start);
		}

		@Override
		public void setValue(int address, long value) {
			written.put(address, value);
		}
	}
}
