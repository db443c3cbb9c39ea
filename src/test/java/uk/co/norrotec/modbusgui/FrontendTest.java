/*
 * Operates the Frontend window through its Swing components, with a Device behind an in-memory
 * pipe or, in G1, behind a socat pty pair. The find helpers look up showing components by type,
 * label or title across all windows. type, choose, click and edit change those components through
 * edt, and send waits for two more backend state reports before the test reads the tables, list or
 * status bar. Each test starts its own window, and tearDown disposes every window so later tests
 * find only their own.
 */
package uk.co.norrotec.modbusgui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static uk.co.norrotec.modbusgui.CommandSendTest.rtu;
import static uk.co.norrotec.modbusgui.TablesTest.edt;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;
import javax.swing.text.JTextComponent;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import uk.co.norrotec.gui.HelpViewer;
import uk.co.norrotec.gui.StatusBar;
import uk.co.norrotec.io.PipeConnection;
import uk.co.norrotec.io.SerialConnection;
import uk.co.norrotec.io.Socat;
import uk.co.norrotec.modbus.ModbusClient;
import uk.co.norrotec.modbus.RtuPacketType;
import uk.co.norrotec.util.Numeric;
import uk.co.norrotec.util.Reporter;

/**
 * Jobs G1 to G9, driving the main window as a user does, with the Device on a connection.
 */
