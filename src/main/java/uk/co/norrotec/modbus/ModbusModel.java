package uk.co.norrotec.modbus;

import java.util.Arrays;

import uk.co.norrotec.util.ValueException;

/**
 * The data behind a ModbusMaster or a ModbusSlave: the values at the
 * model's addresses, their sizes and kinds, and the AddressMap that places
 * the addresses in the Modbus tables.
 * <p>
 * Value sizes are in bytes, as BigValueFlags takes them: a value of up to
 * 2 bytes takes one 16-bit word, 4 bytes two words and 8 bytes four words.
 * A coil or discrete input value is 0 or 1 when read; any value other than
 * 0 (such as 255) writes it on.
 */
public abstract class ModbusModel
{
    private final BigValueFlags flags;
    private final AddressMap map;


    /**
     * Constructor, with the default address map.
     * 
     * @param flags
     *            How values larger than 16 bits are stored
     */
    public ModbusModel (BigValueFlags flags)
    {
        this (flags, null);
    }


    /**
     * Constructor.
     * 
     * @param flags
     *            How values larger than 16 bits are stored
     * @param map
     *            Address map, or null for a default one
     */
    public ModbusModel (BigValueFlags flags, AddressMap map)
    {
        this.flags = flags;
        this.map = (map == null) ? new AddressMap () : map;
    }


    public AddressMap getAddressMap ()
    {
        return map;
    }


    /**
     * @param address
     *            Model address
     * @return Size of the value there, in bytes
     * @throws ModbusException
     *            No value at the address
     */
    public abstract int getValueSize (int address)
        throws ModbusException;


    public abstract boolean isSigned (int address)
        throws ModbusException;


    public abstract int getRadix (int address)
        throws ModbusException;


    public abstract long getLongValue (int address)
        throws ModbusException;


    /**
     * @return The addresses of the values, in ascending order; none by default
     */
    public int[] getAddresses ()
    {
        return new int[0];
    }


    /**
     * @return The value sizes in bytes, matching getAddresses
     */
    public int[] getValueSizes ()
    {
        return new int[0];
    }


    /**
     * Set a value. By default the model holds no values that can be set.
     * 
     * @param address
     *            Model address
     * @param value
     *            New value
     * @throws ModbusException
     *            No value that can be set at the address
     */
    public void setValue (int address, long value)
        throws ModbusException
    {
        Modbus.addressError (null, "No value to set at address " + address);
    }


    public void setValue (int address, double value)
        throws ModbusException
    {
        setValue (address, Math.round (value));
    }


    public double getDoubleValue (int address)
        throws ModbusException
    {
        return getLongValue (address);
    }


    /**
     * @param address
     *            Model address
     * @return True if the value is a float (4 bytes) or double (8 bytes)
     * @throws ModbusException
     *            No value at the address
     */
    public boolean isFloat (int address)
        throws ModbusException
    {
        return false;
    }


    /**
     * @return Size in bytes of a coil or discrete input value
     */
    public int getCoilValueSize ()
    {
        return 1;
    }


    /**
     * Check that every address is in a table of the address map and that no
     * value runs into the next one.
     * 
     * @throws ValueException
     *            The model is not consistent
     */
    public void checkModel ()
        throws ValueException
    {
        int[] addresses = getAddresses ();
        int[] sizes = getValueSizes ();

        for (int ix = 0; ix < addresses.length; ++ix)
        {
            if (map.getTable (addresses[ix]) == null)
                throw new ValueException ("M001", "Address " + addresses[ix] +
                                          " is in no Modbus table");
            if (ix > 0 && nextAddress (map.getTable (addresses[ix - 1]),
                                       addresses[ix - 1], sizes[ix - 1]) > addresses[ix])
                throw new ValueException ("M002", "Registers " + addresses[ix - 1] +
                                          " and " + addresses[ix] + " overlap");
        }
    }


