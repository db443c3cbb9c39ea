/*
 * Exercises ModbusSlave alone and behind a channel: routing by slave id through ModbusMultiSlave,
 * the RTU channel's timeout, the exception codes a slave answers with, and the waits a
 * ModbusForwarder imposes. Kit builds the models, and each test checks them by reading back their
 * values after the transactions.
 */
package uk.co.norrotec.modbus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import uk.co.norrotec.io.PipeConnection;

public class ModbusSlaveTest
{
    /**
     * Default flags, shared by every model built here.
     */
    private static final BigValueFlags plain = new BigValueFlags ();


    /**
     * L2: requests that a channel receives are answered by the slaves of a
     * ModbusMultiSlave by id, a broadcast by all of them and without a
     * response, and a request for no slave not at all.
     */
    @Test
    public void channelServesSlavesByIdAndBroadcast ()
        throws Exception
    {
        Kit.Model one = new Kit.Model (plain).add (400005, 2, 0L);
        Kit.Model two = new Kit.Model (plain).add (400005, 2, 9L);
        ModbusMultiSlave slaves = new ModbusMultiSlave ();
        slaves.add (new ModbusSlave (one, 1));
        slaves.add (new ModbusSlave (two, 2));
        ModbusClient client = Kit.client (true, slaves);
        client.setReplyTimeout (100);

        // Slave id 0 is a broadcast: function 6 writes 33 to offset 5 in both models, and the
        // transaction completes without any response.
        ModbusTransaction transaction = client.createTransaction (0, 6, new byte[] {0, 5, 0, 33});
        client.handleTransaction (transaction);
        assertTrue (transaction.isCompleted ());
        // Slave 2 now returns 33 where it held 9, and model one also holds 33, so the broadcast
        // reached both slaves.
        transaction = client.createTransaction (2, 3, new byte[] {0, 5, 0, 1});
        client.handleTransaction (transaction);
        assertArrayEquals (new byte[] {2, 0, 33}, transaction.getResponse ().getData ());
        assertEquals (33L, one.getLongValue (400005));

        // No slave has id 3, so nothing answers and the transaction times out after the 100 ms
        // reply timeout.
        transaction = client.createTransaction (3, 3, new byte[] {0, 5, 0, 1});
        client.handleTransaction (transaction);
        assertTrue (transaction.isTimedOut ());
    }


    /**
     * Sending a response on RTU, which first discards stale input, leaves
     * the framing's timeout as it was.
     */
    @Test
    @SuppressWarnings ("deprecation")
    public void channelKeepsItsTimeout ()
        throws Exception
    {
        ModbusSlave slave = new ModbusSlave (new Kit.Model (plain).add (400000, 2, 7L), 1);
        RtuPacketType rtu = new RtuPacketType ();
        rtu.setTimeout (200);
        ModbusChannel channel = new ModbusChannel (PipeConnection.pair ()[1], rtu, false, null);
        ModbusTransaction transaction = Kit.transaction (1, 3, 0, 0, 0, 1);
        slave.handleTransaction (transaction);
        channel.send (transaction);
        long start = System.nanoTime ();
        // Nothing is ever written to the other end of the pipe, so receiveRequest ends with
        // InterruptedIOException; ending well under 700 ms shows that the 200 ms framing timeout
        // still holds after the send.
        assertThrows (InterruptedIOException.class, channel::receiveRequest);
        assertTrue ((System.nanoTime () - start) / 1_000_000 < 700);
    }