public class FrontendTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Records the help ids that would be shown. */
    static class Viewer extends HelpViewer {
        /**
         * Collects the fragment of each help URI instead of opening a browser, returning true as a
         * successful browse.
         */
        final List<String> ids = new CopyOnWriteArrayList<>();

        @Override
        protected boolean browse(URI uri) {
            ids.add(uri.getFragment());
            return true;
        }
    }

    private final Viewer viewer = new Viewer();
    /**
     * Every backend state the frontend reports, in order; send counts them to tell when a command
     * has finished.
     */
    private final List<BackendState> states = new CopyOnWriteArrayList<>();
    private Settings settings;
    private Frontend frontend;

    @After
    public void tearDown() throws Exception {
        // Disposing every window leaves none showing, so find cannot pick up components left by an
        // earlier test.
        edt(() -> {
            for (Window w : Window.getWindows())
                w.dispose();
        });
    }

    /** The window, with the Device on the other end of an in-memory line. */
    private void start(boolean isTester) throws Exception {
        PipeConnection[] ends = PipeConnection.pair();
        new Device(ends[1]);
        settings = new Settings(false);
        // The same word settings as the Device model, with only errors going to the terminal.
        settings.getBigValue().setValue(CommandSendTest.WORDS);
        settings.getLogSettings().getTerminalLevel().setValue(Reporter.Level.ERROR);
        ModbusClient client = new ModbusClient(ends[0], new RtuPacketType(),
                Main.createTracer(Main.createLog(settings.getLogSettings()), null));
        client.setReplyTimeout(300);
        // The settings file the window saves to; logSettingsApplied reads it back.
        File file = new File(folder.getRoot(), "settings.xml");
        edt(() -> frontend = new Frontend(settings, file, client, viewer, isTester, false));
        // The listener is added after construction, so states reported while the window is built
        // are not counted.
        frontend.addBackendStateListener(states::add);
    }

    /**
     * Depth-first search of the container for the first showing component of the type that passes
     * the test; returns null when none does.
     */
    private static <T extends Component> T find(Container c, Class<T> type, Predicate<T> test) {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child) && child.isShowing() && test.test(type.cast(child)))
                return type.cast(child);
            if (child instanceof Container) {
                T found = find((Container) child, type, test);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    /**
     * Searches each window in turn and fails the test with the type's name when nothing matches.
     */
    private static <T extends Component> T find(Class<T> type, Predicate<T> test) {
        for (Window w : Window.getWindows()) {
            T found = find(w, type, test);
            if (found != null)
                return found;
        }
        throw new AssertionError("Not shown: " + type.getSimpleName());
    }

    /** The control labelled so. */
    private static Component field(String label) {
        // Finds a label whose text is the given label followed by a colon and which has a labelFor
        // control, then returns that control.
        return find(JLabel.class, l -> l.getText().equals(label + ":") && l.getLabelFor() != null)
                .getLabelFor();
    }

    /** Types into a field and commits with Enter. */
    private static void type(String label, String text) throws Exception {
        edt(() -> {
            JTextComponent field = (JTextComponent) field(label);
            field.setText(text);
            // postActionEvent fires the field's action listeners as Enter would; other text
            // components only get the new text.
            if (field instanceof JTextField)
                ((JTextField) field).postActionEvent();
        });
    }

    private static String text(String label) throws Exception {
        String[] text = new String[1];
        edt(() -> text[0] = ((JTextComponent) field(label)).getText());
        return text[0];
    }

    private static void choose(String label, String item) throws Exception {
        edt(() -> ((JComboBox<?>) field(label)).setSelectedItem(item));
    }

    private static void click(String text) throws Exception {
        edt(() -> find(AbstractButton.class, b -> text.equals(b.getText()) && b.isEnabled())
                .doClick());
    }

    /** Clicks Send and waits until the result is shown. */
    private void send() throws Exception {
        // Counts the states before the click and waits up to 100 × 20 ms for two more, then makes
        // an empty edt call before the caller reads the window.
        int sent = states.size();
        click("Send");
        for (int i = 0; i < 100 && states.size() < sent + 2; i++)
            Thread.sleep(20);
        edt(() -> { });
    }

    private static JTable table(Predicate<JTable> test) {
        return find(JTable.class, test);
    }

    private static JTable list() {
        // The command list is the table whose first column is Name.
        return table(t -> t.getColumnName(0).equals("Name"));
    }

    private static JTable values() {
        // The value table is the one backed by CommandRegisterTableModel.
        return table(t -> t.getModel() instanceof CommandRegisterTableModel);
    }

    private static JTable bytes(String title) {
        // A byte panel is told apart by the title of its border, and its table is then searched
        // for inside it.
        ByteTablePanel panel = find(ByteTablePanel.class,
                p -> ((TitledBorder) p.getBorder()).getTitle().equals(title));
        return find(panel, JTable.class, t -> true);
    }

    private static String cell(JTable table, int row, int column) throws Exception {
        Object[] value = new Object[1];
        edt(() -> value[0] = table.getValueAt(row, column));
        return (String) value[0];
    }

    private static void edit(JTable table, int row, int column, String text) throws Exception {
        edt(() -> {
            // Starts editing the cell, replaces the editor's text, and commits it as if it had
            // been typed.
            table.editCellAt(row, column);
            ((JTextField) table.getEditorComponent()).setText(text);
            table.getCellEditor().stopCellEditing();
        });
    }

    private StatusBar statusBar() {
        return frontend.getStatusBar();
    }

    /**
     * G1: the start loads the settings file and opens the serial line it names, so a big value
     * is read from the device there; a port that does not open leaves the window up with the
     * reason on the status bar.
     */
    @Test(timeout = 30000)
    public void startOpensTheSerialLineOfTheSettings() throws Exception {
        // The pty pair needs serial support and socat; the Device takes one end at 19200 baud, 8
        // bits, 1 stop bit and even parity, and the settings file names the other end.
        assertTrue(SerialConnection.isAvailable());
        Process socat = Socat.start();
        try {
            List<String> ends = Socat.ptyNames(socat);
            SerialConnection device = new SerialConnection(ends.get(1));
            device.setSerialPortParams(19200, 8, 1, "even");
            device.open();
            new Device(device);
            File file = folder.newFile();
            Files.writeString(file.toPath(), "<settings><bigvalues><wordregisters>true"
                    + "</wordregisters></bigvalues><slaveinterface><port>" + ends.get(0)
                    + "</port></slaveinterface><log><terminallevel>ERROR</terminallevel></log>"
                    + "</settings>");
            frontend = Main.start(file, false, false, viewer);
            frontend.addBackendStateListener(states::add);
            assertEquals("Modbus Master", frontend.getMainFrame().getTitle());
            assertFalse(statusBar().hasError());

            type("Name", "big");
            type("Address", "20");
            choose("Type", "uint32");
            click("Add");
            send();
            // 305419896 is 0x12345678 in decimal.
            assertEquals("305419896", cell(values(), 0, 1));
            device.close();
        } finally {
            socat.destroy();
        }
        File missing = folder.newFile();
        Files.writeString(missing.toPath(), "<settings><slaveinterface><port>/dev/no-such-port"
                + "</port></slaveinterface></settings>");
        frontend = Main.start(missing, true, false, viewer);
        assertTrue(frontend.getMainFrame().isShowing());
        edt(() -> assertTrue(statusBar().hasError()));
    }

    /** G2: input registers read in two types and two radixes. */
    @Test
    public void readInputRegisters() throws Exception {
        start(false);
        type("Name", "regs");
        type("Address", "20");
        choose("Type", "uint32");
        choose("Radix", "Hex");
        click("Add");
        send();
        // The Hex radix shows 0x12345678 without a prefix.
        assertEquals("12345678", cell(values(), 0, 1));

        choose("Type", "int16");
        choose("Radix", "Decimal");
        type("Address", "1");
        type("Count", "3");
        send();
        // Registers 1 to 3 hold 101 to 103, and the first column of row 2 shows its address, 3.
        assertEquals("101", cell(values(), 0, 1));
        assertEquals("103", cell(values(), 2, 1));
        assertEquals("3", cell(values(), 2, 0));
        // Column 2 of the list holds the command's status.
        assertTrue(cell(list(), 0, 2).startsWith("OK"));
    }

    /** G3: the comm event counter twice; the count rises. */
    @Test
    public void commEventCounter() throws Exception {
        start(false);
        choose("Command type", Command11.typeName);
        // Add with the name still empty adds nothing.
        click("Add");
        assertEquals(0, list().getRowCount());
        type("Name", "events");
        click("Add");
        send();
        // 65535 is the Device's 0xFFFF status, and its event count rises by one with each send.
        assertEquals("65535", text("Status"));
        assertEquals("1", text("Event Count"));
        send();
        assertEquals("2", text("Event Count"));
    }

    /** G4: raw bytes sent as they are, every byte received shown. */
    @Test
    public void rawData() throws Exception {
        start(false);
        choose("Command type", "Send Raw Data");
        type("Name", "raw");
        Numeric.Value[] request = rtu(1, 4, 0, 2, 0, 1);
        // Eight bytes: the six request bytes and the two CRC bytes.
        type("Send count", "" + request.length);
        for (int i = 0; i < request.length; i++)
            edit(bytes("Send Data"), 0, i + 1, request[i].toString(16));
        click("Add");
        send();
        // Register 2 holds 102, so the reply is the byte count 2, the value 0 102 and its CRC.
        Numeric.Value[] response = rtu(1, 4, 2, 0, 102);
        JTable received = bytes("Received Data");
        for (int i = 0; i < response.length; i++)
            assertEquals(Integer.parseInt(response[i].toString(16), 16),
                    Integer.parseInt(cell(received, i / 8, i % 8 + 1), 16));
        // The cell after the last byte received is empty.
        assertEquals("", cell(received, 0, response.length + 1));
    }

    /** G5: a mismatch is highlighted and fails; "Expect Actual" clears it and then it passes. */
    @Test
    public void testerComparesAndExpectsActual() throws Exception {
        start(true);
        type("Name", "test");
        type("Count", "2");
        click("Add");
        // Expects 5 for the second register, which Device holds as 101.
        edit(values(), 1, 1, "5");
        send();
        CommandRegisterTableModel model = (CommandRegisterTableModel) values().getModel();
        assertEquals("Fail", cell(list(), 0, 2));
        assertTrue(model.isError(1));
        assertFalse(model.isError(0));

        // Expect Actual copies the received values into the expected ones, clearing the error at
        // once.
        click("Expect Actual");
        assertFalse(model.isError(1));
        send();
        assertEquals("Pass", cell(list(), 0, 2));
        assertEquals("101", cell(values(), 1, 1));
    }

    /**
     * G6: a file of all six types opened, each sent, and the list saved back; a bad file leaves
     * the list as it was with the message and line.
     */
    @Test
    public void commandFile() throws Exception {
        Numeric.Type u16 = Numeric.Type.uint16;
        // One command of each type, with undefined or empty expected values.
        List<Command> commands = List.of(
                new Command1("one", "", 1, 0, 4, null, Numeric.Type.int1.createUndefArray(4)),
                new Command4("four", "", 1, 0, 2, Numeric.Type.int16, 10, null,
                        Numeric.Type.int16.createUndefArray(2)),
                new Command5("five", "", 1, 3, true, null),
                new Command8("eight", "", 1, 0, 16, 0x1234, null, u16.emptyPattern),
                new Command11("eleven", "", 1, null, u16.emptyPattern, u16.emptyPattern),
                new CommandRaw("raw", "", rtu(1, 4, 0, 0, 0, 1), null, new Numeric.Value[0]));
        File file = folder.newFile("commands.xml");
        CommandFile.save(file, commands);
        start(false);
        edt(() -> frontend.open(file));
        for (int row = 0; row < commands.size(); row++) {
            int r = row;
            edt(() -> list().setRowSelectionInterval(r, r));
            send();
            assertTrue(cell(list(), row, 2), cell(list(), row, 2).startsWith("OK"));
            if (row == 0) {
                // CommandSendTest's setUp does not run here, so coils 0 to 3 hold Device's 0 1 0
                // 1, and the status bar shows that data.
                edt(() -> assertTrue(find(statusBar(), JLabel.class,
                        l -> l.getText().contains("data 0 1 0 1")) != null));
            }
        }
        edt(() -> assertFalse(statusBar().hasError()));

        File saved = folder.newFile();
        edt(() -> frontend.saveFile(saved));
        // Both files are loaded in non-tester mode, so expected results are left out of the
        // comparison.
        assertEquals(CommandFile.load(file, false), CommandFile.load(saved, false));

        File bad = folder.newFile();
        // A cmd_5 without a name, which CommandFile refuses.
        Files.writeString(bad.toPath(), "<commands>\n<cmd_5>\n</cmd_5>\n</commands>");
        edt(() -> frontend.open(bad));
        // The six commands opened earlier stay in the list.
        assertEquals(6, list().getRowCount());
        edt(() -> assertTrue(statusBar().hasError()));
        // Opening a good file clears the error.
        edt(() -> frontend.open(file));
        edt(() -> assertFalse(statusBar().hasError()));
    }

    /** G7: after Apply the log goes to the file chosen, and the settings file keeps it. */
    @Test
    public void logSettingsApplied() throws Exception {
        start(false);
        edt(() -> {
            // The first item of the second menu brings up the log fields that the next lines fill.
            JMenu menu = frontend.getMainFrame().getJMenuBar().getMenu(1);
            menu.getItem(0).doClick();
        });
        File log = new File(folder.getRoot(), "modbus.log");
        choose("File Level", "Trace");
        type("File Name", log.getPath());
        click("Apply");
        // Apply writes the settings to the file named at start.
        String saved = Files.readString(new File(folder.getRoot(), "settings.xml").toPath());
        assertTrue(saved, saved.contains(log.getPath()));

        type("Name", "regs");
        click("Add");
        send();
        // The request is logged under its function's name.
        assertTrue(Files.readString(log.toPath()).contains("Read Input Registers"));
    }

    /** G8: the panels' Help and the status bar's Error Help show their entries. */
    @Test
    public void help() throws Exception {
        start(false);
        // The first Help belongs to the default command type and the second to raw data.
        click("Help");
        choose("Command type", "Send Raw Data");
        click("Help");
        choose("Command type", "4 Read Input Registers");
        // Slave 2 does not exist, so the send ends in an error that has its own help entry.
        type("Slave ID", "2");
        type("Name", "nobody");
        click("Add");
        send();
        click("Error Help");
        // The ids arrive in the order of the clicks.
        assertEquals(List.of("command_define", "comdef_raw", "I120"), viewer.ids);
    }

    /** G9: each request and response is traced to the log, raw and interpreted. */
    @Test
    public void protocolTrace() throws Exception {
        start(false);
        File log = new File(folder.getRoot(), "trace.log");
        settings.getLogSettings().getFileLevel().setValue(Reporter.Level.TRACE);
        settings.getLogSettings().setFileName(log.getPath());
        // Sets the log settings directly rather than through the dialog used in
        // logSettingsApplied.
        settings.getLogSettings().valuesUpdated();
        type("Name", "regs");
        click("Add");
        send();
        String trace = Files.readString(log.toPath());
        // Lines starting with > carry the request and lines starting with < the response, each
        // appearing both raw and interpreted.
        assertTrue(trace, trace.contains("> 01 04 00 00 00 01 31 CA"));
        assertTrue(trace, trace.contains("> slave 1 pdulen 5 func 4: 00 00 00 01"));
        // Register 0 holds 100, which is sent as 00 64.
        assertTrue(trace, trace.contains("< 01 04 02 00 64"));
        assertTrue(trace, trace.contains("Response: Read Input Registers"));
    }
}
