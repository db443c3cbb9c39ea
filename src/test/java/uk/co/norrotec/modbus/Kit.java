package uk.co.norrotec.modbus;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.TreeMap;

import uk.co.norrotec.io.Connection;
import uk.co.norrotec.io.PipeConnection;
import uk.co.norrotec.io.RecoverableIOException;
import uk.co.norrotec.util.DummyReporter;

/**
 * Test helpers: a model of listed values, a device that answers on a
 * connection, and requests made by hand.
 */
class Kit
{
    /**
     * A model of values at listed addresses, each a Long or (a float) a
     * Double; all are signed.
     */
    static class Model
    extends ModbusModel
    {
        final TreeMap<Integer, Number> values = new TreeMap<> ();
        private final TreeMap<Integer, Integer> sizes = new TreeMap<> ();

        Model (BigValueFlags flags)
        {
            super (flags);
        }

        synchronized Model add (int address, int size, Number value)
        {
            sizes.put (address, size);
            values.put (address, value);
            return this;
        }

        private synchronized Number get (int address)
            throws ModbusException
        {
            if (!values.containsKey (address))
                Modbus.addressError (null, "No value at " + address);
            return values.get (address);
        }

        @Override
        public synchronized int getValueSize (int address)
            throws ModbusException
        {
            get (address);
            return sizes.get (address);
        }

        @Override
        public boolean isSigned (int address)
        {
            return true;
        }

        @Override
        public int getRadix (int address)
        {
            return 10;
        }

        @Override
        public boolean isFloat (int address)
            throws ModbusException
        {
            return get (address) instanceof Double;
        }

        @Override
        public long getLongValue (int address)
            throws ModbusException
        {
            return get (address).longValue ();
        }

        @Override
        public double getDoubleValue (int address)
            throws ModbusException
        {
            return get (address).doubleValue ();
        }

        @Override
        public synchronized void setValue (int address, long value)
            throws ModbusException
        {
            get (address);
            values.put (address, value);
        }

        @Override
        public synchronized void setValue (int address, double value)
            throws ModbusException
        {
            get (address);
            values.put (address, value);
        }
    }


    static PacketType framing (boolean tcp)
    {
        return tcp ? new TcpPacketType () : new RtuPacketType ();
    }


    /**
     * Answer the requests that arrive on a connection with the handler, on
     * a daemon thread, until the connection fails.
     */
    @SuppressWarnings ("deprecation")
    static void serve (Connection end, PacketType type, ModbusTransactionHandler handler)
    {
        ModbusChannel channel = new ModbusChannel (end, type, false, null);
        Thread thread = new Thread (() ->
            {
                while (true)
                {
                    try
                    {
                        ModbusTransaction transaction = channel.receiveRequest ();
                        handler.handleTransaction (transaction);
                        channel.send (transaction);
                    }
                    catch (InterruptedIOException | RecoverableIOException ex)
                    {
                        // Nothing, or nothing usable, arrived: wait on.
                    }
                    catch (IOException | InterruptedException ex)
                    {
                        return;
                    }
                }
            });
        thread.setDaemon (true);
        thread.start ();
    }


    /**
     * @return A client on one end of a pipe whose other end the device
     *         answers, with a reply timeout of 500 ms
     */
    static ModbusClient client (boolean tcp, ModbusTransactionHandler device)
    {
        PipeConnection[] ends = PipeConnection.pair ();
        serve (ends[1], framing (tcp), device);
        ModbusClient client = new ModbusClient (ends[0], framing (tcp), null);
        client.setReplyTimeout (500);
        return client;
    }


    /**
     * @return A new transaction for a request with the given data bytes
     */
    static ModbusTransaction transaction (int slaveId, int function, int... data)
    {
        byte[] bytes = new byte[data.length];
        for (int ix = 0; ix < data.length; ++ix)
            bytes[ix] = (byte) data[ix];
        return new ModbusTransaction (
            new ModbusMessage (true, slaveId, function, -1, bytes, null),
            new DummyReporter ());
    }
}
