package uk.co.norrotec.modbus;

import java.util.Arrays;

/**
 * Reads and writes a slave's coils and registers through a ModbusClient,
 * taking the values to write from a ModbusModel and putting the values
 * read into it. A call that covers more values than fit in one PDU of at
 * most maxPdu bytes is split into several requests.
 * <p>
 * The count of a call is a number of model values. Their model addresses
 * follow each other as BigValueFlags.nextAddress gives them (bits take one
 * address each), and the count in each request is in bits, registers or
 * 16-bit words as the flags say.
 */
public class ModbusMaster
{
    private final ModbusModel model;
    private final ModbusClient client;
    private final int slaveId;
    private final int maxPdu;
    private final boolean checkCountLimits;
    private final boolean strictChecking;
    private final boolean singleWrite;
    private final ResponseTimeAverager responseTimes;


    /**
     * Constructor.
     * 
     * @param model
     *            Model of the slave's values
     * @param client
     *            Client that carries the requests
     * @param slaveId
     *            Slave id, 0 to broadcast writes
     * @param maxPdu
     *            Largest PDU of a request or its response, in bytes
     * @param checkCountLimits
     *            True to refuse to send a count that the standard does not allow
     * @param strictChecking
     *            True to check that responses have exactly the expected
     *            size and byte count, and that write responses echo the request
     * @param allowLongMessages
     *            True for the framing to accept messages with excess bytes
     * @param singleWrite
     *            True to write a single coil or 16-bit register with
     *            function 5 or 6 rather than 15 or 16
     */
    public ModbusMaster (ModbusModel model, ModbusClient client, int slaveId,
                         int maxPdu, boolean checkCountLimits,
                         boolean strictChecking, boolean allowLongMessages,
                         boolean singleWrite)
    {
        this.model = model;
        this.client = client;
        this.slaveId = slaveId;
        this.maxPdu = maxPdu;
        this.checkCountLimits = checkCountLimits;
        this.strictChecking = strictChecking;
        this.singleWrite = singleWrite;
        this.responseTimes = new ResponseTimeAverager ();
        client.getPacketType ().setAllowLongMessages (allowLongMessages);
    }


    /**
     * @return Average response time, in nanoseconds
     */
    public long getResponseTime ()
    {
        return responseTimes.getAverage ();
    }


    /**
     * @return Average deviation of the response time, in nanoseconds
     */
    public long getResponseTimeDeviation ()
    {
        return responseTimes.getDeviation ();
    }


    /**
     * Read coils (function 1) into the model, 1 for on and 0 for off.
     * 
     * @param address
     *            Modbus address of the first coil, also its model address
     * @param count
     *            Number of coils
     * @throws ModbusException
     *            Exception response, timeout (code 11) or bad response
     * @throws InterruptedException
     *            The thread was interrupted
     */
    public void readCoils (int address, int count)
        throws ModbusException, InterruptedException
    {
        transfer (ModbusType.COIL, address, address, count, false, false);
    }


    /**
     * Read input registers (function 4) into the model.
     * 
     * @param address
     *            Modbus address of the first register, also its model address
     * @param count
     *            Number of values
     * @throws ModbusException
     *            Exception response, timeout (code 11) or bad response
     * @throws InterruptedException
     *            The thread was interrupted
     */
    public void readInputRegisters (int address, int count)
        throws ModbusException, InterruptedException
    {
        transfer (ModbusType.INPUT_REGISTER, address, address, count, false, false);
    }


    /**
     * Write one coil (function 5): on if the model's value is not 0.
     * 
     * @param address
     *            Modbus address of the coil, also its model address
     * @throws ModbusException
     *            Exception response, timeout (code 11) or bad response
     * @throws InterruptedException
     *            The thread was interrupted
     */
    public void writeCoil (int address)
        throws ModbusException, InterruptedException
    {
        transfer (ModbusType.COIL, address, address, 1, true, true);
    }


    /**
     * Read values into the model from the table that the address map gives
     * for the address.
     * 
     * @param address
     *            Model address of the first value
     * @param count
     *            Number of values
     * @throws ModbusException
     *            Exception response, timeout (code 11) or bad response
     * @throws InterruptedException
     *            The thread was interrupted
     */
    public void read (int address, int count)
        throws ModbusException, InterruptedException
    {
        AddressMap.Table table = getTable (address);
        transfer (table.getType (), address - table.getBase (), address, count,
                  false, false);
    }


    /**
     * Read as read(address, count), then inform the waiter of the result
     * (before returning).
     */
    public void read (int address, int count, ModbusWaiter waiter)
        throws InterruptedException
    {
        ModbusException exception = null;

        try
        {
            read (address, count);
        }
        catch (ModbusException ex)
        {
            exception = ex;
        }
        waiter.inform (exception);
    }


    /**
     * Write values from the model to the coils or holding registers that the
     * address map gives for the address, then inform the waiter of the
     * result (before returning).
     * 
     * @param address
     *            Model address of the first value
     * @param count
     *            Number of values
     * @param waiter
     *            Waiter to inform
     * @throws InterruptedException
     *            The thread was interrupted
     */
    public void write (int address, int count, ModbusWaiter waiter)
        throws InterruptedException
    {
        ModbusException exception = null;

        try
        {
            AddressMap.Table table = getTable (address);
            if (table.getType () == ModbusType.DISCRETE_INPUT ||
                table.getType () == ModbusType.INPUT_REGISTER)
                Modbus.addressError ("M103", "Address " + address + " is read-only");
            transfer (table.getType (), address - table.getBase (), address,
                      count, true, singleWrite);
        }
        catch (ModbusException ex)
        {
            exception = ex;
        }
        waiter.inform (exception);
    }


