package uk.co.norrotec.modbusgui;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Arrays;

import uk.co.norrotec.io.Connection;
import uk.co.norrotec.io.HInterruptedIOException;
import uk.co.norrotec.io.RecoverableIOException;
import uk.co.norrotec.modbus.ModbusClient;
import uk.co.norrotec.modbus.ModbusException;
import uk.co.norrotec.modbus.Tracer;
import uk.co.norrotec.util.Numeric;
import uk.co.norrotec.util.ValueException;
import uk.co.norrotec.xml.Xml;

/**
 * Command to send raw bytes.
 */
public class CommandRaw implements Command<CommandRaw.Result> {

	/** XML standard tag name. */
	public final static String tag = "cmd_raw";

	/** Human readable type name. */
	public final static String typeName = "Send Raw Data";

	/** Maximum possible number of bytes in response. */
	public final static int MAX_BYTES = 65541;

	/**
	 * Result of sending raw data.
	 */
	public class Result implements Command.Result {

		/** Received data. */
		private final Numeric.Value[] receiveData;

		/** Modbus exception received from server, if it was an exception. */
		private final ModbusException exception;

		/** Response time. */
		private final long responseTime;

		/**
		 * Create a result.
		 * @param receiveData received data
		 * @param exception Modbus exception from the server, if applicable
		 * @param responseTime response time in nanoseconds
		 */
		Result (Numeric.Value[] receiveData, ModbusException exception,
		  long responseTime) {

			this.receiveData = receiveData;
			this.exception = exception;
			this.responseTime = responseTime;
		}

		/*
		 * (non-Javadoc)
		 * @see java.lang.Object#equals(java.lang.Object)
		 */
		@Override public boolean equals (Object obj) {

			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (obj.getClass() != getClass()) {
				return false;
			}
			Result other = (Result) obj;
			// When the other result holds an exception, only the exceptions are compared and the
			// received bytes are ignored.
			if (other.exception != null) {
				return other.exception.equals(exception);
			}
			if (exception != null) {
				return false;
			}
			if (! Arrays.equals(other.receiveData, receiveData)) {
				return false;
			}

			return true;
		}

		public ModbusException getException () {
			return exception;
		}

		public long getResponseTime () {
			return responseTime;
		}

		/**
		 * Get the actual received data.
		 * @return the received data
		 */
		public Numeric.Value[] getReceiveData () {
			return receiveData;
		}

		@Override
		public int hashCode () {
			// A constant hash stays consistent with equals, which can ignore data, at the cost of
			// linear behaviour in hashed collections.
			return 0;
		}

		@Override
		public boolean matches (Command.Result other) {

			Result actual = (Result) other;

			// An actual exception decides the match alone; the expected exception is checked
			// against it.
			if (actual.exception != null) {
				return actual.exception.matches(exception);
			}
			// An exception was expected but normal data was received, so the result fails.
			if (exception != null) {
				return false;
			}

			return Numeric.matches(actual.receiveData, receiveData);
		}
	}

	/** Test name. */
	private final String name;

	/** Long, human readable test description. */
	private final String description;

	/** Data to send. */
	private final Numeric.Value[] sendData;

	/** Actual result from last request. */
	private Result actualResult;

	/** Expected result (for testing). */
	private final Result expectedResult;

	/**
	 * Create a raw command with an expected result.
	 *
	 * @param name name of test
	 * @param description human-readable description of test
	 * @param sendData data to send
	 * @param expectedException expected Modbus exception
	 * @param expectedData data expected back from server
	 */
	CommandRaw (String name, String description, Numeric.Value[] sendData,
	  ModbusException expectedException, Numeric.Value[] expectedData) {

		this.name = name;
		this.description = description;
		// The array is copied so the caller cannot change the bytes to send later. The elements
		// themselves are shared.
		this.sendData = sendData.clone();
		expectedResult = new Result(expectedData, expectedException, 0);
		actualResult = null;
	}

	/**
	 * Create a raw command without an expected result.
	 *
	 * @param name name of test
	 * @param description human-readable description of test
	 * @param sendData data to send
	 */
	CommandRaw (String name, String description, Numeric.Value[] sendData) {

		this.name = name;
		this.description = description;
		this.sendData = sendData.clone();
		expectedResult = null;
		actualResult = null;
	}

	@Override public boolean equals (Object obj) {

		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (obj.getClass() != getClass()) {
			return false;
		}
		CommandRaw other = (CommandRaw) obj;
		if (! other.name.equals(name)) {
			return false;
		}
		if (! other.description.equals(description)) {
			return false;
		}
		if (! Arrays.equals(other.sendData, sendData)) {
			return false;
		}
		if (expectedResult == null) {
			return other.expectedResult == null;
		}

		return expectedResult.equals(other.expectedResult);
	}

	/**
	 * Get data to send.
	 *
	 * @return the data to send
	 */
	public Numeric.Value[] getSendData () {
		return sendData;
	}

