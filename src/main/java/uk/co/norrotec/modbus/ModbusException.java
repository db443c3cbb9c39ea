package uk.co.norrotec.modbus;

import java.io.IOException;

import uk.co.norrotec.io.HIOException;
import uk.co.norrotec.util.Helpful;

/**
 * An exception that can be used to report Modbus specific problems.
 * <p>
 * These are typically Modbus error responses, but may also be other
 * exceptional circumstances, such as I/O errors.
 */
public class ModbusException extends Exception implements Helpful {

  /**
   * No error or exception.
   */
  public static final ModbusException NO_ERROR =
    new ModbusException(0, null, null, false);

  /* The actual error code */
  private final int error;

  /* An optional explanation of the error */
  private final String explanation;

  /* Whether this is a Modbus error response */
  private final boolean isResponse;

  /* The help identifier */
  private final String helpId;

  /**
   * Creates a Modbus exception.
   * <p>
   * If the help identifier is not specified, a default value will be set
   * from the default help identifiers specified in the {@link Modbus} class.
   * 
   * @param error the error code
   * @param helpId the help identifier, or null
   * @param explanation an explanation, or null
   * @param isResponse true for a Modbus error response
   */
  public ModbusException(int error, String helpId,
                         String explanation, boolean isResponse) {
    this.error = error;
    // A null help identifier is replaced here by the default for the error code, so getHelpId
    // never has to look it up later.
    this.helpId = helpId == null ? Modbus.getHelpId(error) : helpId;
    this.explanation = explanation;
    this.isResponse = isResponse;
  }

  /**
   * Creates a Modbus exception for other than a Modbus error response.
   * <p>
   * If the help identifier is not specified, a default value will be set
   * from the default help identifiers specified in the {@link Modbus} class.
   * 
   * @param error the error code
   * @param helpId the help identifier, or null
   * @param explanation an explanation, or null
   */
  public ModbusException(int error, String helpId, String explanation) {
    this(error, helpId, explanation, false);
  }

  /**
   * Creates a Modbus exception for the given error.
   * 
   * @param error the error code
   */
  public ModbusException(int error) {
    this(error, null, null, false);
  }

  /**
   * Creates a Modbus exception from an error response.
   * 
   * @param message the message PDU
   */
  public ModbusException(ModbusMessage message) {
    // The error code is the first data byte of an error response (0 to 255), so the message must
    // have at least one data byte.
    this(message.getByte(0), null, null, true);
  }

  /**
   * Creates a Modbus exception for an I/O exception.
   * @param e the I/O exception
   */
  public ModbusException(IOException e) {
    // I/O problems are all reported with error code 10. An HIOException supplies its own help
    // identifier; any other I/O exception gets the default for code 10.
    this(10,
         e instanceof HIOException ? ((HIOException) e).getHelpId() : null,
         e.getMessage());
  }

  /**
   * Returns any specific explanation of the error.
   * 
   * @return the explanation, or null
   */
  public String getExplanation() {
    return explanation;
  }
  
  /**
   * Returns the message for this exception.
   * <p>
   * This always includes the Modbus error description, but may include
   * a specific problem description if there is one.
   *
   * @return the exception message
   */
  @Override
  public String getMessage() {
    String s = "";

    if (isResponse) {
      s += "Error response: ";
    }

    // The error description is always present; any explanation follows on its own line.
    s += Modbus.getErrorMessage(error);
    
    if (explanation != null) {
      s += "\n" + explanation;
    }

    return s;
  }

  /**
   * Returns the error code.
   * 
   * @return the error code
   */
  public int getErrorCode() {
    return error;
  }

  /**
   * Whether this is a Modbus error response.
   * 
   * @return true if this is a Modbus error response
   */
  public boolean isResponse() {
    return isResponse;
  }

  /**
   * {@inheritDoc}
   * <p>
   * The help identifier can come from the constructor, or from the
   * default assigned to the error.
   */
  @Override
  public String getHelpId() {
    return helpId;
  }

  /**
   * Returns true if this exception matches the given exception.
   * 
   * @param e the exception to match against
   *
   * @return true if the exceptions match
   */
  public boolean matches(ModbusException e) {
    // Only the error code and the response flag are compared; the help identifier and explanation
    // are ignored, and subclasses can match.
    if (this == e) {
      return true;
    }
    if (e == null) {
      return false;
    }
    
    if (e.error != error) {
      return false;
    }

    if (e.isResponse != isResponse) {
      return false;
    }

    return true;
  }
  
  /**
   * {@inheritDoc}.
   */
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

    ModbusException e = (ModbusException) o;
    
    if (e.error != error) {
      return false;
    }

    if (e.isResponse != isResponse) {
      return false;
    }

    // Unlike matches, equality also needs the same help identifier and exact class; the
    // explanation is still ignored.
    if (!e.helpId.equals(helpId)) {
      return false;
    }
    
    return true;
  }

  /**
   * {@inheritDoc}.
   */
  @Override
  public int hashCode() {
    // Equal exceptions always share an error code, so hashing on it alone stays consistent with
    // equals.
    return error;
  }

}