    /**
     * Return how many of the model's values, from the one at the given
     * address on, can go in one request: they follow each other with no gap,
     * lie in one table, and their data takes at most maxBytes bytes (as 250
     * bytes hold the 125 registers or 2000 bits that the standard allows in
     * one read).
     * 
     * @param address
     *            Model address of the first value
     * @param maxBytes
     *            Most data bytes in one request
     * @param sameSize
     *            True to end the group where the value size changes
     * @return Number of values: at least 1, and no more than the values from
     *         the address on (1 if the address holds no listed value)
     */
    public int getGroup (int address, int maxBytes, boolean sameSize)
    {
        int[] addresses = getAddresses ();
        int[] sizes = getValueSizes ();
        int ix = Arrays.binarySearch (addresses, address);
        if (ix < 0)
            return 1;
        AddressMap.Table table = map.getTable (address);
        int next = address;
        int bytes = 0;
        int n = 0;

        while (ix + n < addresses.length)
        {
            int size = sizes[ix + n];
            int total = (table != null && table.holdsBits ())
                ? (n + 8) / 8 : bytes + 2 * words (size);
            if (n > 0 && (addresses[ix + n] != next || total > maxBytes ||
                          map.getTable (addresses[ix + n]) != table ||
                          (sameSize && size != sizes[ix])))
                break;
            bytes = total;
            next = nextAddress (table, addresses[ix + n], size);
            ++n;
        }
        return n;
    }


    /**
     * @param size
     *            Value size in bytes
     * @return Number of 16-bit words that the value takes in messages
     */
    static int words (int size)
    {
        return Math.max (1, (size + 1) / 2);
    }


    /**
     * @return The model address after a value, in the given table (which
     *         may be null)
     */
    int nextAddress (AddressMap.Table table, int address, int size)
    {
        if (table != null && table.holdsBits ())
            return address + 1;
        return flags.nextAddress (address, size);
    }


    /**
     * @return How much a value adds to a request's count: 1 for a bit or a
     *         register, or its words where registers are 16-bit or counts
     *         are in words
     */
    int countOf (AddressMap.Table table, int size)
    {
        if (table.holdsBits () ||
            !(flags.getWordRegisters () || flags.getWordCount ()))
            return 1;
        return words (size);
    }


    /**
     * @return The bits to send for a value: a float or double as its IEEE
     *         bits, any other as it is
     */
    long getRaw (int address, int size)
        throws ModbusException
    {
        if (!isFloat (address))
            return getLongValue (address);
        if (size > 4)
            return Double.doubleToLongBits (getDoubleValue (address));
        return Float.floatToIntBits ((float) getDoubleValue (address)) & 0xffffffffL;
    }


    /**
     * Set a value from the bits received: a float or double from its IEEE
     * bits, a signed value with its sign extended from its words.
     */
    void setRaw (int address, int size, long raw)
        throws ModbusException
    {
        if (isFloat (address))
        {
            if (size > 4)
                setValue (address, Double.longBitsToDouble (raw));
            else
                setValue (address, (double) Float.intBitsToFloat ((int) raw));
        }
        else
        {
            int shift = 64 - 16 * words (size);
            setValue (address, isSigned (address) ? raw << shift >> shift : raw);
        }
    }


    /**
     * Add a value's words to a message, in the word order of the flags.
     */
    void putWords (MessageBuilder builder, long raw, int words)
    {
        for (int ix = 0; ix < words; ++ix)
            builder.addInt ((int) (raw >>> (16 * (flags.getLittleEndian () ?
                                                 ix : words - 1 - ix))));
    }


    /**
     * Take a value's words from message data, in the word order of the flags.
     */
    long getWords (byte[] data, int offset, int words)
    {
        long raw = 0;

        for (int ix = 0; ix < words; ++ix)
        {
            long word = ((data[offset + 2 * ix] & 0xff) << 8) |
                        (data[offset + 2 * ix + 1] & 0xff);
            raw |= word << (16 * (flags.getLittleEndian () ? ix : words - 1 - ix));
        }
        return raw;
    }
}
