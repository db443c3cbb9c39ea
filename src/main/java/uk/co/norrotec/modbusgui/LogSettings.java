/*
 * Holds the logging configuration: levels for the terminal, file, syslog and Windows logger, plus
 * the log file name and maximum size. It saves them as XML elements and reads them back through an
 * inner loader. The terminal level, file level and size are Variable objects, and the other
 * settings are plain fields. The plain setters never notify, so a caller must call valuesUpdated
 * after changing values; the loader's cleanup notifies listeners itself once loading ends.
 */
package uk.co.norrotec.modbusgui;

import static uk.co.norrotec.util.Reporter.Level.DEBUG;
import static uk.co.norrotec.util.Reporter.Level.NONE;
import static uk.co.norrotec.util.Reporter.Level.TRACE;
import static uk.co.norrotec.util.Reporter.Level.WARN;

import java.io.IOException;

import uk.co.norrotec.event.ValueEventSource;
import uk.co.norrotec.event.ValueListener;
import uk.co.norrotec.util.Reporter;
import uk.co.norrotec.util.SimpleVariable;
import uk.co.norrotec.util.ValueException;
import uk.co.norrotec.util.Variable;
import uk.co.norrotec.xml.Xml;

/** Log settings */
public class LogSettings implements Xml.Savable {
    /**
     * Upper bound in megabytes, used by both the panel's size field and the XML loader.
     */
    public static final int MAX_FILE_SIZE = 1024; // MB

    private Variable<Reporter.Level> terminalLevel;
    private Variable<Reporter.Level> fileLevel;
    private Variable<Integer> fileSize;
    private String fileName;
    private Reporter.Level syslogLevel;
    private Reporter.Level windowsLevel;
    private final ValueEventSource listeners;
    /**
     * Used by convertLevel to turn a loaded DEBUG into TRACE when DEBUG is not supported.
     */
    private final boolean debugging;

    /**
     * Create settings.
     *
     * @param debugging              true iff DEBUG is supported
     */
    public LogSettings(boolean debugging) {
        // Defaults: terminal at TRACE, file logging off with a 10 MB limit and an empty name, and
        // syslog and Windows logging off.
        this.debugging = debugging;
        terminalLevel = new SimpleVariable<>(TRACE);
        fileLevel = new SimpleVariable<>(NONE);
        fileSize = new SimpleVariable<>(10);
        fileName = "";
        syslogLevel = NONE;
        windowsLevel = NONE;
        listeners = new ValueEventSource();
    }

    public Variable<Reporter.Level> getTerminalLevel() {
        return terminalLevel;
    }

    public Variable<Reporter.Level> getFileLevel() {
        return fileLevel;
    }

    public Variable<Integer> getFileSize() {
        return fileSize;
    }

    public String getFileName() {
        return fileName;
    }

    /**
     * Does not notify listeners. Call valuesUpdated afterwards.
     */
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public Reporter.Level getSyslogLevel() {
        return syslogLevel;
    }

    public void setSyslogLevel(Reporter.Level syslogLevel) {
        this.syslogLevel = syslogLevel;
    }

    public Reporter.Level getWindowsLevel() {
        return windowsLevel;
    }

    public void setWindowsLevel(Reporter.Level windowsLevel) {
        this.windowsLevel = windowsLevel;
    }

    /** Something changed - notify listeners. */
    public void valuesUpdated() {
        listeners.fireValueChanged(this);
    }

    /* (non-Javadoc)
     * @see uk.co.norrotec.xml.Xml.Savable#save(uk.co.norrotec.xml.Xml.Saver)
     */
    public void save(Xml.Saver saver) throws IOException {
        // The first four elements are always written. Syslog and Windows levels are written only
        // when not NONE, so on load a missing element leaves that field at its current value,
        // which is NONE for a new instance.
        saver.saveValue("terminallevel", terminalLevel.getValue());
        saver.saveValue("filelevel", fileLevel.getValue());
        saver.saveValue("filesize", fileSize.getValue().intValue());
        saver.saveValue("filename", fileName);
        if (syslogLevel != NONE)
            saver.saveValue("sysloglevel", syslogLevel);
        if (windowsLevel != NONE)
            saver.saveValue("windowslevel", windowsLevel);
    }

