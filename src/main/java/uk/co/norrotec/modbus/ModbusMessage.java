package uk.co.norrotec.modbus;

import java.util.Arrays;

import uk.co.norrotec.util.Bytes;

/**
 * A Modbus message.
 * <p>
 * A Modbus message is made up of a byte array which forms a PDU
 * (Protocol Data Unit). Additionally, it has a Slave or a Unit ID,
 * and usually has a transaction ID.
 */

public class ModbusMessage {

  /*
   * Whether it is a request. This distinguishes the PDU formats
   * with some function codes.
   */
  private final boolean isRequest;

  /* The Slave or Unit Id */
  private final int slaveId;

  /*
   * The function code, including high bit set for error responses.
   */
  private final int function;

  /*
   * The PDU data, excluding the function code.
   */
  private final byte[] data;

  /* The transaction identifier (negative if none) */
  private final int transId;

  /*
   * The exception associated with the message.
   * This is only used when tracing.
   */
  private ModbusException exception;

  /* Keeps a reference to any tracer */
  private final Tracer tracer;

  /*
   * The result of tracing the message.
   * This is only used when tracing.
   */
  private Tracer.Tracing tracing;

  /**
   * Creates a Modbus message.
   * 
   * @param isRequest true if this is a request
   * @param slaveId the slave or unit ID
   * @param function the function code
   * @param transId the transaction ID, or &lt;0 if none (eg for RTU)
   * @param data the PDU data
   * @param tracer the tracer associated with the message
   */
  public ModbusMessage(boolean isRequest,
                       int slaveId, int function, int transId, byte[] data,
                       Tracer tracer) {
    this.isRequest = isRequest;
    this.slaveId = slaveId;
    this.function = function;
    this.transId = transId;
    this.data = data;
    this.tracer = tracer;

    exception = null;
    tracing = null;
  }

  /**
   * Creates a Modbus message as a copy of the given message,
   * but with the specified slave ID.
   * 
   * @param slaveId the slave or unit ID for the new message
   * @param message the message to base this one on
   */
  public ModbusMessage(int slaveId, ModbusMessage message) {
    this.isRequest = message.isRequest;
    this.slaveId = slaveId;
    this.function = message.function;
    this.transId = message.transId;
    // The data array is shared with the original message, not copied, so changing one message's
    // data changes both.
    this.data = message.data;
    this.tracer = message.tracer;

    this.exception = message.exception;

    // The tracing result is not carried over, so the copy is traced afresh; the exception is
    // carried over.
    tracing = null;
  }

  /**
   * Sets the exception associated with this message.
   * <p>
   * This is used when tracing the message. If it is not set, the tracer
   * will fall back to the default help identifiers from the
   * {@link Modbus} class.
   * 
   * @param exception the exception
   */
  public void setException(ModbusException exception) {
    this.exception = exception;
  }
  
  /**
   * Returns the tracer associated with the message.
   * @return the tracer
   */
  public Tracer getTracer() {
    return tracer;
  }

  /**
   * Sets the tracing for this message.
   * @param tracing the tracing results
   */
  public void setTracing(Tracer.Tracing tracing) {
    this.tracing = tracing;
  }

  /**
   * Indicates whether this is a request.
   * 
   * @return true if this is a request
   */
  public boolean isRequest() {
    return isRequest;
  }

  /**
   * Returns the slave ID.
   * For Modbus TCP, this is often known as the unit ID.
   * 
   * @return the slave ID
   */
  public int getSlaveId() {
    return slaveId;
  }

  /**
   * Returns the transaction ID.
   * Zero is returned if no value has been assigned.
   * 
   * @return the transaction ID
   */
  public int getTransId() {
    // A negative (absent) transaction ID is reported as 0. traceMessage and equals still use the
    // raw value.
    return transId < 0 ? 0 : transId;
  }

  /**
   * Returns the message function code.
   * 
   * @return the function code
   */
  public int getFunctionCode() {
    return function;
  }

  /**
   * Returns the message size (excluding the function code).
   * @return the data size
   */
  public int size() {
    return data.length;
  }

  /**
   * Returns the message data for this PDU.
   * @return the data
   */
  public byte[] getData() {
    return data;
  }

