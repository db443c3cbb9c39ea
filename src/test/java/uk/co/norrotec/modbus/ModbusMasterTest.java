/*
 * Tests ModbusMaster, which copies values between a local model and a device, here a ModbusSlave
 * over in-memory pipes from Kit.client. The tests cover RTU and TCP framing, the placement of big
 * values under each flag setting, the splitting of requests to fit the largest PDU, count limits,
 * retries and the reply timeout. The arguments after the client are the slave id and the largest
 * PDU in bytes; the first boolean decides whether counts are checked before sending.
 */
package uk.co.norrotec.modbus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import uk.co.norrotec.io.PipeConnection;

public class ModbusMasterTest
{
    /**
     * Default flags, used by every device model and by the local models where layout does not
     * matter.
     */
    private static final BigValueFlags plain = new BigValueFlags ();


    /**
     * L1: over RTU and TCP framing, a master writes and reads a slave's
     * registers and coils, and gets an exception response as a ModbusException.
     */
    @Test
    public void readsAndWritesOverRtuAndTcp ()
        throws Exception
    {
        // The same exchange runs once with RTU framing and once with TCP framing.
        for (boolean tcp: new boolean[] {false, true})
        {
            // The device, slave 7, has holding registers 400010 and 400011, coils 3 to 5, and
            // input register 300020 holding 555.
            Kit.Model device = new Kit.Model (plain).add (400010, 2, 0L).add (400011, 2, 0L)
                .add (3, 1, 0L).add (4, 1, 1L).add (5, 1, 0L).add (300020, 2, 555L);
            // The local coil 5 holds 255, which reaches the device as 1.
            Kit.Model local = new Kit.Model (plain).add (400010, 2, -2L).add (400011, 2, 1234L)
                .add (400012, 2, 0L).add (3, 1, 1L).add (4, 1, 0L).add (5, 1, 255L).add (20, 2, 0L);
            ModbusMaster master = new ModbusMaster (local, Kit.client (tcp, new ModbusSlave (device, 7)),
                                                    7, 253, true, true, false, false);
            // The callback gets null when the write succeeds.
            master.write (400010, 2, ex -> assertNull (ex));
            // Coils 3 and 4, local values 1 and 0, are copied to the device.
            master.write (3, 2, ex -> assertNull (ex));
            master.writeCoil (5);
            assertEquals (-2L, device.getLongValue (400010));
            assertEquals (1234L, device.getLongValue (400011));
            assertEquals ("{3=1, 4=0, 5=1}", device.values.subMap (3, 6).toString ());

            device.setValue (400011, 77L);
            device.setValue (4, 1L);
            // readInputRegisters(20, 1) fills local address 20 from the device's input register
            // 300020, and coil 5 keeps its local 255 because it is not read.
            master.read (400010, 2);
            master.readCoils (3, 2);
            master.readInputRegisters (20, 1);
            assertEquals ("{3=1, 4=1, 5=255, 20=555}", local.values.subMap (3, 21).toString ());
            assertEquals (77L, local.getLongValue (400011));
            assertTrue (master.getResponseTime () > 0);

            try
            {
                // 400012 exists only locally, so the slave answers with exception 2, and
                // isResponse marks that the error came in a reply.
                master.read (400012, 1);
                fail ();
            }
            catch (ModbusException ex)
            {
                assertEquals (2, ex.getErrorCode ());
                assertTrue (ex.isResponse ());
            }
        }
    }


    /**
     * A 32-bit integer and a double, through a slave of 16-bit registers, in
     * each setting of the flags: word order, addresses and count.
     */
    @Test
    public void bigValuesFollowTheFlags ()
        throws Exception
    {
        // Bit 4 sets little-endian word order, bit 2 sets word registers, and bit 1 sets the third
        // flag, giving all eight combinations.
        for (int setting = 0; setting < 8; ++setting)
        {
            boolean littleEndian = (setting & 4) != 0;
            boolean wordRegisters = (setting & 2) != 0;
            BigValueFlags flags = new BigValueFlags (littleEndian, wordRegisters, (setting & 1) != 0);
            Kit.Model device = new Kit.Model (plain);
            for (int ix = 0; ix < 6; ++ix)
                device.add (400000 + ix, 2, 0L);
            // With word registers each address is one 16-bit word, so the 32-bit value fills
            // 400000 to 400001 and the double starts at 400002. Otherwise each value takes one
            // address, and the double at 400001 still lands in device registers 400002 to 400005.
            int second = wordRegisters ? 400002 : 400001;
            Kit.Model local = new Kit.Model (flags).add (400000, 4, 0x88776655L).add (second, 8, 1.5);
            ModbusMaster master = new ModbusMaster (local, Kit.client (true, new ModbusSlave (device, 1)),
                                                    1, 253, true, true, false, false);
            ModbusException[] result = new ModbusException[1];
            master.write (400000, 2, ex -> result[0] = ex);
            // Settings 0 and 4 have both lower flags off.
            if (setting % 4 == 0)
            {
                // A count of 2 32-bit registers: the slave of 16-bit ones wants 4 bytes.
                assertEquals (3, result[0].getErrorCode ());
                continue;
            }
            assertNull (result[0]);
            // 0x88776655 splits into the words 8877 and 6655, and 1.5 as a double is
            // 0x3ff8000000000000, one word 3ff8 and three zero words; little-endian reverses the
            // word order within each value.
            String words = littleEndian ? "[6655, 8877, 0, 0, 0, 3ff8]" : "[8877, 6655, 3ff8, 0, 0, 0]";
            StringBuilder got = new StringBuilder ();
            for (Number value: device.values.values ())
                got.append (got.length () == 0 ? "[" : ", ").append (Long.toHexString (value.longValue () & 0xffff));
            assertEquals (flags.toString (), words, got + "]");

            // Adding again overwrites the local values with zeros, so only the read can restore
            // them.
            local.add (400000, 4, 0L).add (second, 8, 0.0);
            master.read (400000, 2);
            // The model is signed, and the top bit of 0x88776655 is set, so it reads back
            // sign-extended.
            assertEquals (0xffffffff88776655L, local.getLongValue (400000));
            assertEquals (1.5, local.getDoubleValue (second), 0);
        }
    }