    public Xml.Loader getXmlLoader() {
        return new XmlLoader();
    }

    private class XmlLoader extends Xml.AbstractLoader {

        /**
         * Element names are matched without regard to case. Any other name returns null. Level
         * text goes through convertLevel, which can throw ValueException.
         */
        public Xml.Loader startChild(String name) {
            if (name.equalsIgnoreCase("terminallevel"))
                return new Xml.StringLoader(
                    new Xml.Receiver<String>() {
                        public void receive(String text)
                            throws ValueException {
                            terminalLevel.setValue(convertLevel(text));
                        }
                    });
            if (name.equalsIgnoreCase("filelevel"))
                return new Xml.StringLoader(
                    new Xml.Receiver<String>() {
                        public void receive(String text)
                            throws ValueException {
                            fileLevel.setValue(convertLevel(text));
                        }
                    });
            // The loaded size is bounded to 0 through MAX_FILE_SIZE, the same range the panel
            // accepts.
            if (name.equalsIgnoreCase("filesize"))
                return new Xml.IntegerLoader(
                    0,
                    MAX_FILE_SIZE,
                    new Xml.Receiver<Integer>() {
                        public void receive(Integer value) {
                            fileSize.setValue(value);
                        }
                    });
            if (name.equalsIgnoreCase("filename"))
                return new Xml.StringLoader(
                    new Xml.Receiver<String>() {
                        public void receive(String text) {
                            fileName = text;
                        }
                    });
            if (name.equalsIgnoreCase("sysloglevel"))
                return new Xml.StringLoader(
                    new Xml.Receiver<String>() {
                        public void receive(String text)
                            throws ValueException {
                            syslogLevel = convertLevel(text);
                        }
                    });
            if (name.equalsIgnoreCase("windowslevel"))
                return new Xml.StringLoader(
                    new Xml.Receiver<String>() {
                        public void receive(String text)
                            throws ValueException {
                            windowsLevel = convertLevel(text);
                        }
                    });
            return null;
        }

        /**
         * Runs when loading ends. A saved file level with an empty file name, such as INFO with
         * "", is forced to NONE. Listeners are then notified once so that views reload.
         */
        public void cleanup() {
            if (fileName.equals(""))
                fileLevel.setValue(NONE);
            listeners.fireValueChanged(LogSettings.this);
        }
    }

    /** Convert text to log level enum.
     * 
     * @param text input text
     * @return corresponding log level
     * @throws ValueException if text is not a valid log level
     */
    private Reporter.Level convertLevel(String text)
        throws ValueException {
        // valueOf needs the exact enum constant name, so "warn" is rejected. "WARNING" is the one
        // alias, stored as WARN, and any other text raises ValueException. DEBUG becomes TRACE
        // when debugging is off, matching the panel's selector.
        Reporter.Level level;
        try {
            level = Reporter.Level.valueOf(text);
        } catch (IllegalArgumentException e) {
            // Permit WARNING but save as WARN
            if (!text.equals("WARNING"))
                throw new ValueException(text + ": Invalid value");
            level = WARN;
        }
        if (!debugging && level == DEBUG)
            level = TRACE;
        return level;
    }

    /**
     * Add a listener for changes to the settings.
     * 
     * @param listener Object to be notified.
     */
    public void addValueListener(ValueListener listener) {
        listeners.addListener(listener);
    }

    /**
     * Remove a listener for changes to the settings.
     * 
     * @param listener Object to be removed as a listener.
     */
    public void removeValueListener(ValueListener listener) {
        listeners.removeListener(listener);
    }
}
