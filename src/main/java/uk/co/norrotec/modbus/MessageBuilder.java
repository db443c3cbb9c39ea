package uk.co.norrotec.modbus;

import java.io.ByteArrayOutputStream;

/**
 * Collects the data bytes of a PDU. 16-bit values are added big-endian.
 */
public class MessageBuilder
{
    private final ByteArrayOutputStream data = new ByteArrayOutputStream ();


    /**
     * Add the low 8 bits of a value.
     * 
     * @param b
     *            Value
     */
    public void addByte (int b)
    {
        data.write (b);
    }


    /**
     * Add the low 16 bits of a value, high byte first.
     * 
     * @param v
     *            Value
     */
    public void addInt (int v)
    {
        data.write (v >> 8);
        data.write (v);
    }


    public void addData (byte[] d)
    {
        data.write (d, 0, d.length);
    }


    public void addData (byte[] d, int offset, int length)
    {
        data.write (d, offset, length);
    }


    /**
     * @return A new array of the bytes added so far
     */
    public byte[] getData ()
    {
        return data.toByteArray ();
    }
}
