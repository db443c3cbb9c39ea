/*
 * Answers one Modbus request against a model. handleTransaction checks the slave id, and answer
 * dispatches on the function code to read and write. Both of those call resolve to turn a Modbus
 * start and count into the model addresses that cover them, then move values through the model's
 * getRaw/putWords or getWords/setRaw. When a forwarder is set, a read blocks on a Wait until the
 * forwarder reports through requires, and a write blocks until it reports through updated. Any
 * ModbusException on the way becomes the transaction's exception instead of a response.
 */
package uk.co.norrotec.modbus;

import java.util.Arrays;

/**
 * Serves a model to masters: answers requests to read and write its coils,
 * discrete inputs, input registers and holding registers (functions 1 to 6,
 * 15, 16, 22 and 23), with the standard exception response to anything it
 * cannot do. It also takes functions 65 to 68, with which a ModbusMonitor
 * stores the results of reads 4, 2, 3 and 1 in the model.
 * <p>
 * With a forwarder, a read waits until the forwarder has the values
 * (requires), and a write until it has passed them on (updated).
 */
public class ModbusSlave
implements ModbusTransactionHandler
{
    /**
     * The table that each of functions 65 to 68 stores in.
     */
    private static final ModbusType[] copyTypes = {
        ModbusType.INPUT_REGISTER, ModbusType.DISCRETE_INPUT,
        ModbusType.HOLDING_REGISTER, ModbusType.COIL
    };

    private final ModbusModel model;
    private final int slaveId;
    /**
     * Volatile so that a forwarder set from another thread is seen by the thread handling
     * requests.
     */
    private volatile ModbusForwarder forwarder;


    /**
     * Waits to be informed once.
     */
    private static class Wait
    implements ModbusWaiter
    {
        /**
         * Only the first inform counts; later calls are ignored, so a second report cannot replace
         * the first result.
         */
        private boolean done = false;
        private ModbusException exception;

        @Override
        public synchronized void inform (ModbusException ex)
        {
            if (!done)
            {
                done = true;
                exception = ex;
                notifyAll ();
            }
        }

        synchronized void await ()
            throws ModbusException, InterruptedException
        {
            // Waiting in a loop guards against wakeups that come before inform has set done.
            while (!done)
                wait ();
            if (exception != null)
                throw exception;
        }
    }


    /**
     * Constructor.
     * 
     * @param model
     *            Values served
     * @param slaveId
     *            Slave id answered (as well as broadcasts)
     */
    public ModbusSlave (ModbusModel model, int slaveId)
    {
        this.model = model;
        this.slaveId = slaveId;
    }


    public int getSlaveId ()
    {
        return slaveId;
    }


    /**
     * @param forwarder
     *            Forwarder to wait on, or null for none
     */
    public void setForwarder (ModbusForwarder forwarder)
    {
        this.forwarder = forwarder;
    }


    /**
     * Answer the request, returning when the transaction is finished. A
     * request for another slave id gets exception 10.
     */
    @Override
    public void handleTransaction (ModbusTransaction transaction)
        throws InterruptedException
    {
        // Taken before any work and passed to the forwarder's requires, so it marks when handling
        // of the request began.
        long time = System.nanoTime ();
        ModbusMessage request = transaction.getRequest ();
        int id = request.getSlaveId ();
        Tracer.Tracing tracing = new Tracer.Tracing ();

        transaction.setActive ();
        try
        {
            // Id 0 is a broadcast and is accepted alongside this slave's own id.
            if (id != 0 && id != slaveId)
                throw new ModbusException (10, "S001", "Wrong slave ID: " + id +
                                           " instead of " + slaveId);
            request.checkSize (false);
            transaction.setResponse (answer (request, time, tracing), tracing);
        }
        catch (ModbusException ex)
        {
            transaction.setException (ex);
        }
    }


    /**
     * @return The data of the response to a request
     */
    private byte[] answer (ModbusMessage request, long time, Tracer.Tracing tracing)
        throws ModbusException, InterruptedException
    {
        int function = request.getFunctionCode ();
        byte[] data = request.getData ();

        switch (function)
        {
            case 1:
            case 2:
            case 3:
            case 4:
                // Relies on the enum order: function 3 gives values()[2], HOLDING_REGISTER. The
                // start address is at data offset 0 and the count at offset 2.
                return read (ModbusType.values ()[function - 1], request.getInt (0),
                             request.getInt (2), function, time, tracing);
            case 5:
            {
                int value = request.getInt (2);
                // Only 0 and 0xff00 are valid; value >> 15 then turns 0xff00 into 1 and 0 into 0,
                // giving the one-bit byte that write expects.
                if (value != 0 && value != 0xff00)
                    Modbus.dataError ("S105", "Coil value " + Integer.toHexString (value) +
                                      " is neither 0 nor ff00");
                write (ModbusType.COIL, request.getInt (0), 1, 1,
                       new byte[] {(byte) (value >> 15)}, 0, function, true, tracing);
                // A single write is answered by echoing the request data.
                return data;
            }
            case 6:
                write (ModbusType.HOLDING_REGISTER, request.getInt (0), 1, 1,
                       data, 2, function, true, tracing);
                return data;
            case 15:
                // Data offset 5 skips the 2-byte address, the 2-byte count and the 1-byte byte
                // count; at most 1968 coils are accepted.
                write (ModbusType.COIL, request.getInt (0), request.getInt (2), 1968,
                       data, 5, function, true, tracing);
                return request.getData (0, 4);
            case 16:
                write (ModbusType.HOLDING_REGISTER, request.getInt (0), request.getInt (2),
                       123, data, 5, function, true, tracing);
                return request.getData (0, 4);
            case 22:
            {
                request.checkMinSize (6);
                int[] addresses = resolve (ModbusType.HOLDING_REGISTER,
                                           request.getInt (0), 1, 1);
                // Mask write result = (current AND andMask) OR (orMask AND NOT andMask). With
                // current 0x12, andMask 0xF2 and orMask 0x25: 0x12 & 0xF2 = 0x12, and 0x25 &
                // 0xFF0D = 0x05, giving 0x17.
                int and = request.getInt (2);
                // Reads the current raw value at the resolved address so that the masks apply to
                // what the model holds.
                int value = (int) model.getRaw (addresses[0], 2);
                value = (value & and) | (request.getInt (4) & ~and & 0xffff);
                write (ModbusType.HOLDING_REGISTER, request.getInt (0), 1, 1,
                       new byte[] {(byte) (value >> 8), (byte) value}, 0,
                       function, true, tracing);
                return data;
            }
            case 23:
                // The write happens before the read, so a read that overlaps the written range
                // returns the new values. The write address is at offset 4, its count at 6, and
                // its data at 9, after the byte count at 8. The read passes function 3 for its
                // count limit.
                write (ModbusType.HOLDING_REGISTER, request.getInt (4), request.getInt (6),
                       121, data, 9, function, true, tracing);
                return read (ModbusType.HOLDING_REGISTER, request.getInt (0),
                             request.getInt (2), 3, time, tracing);
            case 65:
            case 66:
            case 67:
            case 68:
                // forward is false: values stored by functions 65 to 68 are not reported to the
                // forwarder through updated.
                write (copyTypes[function - 65], request.getInt (0), request.getInt (2),
                       65535, data, 5, function, false, tracing);
                return request.getData (0, 4);
            default:
                // File records (20, 21, and the 69 of ModbusMonitor) have no
                // place in the model.
                throw new ModbusException (1, null,
                    "Function " + function + " not supported");
        }
    }


    /**
     * Return the model addresses of the values that make up count units (bits,
     * registers or words) of a table from a Modbus address.
     */
    private int[] resolve (ModbusType type, int start, int count, int limit)
        throws ModbusException
    {
        if (count < 1 || count > limit)
            Modbus.dataError ("S103", "Count " + count +
                              " is outside the range 1 to " + limit);
        AddressMap.Table table = model.getAddressMap ().getTable (type);
        int[] addresses = new int[count];
        // Modbus addresses are offsets within the table; adding the table base gives model
        // addresses.
        int address = table.getBase () + start;
        int units = 0;
        int n = 0;

        // Each value can cover several units (countOf), so the loop walks values until the units
        // reach count or the addresses leave the table.
        while (units < count && address - table.getBase () < table.getSize ())
        {
            // Bit tables use size 0: countOf gives 1 and nextAddress steps by one address.
            int size = table.holdsBits () ? 0 : model.getValueSize (address);
            addresses[n++] = address;
            units += model.countOf (table, size);
            address = model.nextAddress (table, address, size);
        }
        // The request is refused if count ends partway through a value or a value runs past the
        // table end. For example, a count of 3 over two 4-byte values counted in words reaches
        // units 2 and then 4, and 4 is not 3.
        if (units != count || address - table.getBase () > table.getSize ())
            Modbus.addressError ("S104", "No values fill addresses " + start +
                                 " to " + (start + count - 1));
        // Trimmed because multi-unit values leave fewer addresses than count.
        return Arrays.copyOf (addresses, n);
    }


    /**
     * @return The data of a read response: byte count and values
     */
    private byte[] read (ModbusType type, int start, int count, int function,
                         long time, Tracer.Tracing tracing)
        throws ModbusException, InterruptedException
    {
        AddressMap.Table table = model.getAddressMap ().getTable (type);
        int[] addresses = resolve (type, start, count, Modbus.getCountLimit (function));
        MessageBuilder builder = new MessageBuilder ();
        int packed = 0;

        // Waits until the forwarder has the values before any of them is read from the model.
        if (forwarder != null)
        {
            Wait wait = new Wait ();
            forwarder.requires (addresses[0], addresses.length, time, wait);
            wait.await ();
        }
        // Placeholder for the byte count, filled in once all values are added.
        builder.addByte (0);
        for (int ix = 0; ix < addresses.length; ++ix)
        {
            int address = addresses[ix];
            int size = table.holdsBits () ? 0 : model.getValueSize (address);
            long value = model.getRaw (address, size);
            if (!table.holdsBits ())
                model.putWords (builder, value, ModbusModel.words (size));
            else
            {
                // Bits are packed least significant first. A byte is written at every eighth bit
                // and at the last bit, so 10 coils give 2 bytes.
                if (value != 0)
                    packed |= 1 << (ix % 8);
                if (ix % 8 == 7 || ix == addresses.length - 1)
                {
                    builder.addByte (packed);
                    packed = 0;
                }
            }
            // Traced with the Modbus address, relative to the table base.
            tracing.trace (slaveId, false, function, address - table.getBase (),
                           Long.toString (value));
        }
        byte[] data = builder.getData ();
        // The byte count excludes the count byte itself.
        data[0] = (byte) (data.length - 1);
        return data;
    }


    /**
     * Store the values of a write, from data after offset, which must hold
     * exactly their bytes.
     */
    private void write (ModbusType type, int start, int count, int limit,
                        byte[] data, int offset, int function, boolean forward,
                        Tracer.Tracing tracing)
        throws ModbusException, InterruptedException
    {
        AddressMap.Table table = model.getAddressMap ().getTable (type);
        int[] addresses = resolve (type, start, count, limit);
        int[] sizes = new int[addresses.length];
        // For bits, the expected data length is the number of bits rounded up to whole bytes; for
        // registers it is recomputed below from each value's words.
        int bytes = (addresses.length + 7) / 8;

        if (!table.holdsBits ())
        {
            bytes = 0;
            for (int ix = 0; ix < addresses.length; ++ix)
            {
                sizes[ix] = model.getValueSize (addresses[ix]);
                bytes += 2 * ModbusModel.words (sizes[ix]);
            }
        }
        // The data must match exactly; extra or missing bytes are refused before any value is
        // stored.
        if (data.length - offset != bytes)
            Modbus.dataError ("S106", "Data of " + (data.length - offset) +
                              " bytes instead of " + bytes);
        for (int ix = 0; ix < addresses.length; ++ix)
        {
            long value;
            if (table.holdsBits ())
            {
                // Takes bit ix from byte ix / 8, least significant bit first, matching how read
                // packs them.
                value = (data[offset + ix / 8] >> (ix % 8)) & 1;
                model.setValue (addresses[ix], value);
            }
            else
            {
                int words = ModbusModel.words (sizes[ix]);
                value = model.getWords (data, offset, words);
                model.setRaw (addresses[ix], sizes[ix], value);
                // offset moves past this value's words so that the next value reads its own.
                offset += 2 * words;
            }
            tracing.trace (slaveId, true, function, addresses[ix] - table.getBase (),
                           Long.toString (value));
        }
        // Runs only after every value has been stored, so the forwarder sees the whole write at
        // once.
        if (forward && forwarder != null)
        {
            Wait wait = new Wait ();
            forwarder.updated (addresses[0], addresses.length, wait);
            wait.await ();
        }
    }
}
