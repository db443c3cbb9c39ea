package uk.co.norrotec.modbus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

import uk.co.norrotec.util.DummyReporter;

public class ModbusCacheTest
{
    private static final BigValueFlags flags = new BigValueFlags ();


    /**
     * @return A cache of the device's registers 400000 and 400001, whose
     *         requests to the device are counted in requests[0]
     */
    private static ModbusCache cache (Kit.Model device, boolean singleWrite, int[] requests)
        throws Exception
    {
        ModbusSlave deviceSlave = new ModbusSlave (device, 1);
        ModbusCache cache = new ModbusCache (new AddressMap (), flags, singleWrite,
            Kit.client (false, t -> { ++requests[0]; deviceSlave.handleTransaction (t); }),
            1, new DummyReporter ());
        cache.addVariable (ModbusType.HOLDING_REGISTER, 400000, 2, 5000, true, false);
        cache.addVariable (ModbusType.HOLDING_REGISTER, 400001, 2, 5000, true, false);
        cache.initialize ();
        return cache;
    }


    /**
     * L4: variables polled from the device are served from the cache, and a
     * write through the cache's slave reaches the device (one single write
     * for each variable).
     */
    @Test
    public void cachePollsServesAndForwardsWrites ()
        throws Exception
    {
        Kit.Model device = new Kit.Model (flags).add (400000, 2, 11L).add (400001, 2, 12L);
        int[] requests = {0};
        ModbusCache cache = cache (device, true, requests);
        cache.poll ();
        assertEquals (1, requests[0]);

        device.setValue (400000, 99L);
        ModbusTransactionHandler slave = cache.createModbusSlave (5);
        ModbusTransaction transaction = Kit.transaction (5, 3, 0, 0, 0, 2);
        slave.handleTransaction (transaction);
        assertArrayEquals (new byte[] {4, 0, 11, 0, 12}, transaction.getResponse ().getData ());
        assertEquals (1, requests[0]);

        transaction = Kit.transaction (5, 16, 0, 0, 0, 2, 4, 0, 44, 0, 45);
        slave.handleTransaction (transaction);
        assertNull (transaction.getException ());
        assertEquals ("{400000=44, 400001=45}", device.values.toString ());
        assertEquals (3, requests[0]);

        // A request for another slave id fails with exception 10 and is not forwarded
        transaction = Kit.transaction (6, 3, 0, 0, 0, 2);
        slave.handleTransaction (transaction);
        assertEquals (ModbusTransaction.State.FAILED, transaction.getState ());
        assertEquals (10, transaction.getException ().getErrorCode ());
        assertEquals ("S001", transaction.getException ().getHelpId ());
        assertEquals (3, requests[0]);
    }


    /**
     * A read or a block write that is interrupted before it reaches the
     * device leaves the group and the variables free for the next one.
     */
    @Test (timeout = 10000)
    public void interruptedReadOrWriteDoesNotBlockTheNext ()
        throws Exception
    {
        Kit.Model device = new Kit.Model (flags).add (400000, 2, 11L).add (400001, 2, 12L);
        int[] requests = {0};
        ModbusCache cache = cache (device, false, requests);
        Thread.currentThread ().interrupt ();
        assertThrows (InterruptedException.class, cache::poll);
        cache.poll ();
        assertEquals (1, requests[0]);

        ModbusTransactionHandler slave = cache.createModbusSlave (5);
        Thread.currentThread ().interrupt ();
        assertThrows (InterruptedException.class, () -> slave.handleTransaction (
            Kit.transaction (5, 16, 0, 0, 0, 2, 4, 0, 44, 0, 45)));
        ModbusTransaction transaction = Kit.transaction (5, 16, 0, 0, 0, 2, 4, 0, 46, 0, 47);
        slave.handleTransaction (transaction);
        assertNull (transaction.getException ());
        assertEquals ("{400000=46, 400001=47}", device.values.toString ());
    }
}
