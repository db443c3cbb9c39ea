package uk.co.norrotec.modbus;

/**
 * Used to report a Modbus response.
 */
public interface ModbusResponseHandler {

  /**
   * Handles the response to a Modbus transaction.
   * <p>
   * The transaction may contain either a response or an exception.
   * 
   * @param transaction the transaction containing the response message or an exception
   */
  public void handleResponse(ModbusTransaction transaction);
  
}