    /**
     * Functions, addresses, counts and values that the slave cannot serve get
     * the standard exception codes.
     */
    @Test
    public void slaveAnswersWithExceptions ()
        throws Exception
    {
        ModbusSlave slave = new ModbusSlave (new Kit.Model (plain).add (0, 1, 0L).add (400000, 2, 0L), 1);
        // Function 20 is not served: code 1, illegal function.
        assertEquals (1, error (slave, Kit.transaction (1, 20, 7, 6, 0, 1, 0, 0, 0, 1)));
        // The model has no coil at offset 1, and a two-register read from 400000 also needs the
        // absent 400001: code 2, illegal data address.
        assertEquals (2, error (slave, Kit.transaction (1, 1, 0, 1, 0, 1)));
        assertEquals (2, error (slave, Kit.transaction (1, 3, 0, 0, 0, 2)));
        // A count of 0, a coil value other than the two the standard allows (0xFF00, 0x0000), and
        // a byte count of 4 for one register each give code 3, illegal data value.
        assertEquals (3, error (slave, Kit.transaction (1, 1, 0, 0, 0, 0)));
        assertEquals (3, error (slave, Kit.transaction (1, 5, 0, 0, 0x12, 0x34)));
        assertEquals (3, error (slave, Kit.transaction (1, 16, 0, 0, 0, 1, 4, 0, 1, 0, 2)));
        // A request for id 2 sent to the slave with id 1 gets code 10, gateway path unavailable.
        assertEquals (10, error (slave, Kit.transaction (2, 3, 0, 0, 0, 1)));
    }


    /**
     * Runs the transaction on the slave and returns the code of the exception it was answered
     * with, so the transaction must end in an exception.
     */
    private static int error (ModbusSlave slave, ModbusTransaction transaction)
        throws InterruptedException
    {
        slave.handleTransaction (transaction);
        return transaction.getException ().getErrorCode ();
    }


    /**
     * With a forwarder, the slave answers a read only once the forwarder has
     * the values, and a write once it has passed them on.
     */
    @Test
    public void forwarderIsAwaited ()
        throws Exception
    {
        Kit.Model model = new Kit.Model (plain).add (400000, 2, 1L).add (400001, 2, 2L);
        ModbusSlave slave = new ModbusSlave (model, 1);
        List<Object> calls = new ArrayList<> ();
        // The forwarder records each call in order: requires adds its address and count and then
        // the request time, and updated adds its address and count.
        slave.setForwarder (new ModbusForwarder ()
            {
                @Override
                public void requires (int address, int count, long requestTime, ModbusWaiter waiter)
                {
                    calls.add (address + " " + count);
                    calls.add (requestTime);
                    // The answer comes from another thread after 100 ms, once 400001 has changed
                    // to 5, so a response holding 5 proves that the slave waited for inform.
                    new Thread (() ->
                        {
                            try
                            {
                                Thread.sleep (100);
                            }
                            catch (InterruptedException ex)
                            {
                            }
                            model.add (400001, 2, 5L);
                            waiter.inform (null);
                        }).start ();
                }

                @Override
                public void updated (int address, int count, ModbusWaiter waiter)
                {
                    calls.add (address + " " + count);
                    // Refusing the write with code 4 makes the slave answer with that exception.
                    waiter.inform (new ModbusException (4));
                }
            });
        long before = System.nanoTime ();
        ModbusTransaction transaction = Kit.transaction (1, 3, 0, 0, 0, 2);
        slave.handleTransaction (transaction);
        assertArrayEquals (new byte[] {4, 0, 1, 0, 5}, transaction.getResponse ().getData ());
        long requestTime = (Long) calls.get (1);
        // The request time is on the System.nanoTime scale and falls between the start of the test
        // and now; differences are compared rather than raw values, so wraparound cannot upset the
        // check.
        assertTrue (requestTime - before >= 0 && System.nanoTime () - requestTime >= 0);

        transaction = Kit.transaction (1, 16, 0, 1, 0, 1, 2, 0, 9);
        slave.handleTransaction (transaction);
        // The write is refused, yet 9 already stands in the model, so the model is written before
        // the forwarder is told.
        assertEquals (4, transaction.getException ().getErrorCode ());
        assertEquals (9L, model.getLongValue (400001));
        // The read reports both registers it requested, and the write reports only the one
        // register it wrote.
        assertEquals ("[400000 2, 400001 1]", List.of (calls.get (0), calls.get (2)).toString ());
    }
}
