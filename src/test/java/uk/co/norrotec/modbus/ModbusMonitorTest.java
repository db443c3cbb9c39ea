/*
 * Checks that a ModbusMonitor passes each request through a client to the device's ModbusSlave,
 * returns the response to the caller, and copies read and written values into a second slave's
 * model. The copy model has the same addresses as the device model but holds zeros, so any
 * non-zero value in it came through the monitor.
 */
package uk.co.norrotec.modbus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import uk.co.norrotec.util.DummyReporter;

public class ModbusMonitorTest
{
    /**
     * L3: requests through the monitor reach the device through a client,
     * their responses come back, and the results of reads and writes stand
     * in the slave's model afterwards.
     */
    @Test
    public void monitorPassesRequestsAndCopiesResults ()
        throws Exception
    {
        BigValueFlags flags = new BigValueFlags ();
        Kit.Model device = new Kit.Model (flags).add (400002, 2, 7L).add (400003, 2, 8L)
            .add (1, 1, 1L).add (100001, 1, 1L).add (300000, 2, 5L);
        Kit.Model copy = new Kit.Model (flags).add (400002, 2, 0L).add (400003, 2, 0L)
            .add (1, 1, 0L).add (100001, 1, 0L).add (300000, 2, 0L);
        ModbusMonitor monitor = new ModbusMonitor (Kit.client (false, new ModbusSlave (device, 4)),
                                                   new ModbusSlave (copy, 4), new DummyReporter ());

        // Function 3 reads two holding registers from offset 2, which map to 400002 and 400003;
        // the data is the byte count 4, then the words 7 and 8.
        ModbusTransaction transaction = Kit.transaction (4, 3, 0, 2, 0, 2);
        monitor.handleTransaction (transaction);
        assertArrayEquals (new byte[] {4, 0, 7, 0, 8}, transaction.getResponse ().getData ());
        monitor.handleTransaction (Kit.transaction (4, 1, 0, 1, 0, 1));
        monitor.handleTransaction (Kit.transaction (4, 2, 0, 1, 0, 1));
        monitor.handleTransaction (Kit.transaction (4, 4, 0, 0, 0, 1));
        // Each read lands at its table's model address: coil 1, discrete input 100001 and input
        // register 300000.
        assertEquals ("{1=1, 100001=1, 300000=5, 400002=7, 400003=8}", copy.values.toString ());

        monitor.handleTransaction (Kit.transaction (4, 6, 0, 2, 0, 9));
        // Function 23 writes 6 to offset 3 and reads offsets 2 and 3; the response 9 and 6 shows
        // that the function 6 write and this write both land before the read.
        transaction = Kit.transaction (4, 23, 0, 2, 0, 2, 0, 3, 0, 1, 2, 0, 6);
        monitor.handleTransaction (transaction);
        assertArrayEquals (new byte[] {4, 0, 9, 0, 6}, transaction.getResponse ().getData ());
        assertEquals ("{400002=9, 400003=6}", device.values.subMap (400002, 400004).toString ());
        assertEquals ("{400002=9, 400003=6}", copy.values.subMap (400002, 400004).toString ());
    }
}
