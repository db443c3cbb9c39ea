package uk.co.norrotec.modbusgui;

import java.io.IOException;

import uk.co.norrotec.modbus.MessageBuilder;
import uk.co.norrotec.modbus.Modbus;
import uk.co.norrotec.modbus.ModbusClient;
import uk.co.norrotec.modbus.ModbusException;
import uk.co.norrotec.modbus.ModbusMessage;
import uk.co.norrotec.modbus.ModbusTransaction;
import uk.co.norrotec.modbus.Tracer;
import uk.co.norrotec.util.Numeric;
import uk.co.norrotec.util.ValueException;
import uk.co.norrotec.xml.Xml;

/**
 * Command to perform a Modbus Function 08 request.
 */
public class Command8 implements Command<Command8.Result> {

	/** XML standard tag name. */
	public final static String tag = "cmd_8";

	/** Human readable type name. */
	public final static String typeName = "8 Diagnostics";

	/**
	 * Result of a Modbus Function 08 request.
	 */
	public class Result implements Command.Result {

		/** Received data, excluding the function code and subfunction code. */
		private final Numeric.PatVal rcvdData;

		/** Modbus exception received from server, if it was an exception. */
		private final ModbusException exception;

		/** Response time. */
		private final long responseTime;

		/**
		 * Create a Function 08 result.
		 * @param rcvdData received data, excluding the function and
		 * subfunction codes
		 * @param exception Modbus exception from the server, if applicable
		 * @param responseTime response time in nanoseconds
		 */
		Result (Numeric.PatVal rcvdData, ModbusException exception,
		  long responseTime) {

			// The same field serves as actual value and expected pattern, so getActualData,
			// getExpectedData and matches cast it; every stored object must be uint16.
			assert rcvdData.getType() == Numeric.Type.uint16;

			this.rcvdData = rcvdData;
			this.exception = exception;
			this.responseTime = responseTime;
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
			Result other = (Result) obj;
			// When the other result holds an exception, only the exceptions are compared and the
			// received data is ignored.
			if (other.exception != null) {
				return other.exception.equals(exception);
			}
			if (exception != null) {
				return false;
			}
			if (! other.rcvdData.equals(rcvdData)) {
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
		 * Get the value of the received response data.
		 * @return received data
		 */
		public Numeric.Value getActualData () {
			// The cast throws ClassCastException unless the stored object is a Numeric.Value.
			return (Numeric.Value) rcvdData;
		}

		/**
		 * Get the pattern expected from the received response data.
		 * @return expected data pattern
		 */
		public Numeric.Pattern getExpectedData () {
			// The cast throws ClassCastException unless the stored object is a Numeric.Pattern.
			return (Numeric.Pattern) rcvdData;
		}

		@Override
		public int hashCode () {
			// A constant hash keeps the contract with equals, which sometimes ignores the data.
			// Hashed collections of results degrade to linear search.
			return 0;
		}

		@Override
		public boolean matches (Command.Result other) {

			Result actual = (Result) other;

			// An exception in the expected result decides the match on its own; data is not
			// compared.
			if (exception != null) {
				return exception.matches(actual.exception);
			}
			// An exception was received but none was expected, so the result fails.
			if (actual.exception != null) {
				return false;
			}

			assert rcvdData.getType() == Numeric.Type.uint16;
			assert actual.rcvdData.getType() == Numeric.Type.uint16;

			return ((Numeric.Pattern) rcvdData).matches(
			  (Numeric.Value) actual.rcvdData);
		}
	}

	/** Test name. */
	private final String name;

	/** Long, human readable test description. */
	private final String description;

	/** Target slave/unit id (multi-drop or Modbus server TCP id). */
	private final int slaveId;

	/** Sub-function code (two bytes). */
	private final int subFunction;

	/** Radix for specifying send data. */
	private final int radix;

	/** Data to send as part of function 08 request. */
	private final int sendData;

	/** Actual result from last request. */
	private Result actualResult;

	/** Expected result (for testing). */
	private final Result expectedResult;

	/**
	 * Create a Function 08 command with an expected result.
	 *
	 * @param name name of test
	 * @param description human-readable description of test
	 * @param slaveId multi-drop slave or Modbus server TCP unit id
	 * @param subFunction sub-function code, 0 to 65535
	 * @param radix number base for send data
	 * @param sendData data to send as part of function 08 request
	 * @param expectedException expected Modbus exception
	 * @param expectedData pattern to match received data
	 */

	Command8 (String name, String description, int slaveId, int subFunction,
	  int radix, int sendData, ModbusException expectedException,
	  Numeric.Pattern expectedData) {

		// The pattern is stored in Result, whose constructor asserts the same type.
		assert expectedData.getType() == Numeric.Type.uint16;
		this.name = name;
		this.description = description;
		this.slaveId = slaveId;
		this.subFunction = subFunction;
		this.radix = radix;
		this.sendData = sendData;
		// Expected results are never timed, so their response time is 0.
		expectedResult = new Result(expectedData, expectedException, 0);
		actualResult = null;
	}

	/**
	 * Create a Function 08 command without an expected result.
	 *
	 * @param name name of test
	 * @param description human-readable description of test
	 * @param slaveId multi-drop slave or Modbus server TCP unit id
	 * @param subFunction sub-function code, 0 to 65535
	 * @param radix number base for send data
	 * @param sendData data to send as part of function 08 request
	 */

	Command8 (String name, String description, int slaveId, int subFunction,
	  int radix, int sendData) {

		this.name = name;
		this.description = description;
		this.slaveId = slaveId;
		this.subFunction = subFunction;
		this.radix = radix;
		this.sendData = sendData;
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
		Command8 other = (Command8) obj;
		if (! other.name.equals(name)) {
			return false;
		}
		if (! other.description.equals(description)) {
			return false;
		}
		if (other.slaveId != slaveId) {
			return false;
		}
		if (other.subFunction != subFunction) {
			return false;
		}
		if (other.radix != radix) {
			return false;
		}
		if (other.sendData != sendData) {
			return false;
		}
		// Two commands without expected results are equal once all the other fields agree.
		if (expectedResult == null) {
			return other.expectedResult == null;
		}

		return expectedResult.equals(other.expectedResult);
	}

	/**
	 * Get the target slave id.
	 *
	 * @return the target slave id
	 */
	public int getSlaveId () {
		return slaveId;
	}

	/**
	 * Get the function sub-function code.
	 *
	 * @return the sub-function code
	 */
	public int getSubFunction () {
		return subFunction;
	}

	/**
	 * Get radix of send data.
	 *
	 * @return the radix
	 */
	public int getRadix () {
		return radix;
	}

	/**
	 * Get data to send as part of Function 08 request.
	 *
	 * @return the data to send
	 */

	public int getSendData () {
		return sendData;
	}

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

	/**
	 * The expected result is left out, which is consistent with equals: equal commands still hash
	 * equal.
	 */
	@Override public int hashCode () {
		int result = 3;
		result = 29 * result + name.hashCode();
		result = 29 * result + description.hashCode();
		result = 29 * result + slaveId;
		result = 29 * result + subFunction;
		result = 29 * result + radix;
		result = 29 * result + sendData;
		return result;
	}

	/**
	 * Send as a Function 08 request.
	 * @param client Modbus client to send message
	 * @param settings current settings
	 * @throws InterruptedException thread interrupted
	 * @throws IOException an I/O error occurred
	 */

	@Override public void send (ModbusClient client, Settings settings)
	  throws InterruptedException, IOException, ValueException {

		ModbusException exception;
		ModbusTransaction trans;
		ModbusMessage response;
		MessageBuilder builder;
		Tracer tracer;

		try {
			builder = new MessageBuilder();
			// The request data is subfunction then send data. The response is read at byte offsets
			// 0 and 2, so each int takes two bytes. For example, subfunction 0 with data 0x1234
			// gives 4 data bytes.
			builder.addInt(subFunction);
			builder.addInt(sendData);
			trans = client.createTransaction(slaveId, 8, builder.getData());
			client.handleTransaction(trans);
			// handleTransaction must return only once the transaction is finished, so the state
			// below is final.
			assert trans.isFinished() : trans.getState();

			// The trace is closed before the exception check, so failed transactions are also
			// ended.
			if ((tracer = client.getTracer()) != null) {
				tracer.endTransaction();
			}

			exception = trans.getException();
			if (exception != null) {
				// The exception is rethrown into the catch below so that a server exception is
				// recorded as a result, not propagated.
				throw exception;
			}

			response = trans.getResponse();
			// Strict checking needs exactly 4 data bytes and an echoed subfunction. Otherwise
			// longer responses are accepted and the subfunction is not checked.
			if (settings.getGeneral().getStrictChecking().getValue()) {
				response.checkSize(4);
				if (response.getInt(0) != subFunction) {
					Modbus.dataError("C101",
					  "Wrong subfunction in response: " + response.getInt(0) +
					  " instead of " + subFunction);
				}
			}
			else {
				response.checkMinSize(4);
			}

			// Only the data word after the subfunction is kept; extra bytes allowed by lenient
			// checking are dropped.
			actualResult = new Result(Numeric.Type.uint16.createValue(
			  response.getInt(2)), null, trans.getResponseTime());
		}
		catch (ModbusException ex) {
			// A failed request keeps undefined data and a response time of 0. Only ModbusException
			// is caught, so I/O errors still propagate.
			actualResult = new Result(Numeric.Type.uint16.undef, ex, 0);
		}
	}

	@Override public void save (Xml.Saver saver) throws IOException {

		saver.saveValue("name", name);
		saver.saveValue("description", description);
		saver.saveValue("slaveid", slaveId);
		saver.saveValue("subfunction", subFunction);
		// The radix is saved separately because data is always written in decimal.
		saver.saveValue("radix", RadixSelector.convertRadix(radix));
		saver.saveValue("data", sendData, 10);
		if (expectedResult != null) {
			saver.startTag("result");
			// The expected data is written as a decimal pattern under drcvddata, which the loader
			// reads back with radix 10.
			saver.saveValue("drcvddata",
			  (Numeric.Pattern) expectedResult.rcvdData, 10);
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
	 * Get an XML loader to load a Function 08 command.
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
	 * Loader companion to Command8
	 */

	private static class XmlLoader extends Xml.AbstractLoader {

		private final Xml.Receiver<Command> receiver;

		private final boolean isTester;

		private String name;

		private String description;

		private int slaveId;

		private int subFunction;

		private int radix;

		private int sendData;

		private boolean compareData;

		private Numeric.Pattern rcvdData;

		private ModbusException exception;

		/**
		 * Create an XmlLoader to load a Function 08 command.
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
			// These are the defaults used when a child element is absent. Only name is mandatory.
			slaveId = 1;
			subFunction = 1;
			radix = 10;
			sendData = 0;
			compareData = true;
			rcvdData = Numeric.Type.uint16.emptyPattern;
			assert rcvdData.getType() == Numeric.Type.uint16;
			exception = null;
		}

		/**
		 * Handle end of Function 08 command element.
		 *
		 * @param value ignored
		 * @throws ValueException invalid end element
		 */
		@Override public void end (String value) throws ValueException {

			// The command element may hold only child elements, not text.
			if (! value.equals("")) {
				throw new ValueException("Value not allowed");
			}
			if (name.equals("")) {
				throw new ValueException("<name> missing");
			}

			Command8 fc8;

			if (isTester) {
				// When an exception is expected or comparison is off, any loaded data pattern is
				// dropped and replaced by the empty pattern.
				if ((exception != null) || (! compareData)) {
					rcvdData = Numeric.Type.uint16.emptyPattern;
				}
				assert rcvdData.getType() == Numeric.Type.uint16;
				fc8 = new Command8(name, description, slaveId, subFunction,
				  radix, sendData, exception, rcvdData);
				receiver.receive(fc8);
			}
			else {
				fc8 = new Command8(name, description, slaveId, subFunction,
				  radix, sendData);
				receiver.receive(fc8);
			}
		}

		/**
		 * Start a Function 08 command element, and return a loader for its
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
			else if (tag.equalsIgnoreCase("slaveid")) {
				// Slave ids are limited to one byte, 0 to 255.
				return new Xml.IntegerLoader(0, 255, new Xml.Receiver<Integer>
				  () {

					@Override public void receive (Integer id) {
						slaveId = id;
					}
				});
			}
			else if (tag.equalsIgnoreCase("subfunction")) {
				return new Xml.IntegerLoader(0, 65535, new Xml.Receiver<Integer>
				  () {

					@Override public void receive (Integer subFn)
					  throws ValueException {
						subFunction = subFn;
					}
				});
			}
			else if (tag.equalsIgnoreCase("radix")) {
				return new Xml.StringLoader(new Xml.Receiver<String>() {

					@Override public void receive (String value)
					  throws ValueException {

						// "10U" is accepted as another spelling of radix 10.
						if (value.equals("10U")) {
							value = "10";
						}
						radix = RadixSelector.convertRadix(value);
					}
				});
			}
			else if (tag.equalsIgnoreCase("data")) {
				// data is always parsed in decimal, whatever the radix.
				return new Xml.IntegerLoader(0, 65535, new Xml.Receiver<Integer>
				  () {

					@Override public void receive (Integer value) {
						sendData = value;
					}
				});
			}
			else if (tag.equalsIgnoreCase("senddata")) {
				// The radix is read when this child starts, so radix must come before senddata in
				// the XML to take effect. Otherwise the default 10 applies.
				return new Xml.IntegerLoader(0, 65535, radix,
				  new Xml.Receiver<Integer>() {

					  @Override
					  public void receive (Integer value) {
						  sendData = value;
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

						if (tag.equalsIgnoreCase("drcvddata")) {
							// drcvddata is parsed as a decimal pattern, matching what save writes.
							return new Xml.NumericPatternLoader(
							  Numeric.Type.uint16, 10,
							  new Xml.Receiver<Numeric.Pattern>() {

									@Override
									public void receive (Numeric.Pattern pat) {
										assert rcvdData.getType() ==
										  Numeric.Type.uint16;
										rcvdData = pat;
									}

								});
						}
						if (tag.equalsIgnoreCase("rcvddata")) {
							// rcvddata is a single value in the radix loaded so far, wrapped as a
							// pattern. Here too, radix must come first.
							return new Xml.NumericLoader(
							  Numeric.Type.uint16, radix, true,
							  new Xml.Receiver<Numeric.Value>() {

									@Override
									public void receive (Numeric.Value val) {
										assert rcvdData.getType() ==
										  Numeric.Type.uint16;
										rcvdData = new Numeric.Pattern(val);
									}

								});
						}
						if (tag.equalsIgnoreCase("exception")) {
							return CommandResult.getExceptionLoader(
							  new Xml.Receiver<ModbusException>() {

									@Override
									public void receive (ModbusException modex) {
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
