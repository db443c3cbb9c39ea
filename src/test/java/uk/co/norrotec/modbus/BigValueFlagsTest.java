package uk.co.norrotec.modbus;

import static org.junit.Assert.fail;

import java.lang.reflect.Proxy;

import org.junit.Test;

import uk.co.norrotec.util.ValueException;

public class BigValueFlagsTest
{
    /**
     * checkRegisterSize finds a register by address (registers need not be
     * Comparable), and a larger size that runs into the next one overlaps.
     */
    @Test
    public void checkRegisterSizeFindsRegistersByAddress ()
        throws Exception
    {
        BigValueFlags flags = new BigValueFlags (false, true, false);
        ModbusRegister[] registers = {register (100), register (101)};
        flags.checkRegisterSize (registers, registers[1], 8);
        flags.checkRegisterSize (registers, registers[0], 2);
        try
        {
            flags.checkRegisterSize (registers, registers[0], 4);
            fail ();
        }
        catch (ValueException ex)
        {
            // Registers 100 and 101 overlap.
        }
    }


    private static ModbusRegister register (int address)
    {
        return (ModbusRegister) Proxy.newProxyInstance (
            ModbusRegister.class.getClassLoader (), new Class<?>[] {ModbusRegister.class},
            (proxy, method, args) -> method.getName ().equals ("getAddress") ? address : 0);
    }
}