	/*
	 * (non-Javadoc)
	 * @see uk.co.norrotec.modbusgui.Command#getActualResult()
	 */
	@Override public Result getActualResult () {
		return actualResult;
	}

	/**
	 * Set the actual result.
	 * @param actualResult the actual result
	 */
	public void setActualResult (Result actualResult) {
		this.actualResult = actualResult;
	}

	/*
	 * (non-Javadoc)
	 * @see uk.co.norrotec.modbusgui.Command#getExpectedResult()
	 */
	@Override public Result getExpectedResult () {
		return expectedResult;
	}

	@Override public String getDescription () {
		return description;
	}

	/*
	 * (non-Javadoc)
	 * @see uk.co.norrotec.modbusgui.Command#getTypeName()
	 */
	@Override public String getTypeName () {
		return typeName;
	}

	@Override
	public String getTag () {
		return tag;
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override public int hashCode () {
		int result = 3;
		result = 29 * result + name.hashCode();
		result = 29 * result + description.hashCode();
		// The expected result is left out, which is still consistent with equals.
		result = 29 * result + Arrays.hashCode(sendData);
		return result;
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * uk.co.norrotec.modbusgui.Command#send(uk.co.norrotec.modbus.ModbusClient,
	 * uk.co.norrotec.modbusgui.Settings)
	 */
	@Override public void send (ModbusClient client, Settings settings)
	  throws InterruptedException, IOException, ValueException {

		try {
			Connection conn;
			Tracer tracer = client.getTracer();
			// Both buffers are fixed at MAX_BYTES, so sendData must not have more entries than
			// that.
			byte[] send = new byte[MAX_BYTES];
			byte[] recv = new byte[MAX_BYTES];

			for (int i = 0; i < sendData.length; i ++) {
				// Only the low 8 bits of each value are sent; for example, 0x1FF is sent as 0xFF.
				send[i] = (byte) sendData[i].getLongValue();
			}

			int replyTimeout = settings.getGeneral().getReplyTimeout()
			  .getValue();
			int eomTimeout = settings.getSlaveInterface().getEomTimeout();
			int totalReceived = 0;
			int received;
			// Timing starts before the connection is seized, so the response time includes waiting
			// for the connection, writing and all reads.
			long startTime = System.nanoTime();

			try {
				conn = client.seizeConnection();
				conn.write(send, 0, sendData.length);
				if (tracer != null) {
					tracer.traceRaw(">", send, 0, sendData.length);
				}

				/*
				 * Read until timeout, with shorter timeout once data has
				 * started arriving.
				 */

				try {
					// Until the first byte arrives, the read waits for replyTimeout; after that,
					// eomTimeout ends the message. The loop stops when a read returns 0.
					while ((received = conn.read(recv, totalReceived,
					  recv.length - totalReceived, totalReceived == 0 ?
					  replyTimeout : eomTimeout, totalReceived == 0)) != 0) {

						if (tracer != null) {
							tracer.traceRaw("<", recv, totalReceived, received);
						}

						// Each read appends at totalReceived, so recv holds the whole response in
						// arrival order.
						totalReceived += received;
					}
				}
				catch (InterruptedIOException ioe) {
					/*
					 * No more bytes: allow normal completion if anything
					 * was received.
					 */

					if (totalReceived == 0) {
						// A timeout with nothing received is a failed request. Rethrowing it lets
						// the outer catches turn it into an exception result.
						throw ioe;
					}
				}
			}
			finally {
				// The connection is released on every path, including failures, so the next
				// command can seize it.
				client.releaseConnection();
			}

			if (tracer != null) {
				tracer.endTransaction();
			}

			// Every received byte becomes a uint8 value; an empty response gives an empty array.
			Numeric.Value[] receiveData = Numeric.Type.uint8
			  .createUndefArray(totalReceived);

			for (int i = 0; i < totalReceived; i ++) {
				receiveData[i] = Numeric.Type.uint8.createValue(recv[i] & 0xFF);
			}

			actualResult = new Result(receiveData, null, System.nanoTime() -
			  startTime);
		}
		catch (HInterruptedIOException ioe) {
			// Transport failures become a result with Modbus exception code 11 and empty data, so
			// they are recorded and compared like a server exception instead of propagating.
			actualResult = new Result(new Numeric.Value[] { }, new
			  ModbusException(11, ioe.getHelpId(),
			  ioe.getMessage()), 0);
		}
		catch (RecoverableIOException ioe) {
			actualResult = new Result(new Numeric.Value[] { }, new
			  ModbusException(11, ioe.getHelpId(),
			  ioe.getMessage()), 0);
		}
		catch (InterruptedIOException ioe) {
			// Any other timeout is recorded the same way with a fixed help id.
			actualResult = new Result(new Numeric.Value[] { }, new
			  ModbusException(11, "MI120",
			  ioe.getMessage()), 0);
		}
	}

	@Override public void save (Xml.Saver saver) throws IOException {

		saver.saveValue("name", name);
		saver.saveValue("description", description);
		// Send and receive data are saved in hex, matching the radix 16 the loader uses.
		saver.saveValue("senddata", sendData, 16);
		if (expectedResult != null) {
			saver.startTag("result");
			saver.saveValue("receivedata", expectedResult.receiveData, 16);
			if (expectedResult.exception != null) {
				CommandResult.saveException(saver, expectedResult.exception);
			}
			saver.endTag("result");
		}
	}

	@Override public String toString () {
		return name;
	}

	/**
	 * Get an XML loader to load a Raw Command.
	 *
	 * @param receiver command consumer
	 * @param hasResult if true, the XML can include the expected results
	 * (tester)
	 */
	public static Xml.Loader getXmlLoader (Xml.Receiver<Command> receiver,
	  boolean hasResult) {

		return new XmlLoader(receiver, hasResult);
	}

	/**
	 * Loader companion to CommandRaw
	 */

	private static class XmlLoader extends Xml.AbstractLoader {

		private final Xml.Receiver<Command> receiver;

		private final boolean isTester;

		private String name;

		private String description;

		private Numeric.Value[] sendData;

		private boolean compareData;

		private Numeric.Value[] receiveData;

		private ModbusException exception;

		/**
		 * Create an XmlLoader to load a Raw Command.
		 *
		 * @param receiver command consumer
		 * @param hasResult if true, the XML can include the expected results
		 * (tester)
		 */
		XmlLoader (Xml.Receiver<Command> receiver, boolean hasResult) {

			this.receiver = receiver;
			isTester = hasResult;
			name = "";
			description = "";
			sendData = null;
			compareData = true;
			receiveData = null;
			exception = null;
		}

		/**
		 * Handle end of Raw Data Command element.
		 *
		 * @param value ignored
		 * @throws ValueException invalid end element
		 */
		@Override public void end (String value) throws ValueException {

			if (! value.equals("")) {
				throw new ValueException("Value not allowed");
			}
			if (name.equals("")) {
				throw new ValueException("<name> missing");
			}
			// senddata is mandatory; an empty command cannot be built without it.
			if (sendData == null) {
				throw new ValueException("<senddata> missing");
			}

			CommandRaw rc;

			if (isTester) {
				// A missing receivedata, an expected exception, or comparison switched off all
				// leave an empty expected array.
				if ((receiveData == null) || (exception != null) ||
				  (! compareData)) {
					receiveData = new Numeric.Value[] { };
				}
				rc = new CommandRaw(name, description, sendData, exception,
				  receiveData);
				receiver.receive(rc);
			}
			else {
				rc = new CommandRaw(name, description, sendData);
				receiver.receive(rc);
			}
		}

		/**
		 * Start a Raw Data Command element, and return a loader for its
		 * child.
		 *
		 * @param tag child tag name
		 */
		@Override public Xml.Loader startChild (String tag) {

			if (tag.equalsIgnoreCase("name")) {
				return new Xml.StringLoader(new Xml.Receiver<String>() {

					@Override public void receive (String value)
					  throws ValueException {

						if (value.equals("")) {
							throw new ValueException("Name missing");
						}
						name = value;
					}
				});
			}
			else if (tag.equalsIgnoreCase("description")) {
				return new Xml.StringLoader(new Xml.Receiver<String>() {

					@Override public void receive (String value)
					  throws ValueException {
						description = value;
					}

				});
			}
			else if (tag.equalsIgnoreCase("senddata")) {
				// Bytes are parsed in hex as uint8, so each value fits in one byte when sent.
				return new Xml.NumericArrayLoader(Numeric.Type.uint8, 16, true,
				  new Xml.Receiver<Numeric.Value[]>() {

					@Override public void receive (Numeric.Value[] values) {
						sendData = values;
					}

				});
			}
			else if (tag.equalsIgnoreCase("comparevalues")) {
				return new Xml.BooleanLoader(new Xml.Receiver<Boolean>() {

					@Override public void receive (Boolean value)
					  throws ValueException {
						compareData = value;
					}

				});
			}
			else if (tag.equalsIgnoreCase("result")) {
				return new Xml.AbstractLoader() {

					@Override public Xml.Loader startChild (String tag) {

						if (tag.equalsIgnoreCase("receivedata")) {
							return new Xml.NumericArrayLoader(Numeric.Type.uint8,
							  16, true, new Xml.Receiver<Numeric.Value[]>() {

									@Override
									public void receive (Numeric.Value[]
									  values) {

										receiveData = values;
									}

								});
						}
						if (tag.equalsIgnoreCase("exception")) {
							return CommandResult.getExceptionLoader(
							  new Xml.Receiver<ModbusException>() {

									@Override
									public void receive (ModbusException modex)
									{
										exception = modex;
									}

								});
						}
						// Tags not listed inside result get no loader.
						return null;
					}

				};
			}
			// Tags not listed get no loader.
			return null;
		}

	}
}
