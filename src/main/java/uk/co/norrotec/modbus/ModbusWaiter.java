package uk.co.norrotec.modbus;

/**
 * Told when a Modbus operation that it waits for has ended.
 */
public interface ModbusWaiter
{
    /**
     * The operation has ended.
     * 
     * @param ex
     *            Exception that ended it, or null if it succeeded
     */
    void inform (ModbusException ex);
}