  /**
   * Extracts a single byte value from the data.
   * @param index the index of the byte to extract
   * @return the byte value (from 0 to 255)
   */
  public int getByte(int index) {
    return data[index] & 0xff;
  }

  /**
   * Extracts a 16-bit integer from the data.
   * @param index the index of the first byte of the value (the second byte
   * follows this)
   * @return the value (from 0 to 65535)
   */
  public int getInt(int index) {
    // Big-endian: the bytes 0x01 0x02 give 258.
    return ((data[index] & 0xff) << 8) | (data[index + 1] & 0xff);
  }
  
  /**
   * Extracts a portion of the message data.
   * @param offset the offset of the data to extract
   * @param length the length of the data to extract
   * @return the data array
   */
  public byte[] getData(int offset, int length) {
    // Throws if offset plus length runs past the end of the data.
    byte[] d = new byte[length];
    System.arraycopy(data, offset, d, 0, length);
    return d;
  }

  /**
   * Checks whether the message is an error response.
   * 
   * @return true if this is an error response
   */
  public boolean isError() {
    // Error responses have the high bit set on the function code; for example, 0x83 is an error
    // response to function 3.
    return (function & 0x80) != 0;
  }

  /**
   * Checks whether the message is an error response, and returns the
   * error code.
   * 
   * @return the error code, or 0 if not an error response
   */
  public int getErrorCode() {
    if (isError()) {
      // In an error response, the first data byte holds the error code.
      return getByte(0);
    } else {
      return 0;
    }
  }

  /**
   * Checks that the size of the message data matches that given.
   * <p>
   * Throws a {@link ModbusException} if the size does not match.
   * The sizes reported in the error include the function code.
   * @param expected the expected data size, excluding the function code
   * @throws ModbusException if the sizes do not match
   */
  public void checkSize(int expected) throws ModbusException {
    // Reported sizes add 1 for the function code byte: 3 data bytes against an expected 4 reads "4
    // instead of 5".
    if (size() != expected) {
      if (isRequest) {
        Modbus.dataError("R001", "Request PDU size incorrect: " + (size() + 1) +
                          " instead of " + (expected + 1));
      } else {
        Modbus.dataError("S201", "Response PDU size incorrect: " + (size() + 1) +
                          " instead of " + (expected + 1));
      }
    }
  }

  /**
   * Checks that the size of the message data is at least the size given.
   * <p>
   * Throws a {@link ModbusException} if the size is too small.
   * The sizes reported in the error include the function code.
   * @param minimum the minimum expected data size, excluding the function code
   * @throws ModbusException if the size is too small
   */
  public void checkMinSize(int minimum) throws ModbusException {
    if (size() < minimum) {
      if (isRequest) {
        Modbus.dataError("R002", "Request PDU too short: " + (size() + 1) +
                          " when it should be at least " + (minimum + 1));
      } else {
        Modbus.dataError("S202", "Response PDU too short: " + (size() + 1) +
                          " when it should be at least " + (minimum + 1));
      }
    }
  }

