package uk.co.norrotec.modbus;

/**
 * A collection of {@link ModbusRegister} instances.
 */
public interface ModbusRegisters {

  /**
   * Returns a register from the collection.
   * 
   * @param i the lookup value
   * @return the {@link ModbusRegister}
   * @throws ModbusException if the register can't be obtained
   */
  public ModbusRegister getRegister(int i) throws ModbusException;

  /**
   * Returns all of the {@link ModbusRegister} instances in the collection.
   * 
   * @return an array of {@link ModbusRegister} instances
   */
  public ModbusRegister[] getRegisters();

}
