/*
 * Drives Command8 against a Device whose function 8 replies the test sets through diagReply,
 * checking which replies end in an exception and what data becomes the actual result.
 */
package uk.co.norrotec.modbusgui;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

import uk.co.norrotec.util.Numeric;

/** Diagnostics sent to the Device of CommandSendTest, which echoes or answers diagReply. */
public class Command8Test {
    private final CommandSendTest slave = new CommandSendTest();

    @Before
    public void setUp() {
        // In CommandSendTest, setUp runs as a JUnit @Before, so here it is called by hand to build
        // the device, settings and client.
        slave.setUp();
    }

    private Command8.Result send(Command8 c8) throws Exception {
        c8.send(slave.client, slave.settings);
        return c8.getActualResult();
    }

    /** The echo, then a wrong sub-function and excess bytes: refused when strict, not when lenient. */
    @Test
    public void diagnosticsEchoWithStrictAndLenientChecks() throws Exception {
        Numeric.Pattern echo = new Numeric.Pattern(Numeric.Type.uint16.createValue(0x1234));
        Command8 c8 = new Command8("c8", "", 1, 0, 16, 0x1234, null, echo);
        assertEquals(0x1234, send(c8).getActualData().getLongValue());
        assertTrue(c8.getExpectedResult().matches(c8.getActualResult()));

        // The reply carries sub-function 1 where 0 was sent.
        slave.device.diagReply = new byte[] {0, 1, 0x12, 0x34};
        assertTrue(send(c8).getException().getMessage().contains("Wrong subfunction"));
        // The echoed data followed by two extra bytes is refused while strict checking is still
        // on.
        slave.device.diagReply = new byte[] {0, 0, 0x12, 0x34, 0, 0};
        assertNotNull(send(c8).getException());
        slave.settings.getGeneral().getStrictChecking().setValue(false);
        assertEquals(0x1234, send(c8).getActualData().getLongValue());
        // Lenient checking also lets a wrong sub-function through; the data 0x1235 is taken as the
        // result but no longer matches the expected 0x1234.
        slave.device.diagReply = new byte[] {0, 1, 0x12, 0x35};
        assertEquals(0x1235, send(c8).getActualData().getLongValue());
        assertFalse(c8.getExpectedResult().matches(c8.getActualResult()));
    }
}
