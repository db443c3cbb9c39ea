/*
 * Checks that a Settings object saved to a file loads back whole into a new instance: general
 * values, big-value flags, slave interface and logging. It also checks that a bad slave-interface
 * value is refused with a message giving its line. Files live in a TemporaryFolder, so each test
 * starts with new, empty files.
 */
package uk.co.norrotec.modbusgui;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import uk.co.norrotec.modbus.BigValueFlags;
import uk.co.norrotec.util.Reporter;
import uk.co.norrotec.util.ValueException;

public class SettingsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Writes the XML into a new file in the rule's folder, so a test can load settings straight
     * from a string literal.
     */
    private File file(String xml) throws Exception {
        File file = folder.newFile();
        Files.writeString(file.toPath(), xml);
        return file;
    }

    /** General, big values, slave interface and logging are saved and loaded back. */
    @Test
    public void settingsFileLoadsBack() throws Exception {
        Settings saved = new Settings(false);
        // The slave-interface values are set only by loading this document. Every one of its seven
        // fields is asserted after the second load, so they must also be written out by save.
        saved.load(file("<settings><slaveinterface><port>/dev/ttyUSB1</port><speed>9600</speed>"
                + "<databits>7</databits><stopbits>2</stopbits><parity>odd</parity>"
                + "<rtsmode>rs485</rtsmode><eomtimeout>20</eomtimeout></slaveinterface></settings>"));
        GeneralSettings general = saved.getGeneral();
        general.getSlaveId().setValue(17);
        general.getMaxPdu().setValue(300);
        general.getCheckCountLimits().setValue(false);
        general.getStrictChecking().setValue(false);
        general.getAllowLongMessages().setValue(true);
        general.getReplyTimeout().setValue(250);
        saved.getBigValue().setValue(new BigValueFlags(true, true, false));
        saved.getLogSettings().setFileName("modbus.log");
        saved.getLogSettings().getFileLevel().setValue(Reporter.Level.WARN);
        File file = folder.newFile();
        saved.save(file);

        // A fresh instance, so each value asserted below can only have come from the saved file.
        Settings loaded = new Settings(false);
        loaded.load(file);
        general = loaded.getGeneral();
        assertEquals(17, (int) general.getSlaveId().getValue());
        assertEquals(300, (int) general.getMaxPdu().getValue());
        assertFalse(general.getCheckCountLimits().getValue());
        assertFalse(general.getStrictChecking().getValue());
        assertTrue(general.getAllowLongMessages().getValue());
        assertEquals(250, (int) general.getReplyTimeout().getValue());
        // Compared with assertEquals, so BigValueFlags must be equal by value, not by identity.
        assertEquals(new BigValueFlags(true, true, false), loaded.getBigValue().getValue());
        Settings.SlaveInterface line = loaded.getSlaveInterface();
        assertEquals("/dev/ttyUSB1", line.getPortName());
        assertEquals(9600, line.getSpeed());
        assertEquals(7, line.getDataBits());
        assertEquals(2, line.getStopBits());
        assertEquals("odd", line.getParity());
        assertEquals("rs485", line.getRtsMode());
        assertEquals(20, line.getEomTimeout());
        assertEquals("modbus.log", loaded.getLogSettings().getFileName());
        assertEquals(Reporter.Level.WARN, loaded.getLogSettings().getFileLevel().getValue());
    }

    @Test
    public void badSettingsAreRefusedWithTheirLine() throws Exception {
        try {
            // The two newlines put the parity element on the third line. The expected message
            // counts lines from 1 and adds the bad text and the reason.
            new Settings(false).load(file("<settings>\n<slaveinterface>\n<parity>mark</parity>"
                    + "</slaveinterface></settings>"));
            // Reached only if load returns without throwing ValueException, which would mean
            // "mark" was accepted as a parity.
            fail();
        } catch (ValueException e) {
            assertEquals("Line 3: mark: Invalid value", e.getMessage());
        }
    }
}
