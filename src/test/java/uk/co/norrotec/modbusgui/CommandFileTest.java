/*
 * Round-trips lists of Commands through CommandFile and checks the messages given for malformed
 * XML. Loading with true keeps each command's expected result, while loading with false drops it,
 * so a file saved from tester commands loads as the plain ones.
 */
package uk.co.norrotec.modbusgui;

import static org.junit.Assert.*;
import static uk.co.norrotec.modbusgui.CommandSendTest.values;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import uk.co.norrotec.modbus.ModbusException;
import uk.co.norrotec.util.Numeric;
import uk.co.norrotec.util.ValueException;

public class CommandFileTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A command file with all six types, tester and non-tester, saves and loads back equal. */
    @Test
    public void allSixTypesLoadBackEqual() throws Exception {
        Numeric.Type u16 = Numeric.Type.uint16;
        // Undefined entries, at index 2 here and at index 1 in regs, check that undefined values
        // survive the save.
        Numeric.Value[] bits = values(Numeric.Type.int1, 1, 0, 0, 1);
        bits[2] = Numeric.Type.int1.undef;
        Numeric.Value[] regs = values(Numeric.Type.int32, -2, 0, 70000);
        regs[1] = Numeric.Type.int32.undef;
        Numeric.Value[] bytes = values(Numeric.Type.uint8, 1, 4, 0xFF);
        // An expected error with code 2, given to three commands so that saved exceptions are
        // checked on loading.
        ModbusException illegal = new ModbusException(2, null, null, true);
        List<Command> tester = List.of(
                new Command1("one", "coils & <more>", 1, 0, 4, null, bits),
                new Command4("four", "", 2, 10, 3, Numeric.Type.int32, 16, null, regs),
                new Command4("four b", "", 2, 10, 2, Numeric.Type.float32, 10, illegal,
                        Numeric.Type.float32.createUndefArray(2)),
                new Command5("five", "", 1, 3, true, illegal),
                new Command8("eight", "", 1, 0, 16, 0x1234, null,
                        new Numeric.Pattern(u16.createValue(0x1234))),
                new Command11("eleven", "", 1, null, new Numeric.Pattern(u16.createValue(9)),
                        u16.emptyPattern),
                new CommandRaw("raw", "", bytes, illegal, new Numeric.Value[0]));
        // The same seven commands built without expected results, which is what a non-tester load
        // yields.
        List<Command> plain = List.of(
                new Command1("one", "coils & <more>", 1, 0, 4),
                new Command4("four", "", 2, 10, 3, Numeric.Type.int32, 16),
                new Command4("four b", "", 2, 10, 2, Numeric.Type.float32, 10),
                new Command5("five", "", 1, 3, true),
                new Command8("eight", "", 1, 0, 16, 0x1234),
                new Command11("eleven", "", 1),
                new CommandRaw("raw", "", bytes));
        File file = folder.newFile();
        CommandFile.save(file, tester);
        assertEquals(tester, CommandFile.load(file, true));
        assertEquals(plain, CommandFile.load(file, false));
        // Saving the plain commands and loading them again gives the same list.
        CommandFile.save(file, plain);
        assertEquals(plain, CommandFile.load(file, false));
    }

    /**
     * Writes the XML to a fresh file and returns the ValueException message from a tester-mode
     * load; a load that succeeds fails the test.
     */
    private String refusal(String xml) throws Exception {
        File file = folder.newFile();
        Files.writeString(file.toPath(), xml);
        try {
            CommandFile.load(file, true);
            fail();
        } catch (ValueException e) {
            return e.getMessage();
        }
        return null;
    }

    @Test
    public void badFilesAreRefusedWithMessageAndLine() throws Exception {
        assertEquals("Line 4: <name> missing",
                refusal("<commands>\n<cmd_5>\n<address>1</address>\n</cmd_5>\n</commands>"));
        // Slave id 300 lies outside 0 to 255; the reported line is that of the slaveid element.
        assertEquals("Line 2: 300: Out of range (0 to 255)",
                refusal("<commands><cmd_4><name>a</name>\n<slaveid>300</slaveid></cmd_4></commands>"));
        // The count is two, but only one data value is given.
        assertEquals("Line 2: Number of data values does not match count",
                refusal("<commands><cmd_4><name>a</name><count>2</count>\n"
                        + "<result><data>1</data></result></cmd_4></commands>"));
        // cmd_1 is never closed, so only the line prefix is checked.
        assertTrue(refusal("<commands>\n<cmd_1><name>a</name>\n</commands>").startsWith("Line 3: "));
    }
}