  /**
   * Checks that the size of the message satisfies the basic
   * requirements for the function code.
   * <p>
   * This includes checking that it has the correct minimum size
   * for the function code. Unless excess bytes are allowed, it also
   * checks the exact size where it is given by a byte count in the
   * message.
   * 
   * @param allowExcess true to allow excess bytes, false to check for
   * exact size
   * @throws ModbusException if the message size is incorrect
   */
  public void checkSize(boolean allowExcess) throws ModbusException {
    // Function codes not listed here are not size-checked at all.
    if (isRequest) {
      switch (function) {
        case 1:
        case 2:
        case 3:
        case 4:
          checkSize(4);
          break;
        case 5:
          checkSize(4);
          break;
        case 6:
          checkMinSize(3);
          break;
        case 7:
          checkSize(0);
          break;
        case 8:
          checkMinSize(2);
          break;
        case 11:
          checkSize(0);
          break;
        case 15:
          checkMinSize(5);
          if (allowExcess) {
            break;
          }
          // Byte 4 is the byte count after the 5-byte header. A count of 4 means exactly 9 data
          // bytes.
          checkSize(5 + getByte(4));
          break;
        case 16:
          checkMinSize(5);
          if (allowExcess) {
            break;
          }
          checkSize(5 + getByte(4));
          break;
        case 17:
          checkSize(0);
          break;
        case 20:
          checkMinSize(1);
          break;
        case 21:
          checkMinSize(1);
          break;
        case 22:
          checkMinSize(4);
          break;
        case 23:
          checkMinSize(9);
          if (allowExcess) {
            break;
          }
          // The 9-byte header holds the read address, read count, write address, write count and
          // byte count, which sits at byte 8.
          checkSize(9 + getByte(8));
          break;
        case 43:
          checkMinSize(1);
          // Only MEI type 0x0e is checked beyond its type byte.
          if (getByte(0) != 0x0e) {
            break;
          }
          checkSize(3);
          break;
      }
    } else {
      // Whatever the function, an error response only needs its error code byte.
      if (isError()) {
        checkMinSize(1);
        return;
      }
      switch (function) {
        case 1:
        case 2:
        case 3:
        case 4:
        case 17:
        case 23:
          checkMinSize(1);
          if (allowExcess) {
            break;
          }
          // Byte 0 counts the bytes that follow it. A count of 6 means exactly 7 data bytes.
          checkSize(getByte(0) + 1);
          break;
        case 5:
          checkSize(4);
          break;
        case 6:
          checkMinSize(3);
          break;
        case 7:
          checkSize(1);
          break;
        case 8:
          checkMinSize(2);
          break;
        case 11:
          checkSize(4);
          break;
        case 15:
          checkSize(4);
          break;
        case 16:
          checkSize(4);
          break;
        case 20:
          checkMinSize(1);
          if (allowExcess) {
            break;
          }
          checkSize(getByte(0) + 1);
          break;
        case 21:
          checkMinSize(1);
          if (allowExcess) {
            break;
          }
          checkSize(getByte(0) + 1);
          break;
        case 22:
          checkMinSize(4);
          break;
        case 43:
          checkMinSize(1);
          if (getByte(0) != 0x0e) {
            break;
          }
          checkMinSize(6);
          break;
      }
    }
  }

  /**
   * Returns the name of the function code, including the sub-function
   * if appropriate.
   * <p>
   * If the function code is not recognised, the string
   * "Function code {@code nnn}" is returned. <br>
   * Otherwise the function name is returned, possibly with any sub-function
   * added.
   * @return the function name
   */
  public String getFunctionName() {
    String functionName = Modbus.getFunctionName(function);
    
    if (functionName == null) {
      return "Function code " + function;
    }

    // The sub-function is named only when its two bytes are present, which avoids an index error
    // on a short PDU.
    if (function == 8 && data.length >= 2) {
      int subFunction = getInt(0);
      String diagFunctionName = Modbus.getDiagFunctionName(subFunction);
      if (diagFunctionName != null) {
        functionName += " - " + diagFunctionName;
      } else {
        functionName += " - subfunction " + subFunction;
      }

    } else if (function == 43 &&
               data.length >= 1) {
      int type = getByte(0);
      String eitTypeName = Modbus.getEitTypeName(type);
      if (eitTypeName != null) {
        functionName += " - " + eitTypeName;
      } else {
        functionName += " - type " + type;
      }
    }

    return functionName;
  }

  /**
   * Traces a Modbus message - the actual message data.
   * <p>
   * Nothing is traced unless both Message tracing and at least Internal
   * tracing is enabled. At most 10 bytes of data are traced.
   * @param direction the direction marker for the trace
   * @param text additional text (not traced)
   */
  void traceMessage(String direction, String text) {
    if (tracer == null || !tracer.isTracing()
        || !tracer.isIntTraceEnabled()) {
      return;
    }

    StringBuilder builder = new StringBuilder();

    if (transId >= 0) {
      builder.append(" transid ");
      builder.append(transId);
    }

    builder.append(" slave ");
    builder.append(slaveId);

    builder.append(" pdulen ");
    // The PDU length includes the function code byte.
    builder.append(data.length + 1);

    builder.append(" func ");
    builder.append(function);

    builder.append(": ");
    // At most 10 data bytes are shown in hex; anything longer is marked with " ...".
    if (data.length <= 10) {
      builder.append(Bytes.toHexString(data, 0, data.length));
    } else {
      builder.append(Bytes.toHexString(data, 0, 10));
      builder.append(" ...");
    }

    tracer.trace(null, direction, builder.toString());
  }