    /**
     * Requests are split to fit maxPdu; a count beyond the standard's limit
     * is refused before sending when counts are checked, and sent otherwise.
     */
    @Test
    public void requestsAreSplitAndCountsLimited ()
        throws Exception
    {
        Kit.Model device = new Kit.Model (plain);
        Kit.Model local = new Kit.Model (plain);
        for (int ix = 0; ix < 200; ++ix)
        {
            device.add (400000 + ix, 2, (long) ix);
            local.add (400000 + ix, 2, 0L);
        }
        ModbusSlave slave = new ModbusSlave (device, 1);
        int[] requests = {0};
        // Counts every request that reaches the device.
        ModbusClient client = Kit.client (true, t -> { ++requests[0]; slave.handleTransaction (t); });

        // A response PDU of at most 20 bytes carries 9 registers.
        new ModbusMaster (local, client, 1, 20, true, true, false, false).read (400000, 20);
        // With 9 registers per PDU, 20 registers go as 9 + 9 + 2, which is 3 requests.
        assertEquals (3, requests[0]);
        assertEquals (19L, local.getLongValue (400019));

        // 2001 coils fit one PDU of 253 bytes, but a request holds at most 2000.
        for (int ix = 0; ix < 2001; ++ix)
        {
            device.add (ix, 1, 1L);
            local.add (ix, 1, 0L);
        }
        new ModbusMaster (local, client, 1, 253, true, true, false, false).read (0, 2001);
        // 2001 coils go as 2000 + 1, two more requests, making 5.
        assertEquals (5, requests[0]);
        assertEquals (1L, local.getLongValue (2000));

        // A count of 200 registers fits a PDU of 1000 bytes but passes the standard's limit. With
        // checking it is refused before sending (not a response); without checking it goes out and
        // the slave refuses it. Either way the error is exception 3.
        for (boolean check: new boolean[] {true, false})
        {
            try
            {
                new ModbusMaster (local, client, 1, 1000, check, true, true, false).read (400000, 200);
                fail ();
            }
            catch (ModbusException ex)
            {
                assertEquals (3, ex.getErrorCode ());
                assertEquals (check, !ex.isResponse ());
            }
        }
        // Only the unchecked attempt reached the device: 5 + 1.
        assertEquals (6, requests[0]);

        try
        {
            // A count of 0 also ends with exception 3, even with checking off.
            new ModbusMaster (local, client, 1, 253, false, true, false, false).read (0, 0);
            fail ();
        }
        catch (ModbusException ex)
        {
            assertEquals (3, ex.getErrorCode ());
        }
    }


    /**
     * A request is sent again after a reply timeout; with no answer to any
     * attempt, the master gets exception 11.
     */
    @Test
    public void retriesThenTimesOut ()
        throws Exception
    {
        Kit.Model device = new Kit.Model (plain).add (400000, 2, 42L);
        Kit.Model local = new Kit.Model (plain).add (400000, 2, 0L);
        ModbusSlave slave = new ModbusSlave (device, 1);
        int[] requests = {0};
        // Exception 11 is not sent: the device is silent to every other request.
        ModbusClient client = Kit.client (false, t ->
            {
                // The count is even before the first attempt and odd before the second, so only
                // the second attempt gets an answer.
                if (requests[0]++ % 2 != 0)
                    slave.handleTransaction (t);
                else
                {
                    t.setActive ();
                    t.setException (new ModbusException (11));
                }
            });
        client.setReplyTimeout (100);
        // Two attempts give one retry after the 100 ms timeout; the retry is answered, so two
        // requests reach the device.
        client.setAttempts (2);
        new ModbusMaster (local, client, 1, 253, true, true, false, false).read (400000, 1);
        assertEquals (42L, local.getLongValue (400000));
        assertEquals (2, requests[0]);

        // Nothing serves the other end of this pipe, so no reply ever comes.
        PipeConnection[] ends = PipeConnection.pair ();
        ModbusClient silent = new ModbusClient (ends[0], new RtuPacketType (), null);
        silent.setReplyTimeout (50);
        silent.setAttempts (3);
        try
        {
            new ModbusMaster (local, silent, 1, 253, true, true, false, false).read (400000, 1);
            fail ();
        }
        catch (ModbusException ex)
        {
            assertEquals (11, ex.getErrorCode ());
        }
        // Each of the 3 attempts wrote an 8-byte RTU read request (slave, function, 2 address
        // bytes, 2 count bytes, 2 CRC bytes) that waits unread; since data is waiting, a read with
        // timeout 0 returns all 24 bytes.
        assertEquals (3 * 8, ends[1].read (new byte[100], 0, 100, 0, false));
        // The write time was set, so the requests did go out.
        assertFalse (ends[0].getTimeLastWrite () == 0);
    }
}