    private AddressMap.Table getTable (int address)
        throws ModbusException
    {
        AddressMap.Table table = model.getAddressMap ().getTable (address);
        if (table == null)
            Modbus.addressError ("M104", "Address " + address + " is in no Modbus table");
        return table;
    }


    /**
     * Read or write count values of one table, in as many requests as maxPdu
     * calls for.
     * 
     * @param type
     *            Table
     * @param start
     *            Modbus address of the first value
     * @param address
     *            Model address of the first value
     * @param count
     *            Number of values
     * @param write
     *            True to write, false to read
     * @param single
     *            True to write a single bit or word with function 5 or 6
     */
    private void transfer (ModbusType type, int start, int address, int count,
                           boolean write, boolean single)
        throws ModbusException, InterruptedException
    {
        AddressMap.Table table = model.getAddressMap ().getTable (type);
        boolean bits = table.holdsBits ();
        if (count < 1)
            Modbus.dataError ("M106", "Count " + count + " is less than 1");
        int[] addresses = new int[count];
        int[] sizes = new int[count];
        int next = address;

        for (int ix = 0; ix < count; ++ix)
        {
            addresses[ix] = next;
            sizes[ix] = bits ? 0 : model.getValueSize (next);
            next = model.nextAddress (table, next, sizes[ix]);
        }
        if (start < 0 || start + next - address > table.getSize ())
            Modbus.addressError ("M105", "Addresses " + start + " to " +
                (start + next - address - 1) + " are outside the table");
        // A read response has the function code and byte count before the
        // data, a multiple write request the function code, address, count
        // and byte count.
        int maxData = maxPdu - (write ? 6 : 2);
        int ix = 0;
        do
        {
            int n = 0;
            int bytes = 0;
            while (ix + n < count)
            {
                int total = bits ? (n + 8) / 8
                    : bytes + 2 * ModbusModel.words (sizes[ix + n]);
                if (n > 0 && (total > maxData
                              || bits && n >= (write ? 1968 : 2000)))
                    break;
                bytes = total;
                ++n;
            }
            request (table, start + addresses[ix] - address,
                     Arrays.copyOfRange (addresses, ix, ix + n),
                     Arrays.copyOfRange (sizes, ix, ix + n), bytes, write, single);
            ix += n;
        }
        while (ix < count);
    }


    /**
     * Send one request for the given values and handle its response.
     */
    private void request (AddressMap.Table table, int start, int[] addresses,
                          int[] sizes, int bytes, boolean write, boolean single)
        throws ModbusException, InterruptedException
    {
        boolean bits = table.holdsBits ();
        int n = addresses.length;
        int units = 0;
        int function;
        MessageBuilder data = new MessageBuilder ();

        for (int size: sizes)
            units += model.countOf (table, size);
        data.addInt (start);
        if (!write)
        {
            function = table.getType ().ordinal () + 1;
            data.addInt (units);
        }
        else if (single && n == 1 && (bits || ModbusModel.words (sizes[0]) == 1))
        {
            function = bits ? 5 : 6;
            if (bits)
                data.addInt (model.getLongValue (addresses[0]) != 0 ? 0xff00 : 0);
            else
                data.addInt ((int) model.getRaw (addresses[0], sizes[0]));
        }
        else
        {
            function = bits ? 15 : 16;
            data.addInt (units);
            data.addByte (bytes);
            int packed = 0;
            for (int ix = 0; ix < n; ++ix)
            {
                if (!bits)
                    model.putWords (data, model.getRaw (addresses[ix], sizes[ix]),
                                    ModbusModel.words (sizes[ix]));
                else
                {
                    if (model.getLongValue (addresses[ix]) != 0)
                        packed |= 1 << (ix % 8);
                    if (ix % 8 == 7 || ix == n - 1)
                    {
                        data.addByte (packed);
                        packed = 0;
                    }
                }
            }
        }
        int limit = Modbus.getCountLimit (function);
        if (checkCountLimits && function != 5 && function != 6 &&
            (units < 1 || units > limit))
            Modbus.dataError ("M106", "Count " + units +
                              " is outside the range 1 to " + limit);

        ModbusTransaction transaction =
            client.createTransaction (slaveId, function, data.getData ());
        transaction.setResponseTimeMonitor (responseTimes);
        client.handleTransaction (transaction);
        Tracer tracer = client.getTracer ();
        if (tracer != null)
            tracer.endTransaction ();
        if (transaction.getException () != null)
            throw transaction.getException ();
        if (slaveId == 0)
            return;

        ModbusMessage response = transaction.getResponse ();
        if (write)
        {
            if (strictChecking)
            {
                response.checkSize (4);
                if (!Arrays.equals (response.getData (0, 4),
                                    transaction.getRequest ().getData (0, 4)))
                    Modbus.dataError ("S204", "Response does not echo the request");
            }
            return;
        }
        if (strictChecking)
        {
            response.checkSize (1 + bytes);
            if (response.getByte (0) != bytes)
                Modbus.dataError ("S203", "Byte count " + response.getByte (0) +
                                  " instead of " + bytes);
        }
        else
            response.checkMinSize (1 + bytes);
        int offset = 1;
        for (int ix = 0; ix < n; ++ix)
        {
            if (bits)
                model.setValue (addresses[ix], (response.getByte (1 + ix / 8) >> (ix % 8)) & 1);
            else
            {
                int words = ModbusModel.words (sizes[ix]);
                model.setRaw (addresses[ix], sizes[ix],
                              model.getWords (response.getData (), offset, words));
                offset += 2 * words;
            }
        }
    }
}