  /**
   * Traces an explanation about a message, with an optional help identifier.
   * 
   * @param tracer the tracer to use
   * @param help the help identifier, or null
   * @param text the explanation to be traced
   */
  static void traceExplanation(Tracer tracer, String help, String text) {
    if (tracer == null) {
      return;
    }
    tracer.trace(help, "      " + text);
  }

  /**
   * Traces an explanation about a message, with an optional help identifier.
   * 
   * @param help the help identifier, or null
   * @param text the explanation to be traced
   */
  void traceExplanation(String help, String text) {
    traceExplanation(tracer, help, text);
  }

  /**
   * Traces an error message, usually because something has gone wrong
   * that cannot be tied to a particular PDU.
   * 
   * @param tracer the tracer to use
   * @param helpId the help identifier, or null
   * @param text and explanation of the error
   */
  static void traceError(Tracer tracer, String helpId, String text) {
    if (tracer == null) {
      return;
    }
    tracer.trace(helpId, "<", "     " + text);
  }
  
  /**
   * Traces a discarded message, as well as the data discarded.
   * <p>
   * Nothing is traced unless both Message tracing and at least Internal
   * tracing is enabled. The discarded data is traced only if raw tracing
   * is not enabled.
   * 
   * @param tracer the tracer to use
   * @param help the help identifier, or null
   * @param text the explanation to be traced
   * @param data the discarded data
   * @param offset the offset of the discarded data
   * @param length the length of the discarded data
   */
  static void traceDiscard(Tracer tracer, String help, String text,
                           byte[] data, int offset, int length) {
    if (tracer == null || !tracer.isTracing()
        || !tracer.isIntTraceEnabled()) {
      return;
    }

    // Discarded bytes are shown only when raw tracing is off; the explanation is traced either
    // way.
    if (!tracer.isRawTraceEnabled()) {
      tracer.trace(null, "<", " " + Bytes.toHexString(data, offset, length));
    }

    traceExplanation(tracer, help, "Discarded " + length + " bytes: " + text);
  }

  /**
   * Traces a discarded message.
   * 
   * @param tracer the tracer to use
   * @param help the help identifier, or null
   * @param text the explanation to be traced
   */
  static void traceDiscard(Tracer tracer, String help, String text) {
    traceExplanation(tracer, help, "Discarded message: " + text);
  }

