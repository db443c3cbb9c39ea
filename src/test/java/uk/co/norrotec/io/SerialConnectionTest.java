/*
 * Runs two SerialConnections on the two ends of a socat pseudo-terminal pair at 19200 baud, 8 data
 * bits, 1 stop bit and even parity. Frames are exchanged in both directions, then the test checks
 * a read timeout, the port list, the errors from a closed port and the error from opening a
 * missing device. Each of these errors is an IOException that carries a help id, which
 * assertHelpId checks. Both ports are closed and socat is stopped in the finally block before the
 * missing-device check.
 */
package uk.co.norrotec.io;

import static org.junit.Assert.*;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;

import uk.co.norrotec.util.Helpful;

/** Job L5: two serial connections joined by a socat pseudo-terminal pair. */
public class SerialConnectionTest {

    @Test(timeout = 20000)
    public void serialPortJob() throws Exception {
        // The connections need their native library, so the test fails at once without it.
        assertTrue("native library on java.library.path", SerialConnection.isAvailable());
        Process socat = Socat.start();
        SerialConnection a = null, b = null;
        try {
            List<String> ends = Socat.ptyNames(socat);
            a = new SerialConnection(ends.get(0));
            b = new SerialConnection(ends.get(1));
            a.setSerialPortParams(19200, 8, 1, "even");
            b.setSerialPortParams(19200, 8, 1, "even");
            a.setRtsControl("rs485");
            b.setRtsControl("high");
            a.open();
            b.open();
            assertTrue(a.isOpen() && b.isOpen());

            // One frame each way, so each end both writes and reads.
            send(a, b, new byte[] {1, 3, 0, 16, 0, 2, (byte) 0xC4, 0x0E});
            send(b, a, new byte[] {1, 3, 4, 0, 0x2A, (byte) 0xFF, (byte) 0x80});

            // Nothing to read: I120, and the port stays usable.
            SerialConnection idle = b;
            // With nothing sent, a read with a 100 ms timeout throws HInterruptedIOException with
            // I120, and the send after it shows that the port still works.
            assertHelpId("I120", HInterruptedIOException.class,
                    () -> idle.read(new byte[4], 0, 4, 100, true));
            assertTrue(b.isOpen());
            send(a, b, new byte[] {7});

            // The port list must include both pseudo-terminal names that socat reported.
            assertTrue(Arrays.asList(SerialConnection.getPortNames()).containsAll(ends));

            a.close();
            assertFalse(a.isOpen());
            SerialConnection closed = a;
            // Once a is closed, both read and write throw HEOFException with I100.
            assertHelpId("I100", HEOFException.class,
                    () -> closed.read(new byte[4], 0, 4, 100, true));
            assertHelpId("I100", HEOFException.class, () -> {
                closed.write(new byte[] {1}, 0, 1);
                return null;
            });
        }
        finally {
            if (a != null) a.close();
            if (b != null) b.close();
            socat.destroy();
            socat.waitFor();
        }
        // Opening a path with no device fails with I102 and leaves the connection closed.
        SerialConnection missing = new SerialConnection("/dev/no-such-serial-port");
        assertHelpId("I102", HIOException.class, () -> {
            missing.open();
            return null;
        });
        assertFalse(missing.isOpen());
    }

    private static void send(SerialConnection from, SerialConnection to, byte[] data)
            throws Exception {
        from.write(data, 0, data.length);
        from.drain();
        byte[] got = new byte[data.length];
        // A read may return fewer bytes than asked for, so the loop reads on at the current
        // offset; singleRead is true only on the first call, while n is 0, and each call waits up
        // to 1000 ms.
        for (int n = 0; n < got.length;) {
            n += to.read(got, n, got.length - n, 1000, n == 0);
        }
        assertArrayEquals(data, got);
    }

    private static void assertHelpId(String helpId, Class<? extends IOException> type,
                                     Callable<?> call) throws Exception {
        try {
            call.call();
            // fail throws an AssertionError, which is not an IOException, so a call that does not
            // throw escapes the catch below.
            fail("expected " + helpId);
        }
        catch (IOException e) {
            assertTrue(e.toString(), type.isInstance(e));
            // The help id is read through the Helpful interface of the exception.
            assertEquals(helpId, ((Helpful) e).getHelpId());
        }
    }
}
