package uk.co.norrotec.modbusgui;

import uk.co.norrotec.modbus.BigValueFlags;
import uk.co.norrotec.modbus.Modbus;
import uk.co.norrotec.modbus.ModbusException;
import uk.co.norrotec.modbus.ModbusModel;
import uk.co.norrotec.util.Numeric;
import uk.co.norrotec.util.ValueException;

/**
 * Modbus model for a block of coils or discrete inputs backed by an array of int1 values, the bit
 * counterpart of CommandRegisterModbusModel.
 */
public class CommandDiscreteModbusModel extends ModbusModel {
    /** The caller's array, not copied, so the bits read show through to the caller. */
    private final Numeric.Value[] data;
    private final int address;

    public CommandDiscreteModbusModel(int address, Numeric.Value[] data) {
        super(new BigValueFlags());
        this.address = address;
        this.data = data;
    }

    /** Unknown addresses go to Modbus.addressError, which always throws. */
    private int findAddress(int addr) throws ModbusException {
        if (addr < address || addr - address >= data.length) {
            Modbus.addressError(null, "No coil at address " + addr);
        }
        return addr - address;
    }

    @Override
    public int getValueSize(int addr) throws ModbusException {
        findAddress(addr);
        return getCoilValueSize();
    }

    @Override
    public boolean isSigned(int addr) {
        return false;
    }

    @Override
    public int getRadix(int addr) {
        return 10;
    }

    /** Any value other than 0 is on (1). */
    @Override
    public void setValue(int addr, long value) throws ModbusException {
        int index = findAddress(addr);
        try {
            data[index] = Numeric.Type.int1.createValue(value != 0 ? 1 : 0);
        } catch (ValueException e) {
            throw new AssertionError(e);
        }
    }

    /** An undefined bit reads as 0. */
    @Override
    public long getLongValue(int addr) throws ModbusException {
        return data[findAddress(addr)].getLongValue();
    }
}
