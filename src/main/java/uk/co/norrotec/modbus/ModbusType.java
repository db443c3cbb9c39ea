package uk.co.norrotec.modbus;

/**
 * The Modbus data tables. In this order, the read function of each is its
 * ordinal plus one.
 */
public enum ModbusType
{
    COIL, DISCRETE_INPUT, HOLDING_REGISTER, INPUT_REGISTER
}
