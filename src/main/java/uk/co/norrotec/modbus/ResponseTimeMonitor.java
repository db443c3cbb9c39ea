package uk.co.norrotec.modbus;

/**
 * An interface implemented by monitors that accept information about response times.
 */
public interface ResponseTimeMonitor {

  /**
   * Update the monitor with the response time of a transaction, in nanoseconds.
   * 
   * @param timeResponse
   */
  void inform(long timeResponse);

}
