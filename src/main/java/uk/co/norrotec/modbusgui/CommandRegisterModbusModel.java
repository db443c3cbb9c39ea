/*
 * Presents an array of values to ModbusModel code as a block of registers of one numeric type and
 * radix. The constructor precomputes one address per array entry, starting at the given address
 * and stepping by the increment bigValueFlags gives for the type's size; reads and writes then
 * find an address's index by searching that table. Writes go straight into the array passed in, so
 * its owner sees each stored value.
 */
package uk.co.norrotec.modbusgui;

import uk.co.norrotec.modbus.BigValueFlags;
import uk.co.norrotec.modbus.Modbus;
import uk.co.norrotec.modbus.ModbusException;
import uk.co.norrotec.modbus.ModbusModel;
import uk.co.norrotec.util.Numeric;
import uk.co.norrotec.util.ValueException;

/**
 * Modbus model for a block of registers backed by an array of values.
 */
public class CommandRegisterModbusModel extends ModbusModel {
    private final Numeric.Value[] data;
    private final int[] addresses;
    private int address;
    private final Numeric.Type type;
    private final int radix;

    public CommandRegisterModbusModel(BigValueFlags bigValueFlags, Numeric.Type type,
            int radix, int address, Numeric.Value[] data) {
        super(bigValueFlags);
        this.type = type;
        this.radix = radix;
        this.address = address;
        this.data = data;
        final int count = data.length;
        addresses = new int[count];
        int addr = address;
        // Example: starting at 100 with an increment of 2 and three entries gives addresses 100,
        // 102 and 104.
        int increment = bigValueFlags.addressIncrement(type.getSize());
        for (int i = 0; i < count; i++) {
            addresses[i] = addr;
            addr += increment;
        }
    }

    @Override
    public int getValueSize(int addr) {
        return type.getSize();
    }

    @Override
    public boolean isSigned(int addr) throws ModbusException {
        return type.isSigned();
    }

    @Override
    public int getRadix(int addr) throws ModbusException {
        return radix;
    }

    @Override
    public int[] getAddresses() {
        return addresses;
    }

    @Override
    public int[] getValueSizes() {
        int[] result = new int[addresses.length];
        // All entries share one size. getValueSize ignores its address, so 0 works even when
        // there is no data.
        int size = getValueSize(0);
        for (int i = 0; i < result.length; i++)
            result[i] = size;
        return result;
    }

    /**
     * Linear search over the precomputed addresses; an address not in the table is reported
     * through Modbus.addressError, and the AssertionError marks the code after it as not expected
     * to be reached while giving the compiler its required exit.
     */
    private int findAddress(int addr) throws ModbusException {
        for (int i = 0; i < addresses.length; i++) {
            if (addresses[i] == addr)
                return i;
        }
        Modbus.addressError(null, "No register at address " + addr);
        throw new AssertionError("Unreachable");
    }

    @Override
    public boolean isFloat(int addr) {
        return type.isFloat();
    }

    @Override
    public void setValue(int addr, long value) throws ModbusException {
        // The value is converted to the block's type before storing; a ValueException becomes a
        // Modbus data error with its help id and message, and the slot keeps its old value.
        int index = findAddress(addr);
        try {
            data[index] = type.createValue(value);
        } catch (ValueException e) {
            Modbus.dataError(e.getHelpId(), e.getMessage());
        }
    }

    @Override
    public void setValue(int addr, double value) throws ModbusException {
        int index = findAddress(addr);
        try {
            data[index] = type.createValue(value);
        } catch (ValueException e) {
            Modbus.dataError(e.getHelpId(), e.getMessage());
        }
    }

    @Override
    public long getLongValue(int addr) throws ModbusException {
        // Reads convert the stored value to long or double through the value itself.
        int index = findAddress(addr);
        return data[index].getLongValue();
    }

    @Override
    public double getDoubleValue(int addr) throws ModbusException {
        int index = findAddress(addr);
        return data[index].getDoubleValue();
    }

}
