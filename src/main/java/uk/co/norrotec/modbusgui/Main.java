package uk.co.norrotec.modbusgui;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import javax.swing.SwingUtilities;

import uk.co.norrotec.gui.HelpViewer;
import uk.co.norrotec.io.Connection;
import uk.co.norrotec.io.SerialConnection;
import uk.co.norrotec.modbus.ModbusClient;
import uk.co.norrotec.modbus.RtuPacketType;
import uk.co.norrotec.modbus.Tracer;
import uk.co.norrotec.util.BroadcastReporter;
import uk.co.norrotec.util.FileReporter;
import uk.co.norrotec.util.Reporter;
import uk.co.norrotec.util.StderrReporter;
import uk.co.norrotec.util.ValueException;
import uk.co.norrotec.util.Variable;

/**
 * The program's start: reads the arguments and the settings file, sets up the log and the serial
 * line to the slave device, and shows the main window.
 */
public final class Main {

    /**
     * Passes the messages at or above a level, which may change, on to another reporter.
     */
    static class LevelReporter implements Reporter {
        private final Reporter reporter;
        private final Variable<Level> level;

        LevelReporter(Reporter reporter, Variable<Level> level) {
            this.reporter = reporter;
            this.level = level;
        }

        private boolean passes(Level messageLevel) {
            return messageLevel.compareTo(level.getValue()) <= 0;
        }

        @Override
        public boolean fatal(String format, Object... args) {
            return passes(Level.FATAL) && reporter.fatal(format, args);
        }

        @Override
        public boolean fatal(Throwable thrown, String format, Object... args) {
            return passes(Level.FATAL) && reporter.fatal(thrown, format, args);
        }

        @Override
        public void error(String helpId, String format, Object... args) {
            if (passes(Level.ERROR))
                reporter.error(helpId, format, args);
        }

        @Override
        public void warn(String helpId, String format, Object... args) {
            if (passes(Level.WARN))
                reporter.warn(helpId, format, args);
        }

        @Override
        public void info(String helpId, String format, Object... args) {
            if (passes(Level.INFO))
                reporter.info(helpId, format, args);
        }

        @Override
        public void trace(String helpId, String format, Object... args) {
            if (passes(Level.TRACE))
                reporter.trace(helpId, format, args);
        }

        @Override
        public boolean debug(String format, Object... args) {
            return !passes(Level.DEBUG) || reporter.debug(format, args);
        }

        @Override
        public void clear() {
            reporter.clear();
        }
    }

    private Main() {
    }

    /**
     * Builds the log from the log settings: the terminal at its level and the log file at its
     * level, size and name, both following later changes of the settings.
     */
    static Reporter createLog(final LogSettings logSettings) {
        final FileReporter fileReporter = new FileReporter(logSettings.getFileLevel(),
                logSettings.getFileSize());
        final Reporter terminal = new LevelReporter(StderrReporter.getInstance(),
                logSettings.getTerminalLevel());
        fileReporter.setReporter(terminal);
        fileReporter.setIncludeLevel(true);
        logSettings.addValueListener(e -> setLogFile(fileReporter, terminal, logSettings));
        setLogFile(fileReporter, terminal, logSettings);
        return new BroadcastReporter(terminal, fileReporter);
    }

    /** A tracer that writes each request and response to the log, raw and interpreted. */
    static Tracer createTracer(Reporter log, Connection connection) {
        Tracer tracer = new Tracer(log);
        tracer.setConnection(connection);
        tracer.setIntTraceEnabled(true);
        tracer.setRawTraceEnabled(true);
        return tracer;
    }

    private static void setLogFile(FileReporter fileReporter, Reporter terminal,
            LogSettings logSettings) {
        try {
            fileReporter.setFile(logSettings.getFileName());
        } catch (FileNotFoundException e) {
            terminal.error(null, "Can't open log file %s", logSettings.getFileName());
        }
    }

    /**
     * Arguments: [--tester] [--debug] [settings file]. The settings file, modbus-settings.xml
     * by default, is created with the default settings when it does not exist.
     */
    public static void main(String[] args) throws Exception {
        boolean isTester = false;
        boolean debugging = false;
        String fileName = "modbus-settings.xml";
        for (String arg : args) {
            if (arg.equals("--tester"))
                isTester = true;
            else if (arg.equals("--debug"))
                debugging = true;
            else if (arg.startsWith("-")) {
                System.err.println("Usage: Main [--tester] [--debug] [settings file]");
                System.exit(2);
            }
            else
                fileName = arg;
        }
        try {
            start(new File(fileName), isTester, debugging, new HelpViewer());
        } catch (IOException | ValueException e) {
            System.err.println(fileName + ": " + e.getMessage());
            System.exit(1);
        }
    }

    /**
     * Loads the settings file, or creates it with the defaults; builds the log, the serial line
     * and the client that sends over it; shows the main window and then opens the line. A line
     * that does not open leaves the window up with the reason on its status bar.
     */
    static Frontend start(File settingsFile, boolean isTester, boolean debugging,
            HelpViewer helpViewer) throws Exception {
        Settings settings = new Settings(debugging);
        if (settingsFile.exists())
            settings.load(settingsFile);
        else
            settings.save(settingsFile);
        Reporter log = createLog(settings.getLogSettings());

        Settings.SlaveInterface slave = settings.getSlaveInterface();
        SerialConnection connection = new SerialConnection(slave.getPortName(), log);
        connection.setName(slave.getPortName());
        RtuPacketType packetType = new RtuPacketType();
        packetType.setMaxPdu(settings.getGeneral().getMaxPdu().getValue());
        packetType.setAllowLongMessages(settings.getGeneral().getAllowLongMessages().getValue());
        packetType.setEomTimeout(slave.getEomTimeout());
        ModbusClient client = new ModbusClient(connection, packetType,
                createTracer(log, connection));
        client.setReplyTimeout(settings.getGeneral().getReplyTimeout().getValue());

        Frontend[] frontend = new Frontend[1];
        SwingUtilities.invokeAndWait(() -> frontend[0] = new Frontend(settings, settingsFile,
                client, helpViewer, isTester, debugging));

        try {
            if (!SerialConnection.isAvailable())
                throw new FileNotFoundException("The serial port library (jserial64) is not "
                        + "available: start the program with -Djava.library.path");
            connection.setSerialPortParams(slave.getSpeed(), slave.getDataBits(),
                    slave.getStopBits(), slave.getParity());
            connection.setRtsControl(slave.getRtsMode());
            connection.open();
            log.info(null, "Opened serial port %s", slave.getPortName());
        } catch (IOException e) {
            log.error(null, "%s", e.getMessage());
            frontend[0].getStatusBar().showException(e);
        }
        return frontend[0];
    }
}
