package uk.co.norrotec.modbus;

/**
 * Receives notice of registers that need values and of registers that
 * have been updated.
 */
public interface ModbusForwarder {

  /**
   * Registers need values no older than the request.
   * 
   * @param address the model address of the first register that needs a value
   * @param count the number of registers, from that one on
   * @param requestTime the System.nanoTime() at which the request arrived
   * @param waiter the completion waiter to use
   * @throws InterruptedException  if the thread is interrupted
   */
  public void requires(int address, int count, long requestTime,
                       ModbusWaiter waiter) throws InterruptedException;

  /**
   * Registers have been updated.
   * 
   * @param address the model address of the first (and maybe only) register that has been updated
   * @param count the number of registers updated, from that one on
   * @param waiter the completion waiter to use
   * @throws InterruptedException  if the thread is interrupted
   */
  public void updated(int address, int count, ModbusWaiter waiter)
      throws InterruptedException;
}
