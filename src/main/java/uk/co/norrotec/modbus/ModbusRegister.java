package uk.co.norrotec.modbus;

/**
 * A register that can be accessed in various ways.
 */
public interface ModbusRegister {

  /**
   * Returns the file number of this register.
   * 
   * @return the file number
   */
  public int getFileNum();

  /**
   * Returns the address of this register.
   * 
   * @return the register address
   */
  public int getAddress();

  /**
   * Whether the value of this register is a floating-point value.
   * 
   * @return true if the value is floating-point
   */
  public boolean isFloat();

  /**
   * Sets the value of the register from a long value.
   * 
   * @param value the new value
   */
  public void setValue(long value);

  /**
   * Sets the value of the register from a double value.
   *
   * @param value the new value
   */
  public void setValue(double value);

  /**
   * Returns the value of the register as a long value.
   * 
   * @return the long value
   */
  public long getLongValue();

  /**
   * Returns the value of the register as a double value.
   * 
   * @return the double value
   */
  public double getDoubleValue();

  /**
   * Returns the size of the value.
   * 
   * @return the value size
   */
  public int getValueSize();

  /**
   * Whether the value is signed or unsigned.
   * 
   * @return true if the value is signed
   */
  public boolean isSigned();

  /**
   * Returns the radix for this value.
   * 
   * @return the radix
   */
  public int getRadix();

  /**
   * Indicates whether the register is writable.
   * 
   * @return true if writable
   */
  public boolean isWritable();


}