  /**
   * Traces a Modbus message - the interpretation of the data.
   * <p>
   * Nothing is traced unless both Message tracing and at least Internal
   * tracing is enabled.
   */
  void traceInterpretation() {
    if (tracer == null || !tracer.isTracing() || !tracer.isIntTraceEnabled()) {
      return;
    }

    StringBuilder builder = new StringBuilder();

    if (isRequest) {
      builder.append("Request: ");
      builder.append(getFunctionName());
      // A short or malformed PDU makes getInt or getByte throw. Catching here still traces
      // whatever was built so far.
      try {
        switch (function) {
          case 1:
          case 2:
          case 3:
          case 4:
            builder.append(": address ");
            builder.append(getInt(0));
            builder.append(", count ");
            builder.append(getInt(2));
            break;

          case 5:
            builder.append(": address ");
            builder.append(getInt(0));
            builder.append(", value ");
            builder.append(Integer.toHexString(getInt(2)));
            break;

          case 6:
            builder.append(": address ");
            builder.append(getInt(0));
            builder.append(", data bytes ");
            builder.append(size() - 2);
            break;

          case 8:
            // The sub-function already appears in the function name, so only the word after it is
            // shown.
            builder.append(": data ");
            builder.append(getInt(2));
            break;

          case 15:
          case 16:
            builder.append(": address ");
            builder.append(getInt(0));
            builder.append(", count ");
            builder.append(getInt(2));
            builder.append(", byte count ");
            builder.append(getByte(4));
            builder.append(", data bytes ");
            builder.append(size() - 5);
            break;

          case 22:
            builder.append(": address ");
            builder.append(getInt(0));
            builder.append(", data bytes ");
            builder.append(size() - 2);
            break;

          case 23:
            builder.append(": read address ");
            builder.append(getInt(0));
            builder.append(", read count ");
            builder.append(getInt(2));
            builder.append(": write address ");
            builder.append(getInt(4));
            builder.append(", write count ");
            builder.append(getInt(6));
            builder.append(", byte count ");
            builder.append(getByte(8));
            builder.append(", data bytes ");
            builder.append(size() - 9);
            break;

          case 43:
            if (getByte(0) == 0x0e) {
              builder.append(": code ");
              builder.append(getByte(1));
              builder.append(" objectid ");
              builder.append(String.format("%02x", getByte(2)));
            }
            break;
        }
      } catch (Exception e) {
        // Ignore any error during tracing.
      }

      traceExplanation(null, builder.toString());

    } else if (isError()) {
      builder.append("Error response: ");
      int errorCode = getErrorCode();
      builder.append(Modbus.getErrorMessage(errorCode));

      String helpId;
      // The attached exception supplies the explanation and help identifier. Without one, the
      // default help identifier for the error code is used.
      if (exception != null) {
        String explanation = exception.getExplanation();
        if (explanation != null) {
          builder.append(" - ");
          builder.append(explanation);
        }

        helpId = exception.getHelpId();
      } else {
        helpId = Modbus.getHelpId(errorCode);
      }
      traceExplanation(helpId, builder.toString());

    } else {
      builder.append("Response: ");
      builder.append(getFunctionName());
      try {
        switch (function) {
          case 1:
          case 2:
          case 3:
          case 4:
          case 23:
            builder.append(": byte count ");
            builder.append(getByte(0));
            builder.append(", data bytes ");
            builder.append(size() - 1);
            break;

          case 5:
            builder.append(": address ");
            builder.append(getInt(0));
            builder.append(", value ");
            builder.append(Integer.toHexString(getInt(2)));
            break;

          case 6:
            builder.append(": address ");
            builder.append(getInt(0));
            builder.append(", data bytes ");
            builder.append(size() - 2);
            break;

          case 7:
            builder.append(": status ");
            builder.append(Integer.toHexString(getByte(0)));
            break;

          case 8:
            builder.append(": data ");
            builder.append(getInt(2));
            break;

          case 11:
            builder.append(": status ");
            builder.append(getInt(0));
            builder.append(", count ");
            builder.append(getInt(2));
            break;

          case 15:
          case 16:
            builder.append(": address ");
            builder.append(getInt(0));
            builder.append(", count ");
            builder.append(getInt(2));
            break;

          case 17:
            builder.append(": byte count ");
            builder.append(getByte(0));
            break;

          case 22:
            builder.append(": address ");
            builder.append(getInt(0));
            builder.append(", data bytes ");
            builder.append(size() - 2);
            break;

          case 43:
            if (getByte(0) == 0x0e) {
              builder.append(": code ");
              builder.append(getByte(1));
            }
            break;
        }
      } catch (Exception e) {
        // Ignore any error during tracing.
      }

      traceExplanation(null, builder.toString());
    }
  }

  /**
   * Traces the sending of a Modbus message.
   */
  void traceSend() {
    traceMessage(">", null);
    traceInterpretation();
    // Only sending traces the stored tracing result; traceReceive does not.
    tracer.trace(tracing);
  }

  /**
   * Traces the receipt of a Modbus message.
   */
  void traceReceive() {
    traceMessage("<", null);
    traceInterpretation();
  }

  /**
   * Used in comparing whether two Modbus messages are equal.
   * @param o the other message to compare
   * @return true if the two messages are equal
   */
  @Override
  public boolean equals(Object o) {
    if (!(o instanceof ModbusMessage)) {
      return false;
    }
    ModbusMessage m = (ModbusMessage) o;
    // The raw transaction ID is compared, so -1 and 0 differ even though getTransId returns 0 for
    // both. The exception and tracing are ignored, and data is compared by content.
    return m.isRequest == isRequest
           && m.slaveId == slaveId
           && m.function == function
           && Arrays.equals(m.data, data)
           && m.transId == transId;
  }

  /**
   * Return a hash code value for the object.
   * @return the hash code
   */
  @Override
  public int hashCode() {
    // Uses the same fields as equals, so equal messages hash alike.
    int result = isRequest ? 1 : 0;
    result = 29 * result + slaveId;
    result = 29 * result + function;
    result = 29 * result + Arrays.hashCode(data);
    result = 29 * result + transId;
    return result;
  }

}
