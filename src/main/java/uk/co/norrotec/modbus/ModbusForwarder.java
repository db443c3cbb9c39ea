package uk.co.norrotec.modbus;

/**
 * Receives notice of registers that need values and of registers that
 * have been updated.
 */
public interface ModbusForwarder {

  /**
   * A register needs a new value.
   * 
   * @param fileNum the file number
   * @param address the address of the register that needs a value
   * @param timeout the maximum time to wait
   * @param waiter the completion waiter to use
   * @throws InterruptedException  if the thread is interrupted
   */
  public void requires(int fileNum, int address, long timeout,
                       ModbusWaiter waiter) throws InterruptedException;

  /**
   * Registers have been updated.
   * 
   * @param fileNum the file number that has been updated
   * @param address the address of the first (and maybe only) register that has been updated
   * @param waiter the completion waiter to use
   * @throws InterruptedException  if the thread is interrupted
   */
  public void updated(int fileNum, int address, ModbusWaiter waiter)
      throws InterruptedException;
}
