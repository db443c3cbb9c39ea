/*
 * Holds the program's four groups of settings and moves them to and from the settings file under a
 * root element "settings". Saving writes one child element per group: general, bigvalues,
 * slaveinterface and log. Loading passes the root's loader to Xml.load, and that loader hands each
 * child tag, in any letter case, to its group's own loader. Each value read overwrites the current
 * one in place. The slave interface's fields are set one at a time as they are read. The big-value
 * flags are replaced as one new object when their element ends.
 */
package uk.co.norrotec.modbusgui;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

import uk.co.norrotec.modbus.BigValueFlags;
import uk.co.norrotec.util.SimpleVariable;
import uk.co.norrotec.util.ValueException;
import uk.co.norrotec.util.Variable;
import uk.co.norrotec.xml.Xml;

/**
 * The program's settings: general, big values, the slave interface (the serial line to the slave
 * device) and logging. Saved in and loaded from the settings file.
 */
public class Settings implements Xml.Savable {

    /**
     * The serial line to the slave device, with SerialConnection's parameters. The defaults are
     * the Modbus standard's: 19200 baud, 8 data bits, even parity, 1 stop bit.
     */
    public static class SlaveInterface implements Xml.Savable {
        private String portName = "/dev/ttyS0";
        private int speed = 19200;
        private int dataBits = 8;
        private int stopBits = 1;
        /** "none", "even" or "odd" */
        private String parity = "even";
        /** "low", "high", "flow" or "rs485" */
        private String rtsMode = "high";
        /** Silence that ends a message once it has started, in ms. */
        private int eomTimeout = 100;

        public String getPortName() {
            return portName;
        }

        public int getSpeed() {
            return speed;
        }

        public int getDataBits() {
            return dataBits;
        }

        public int getStopBits() {
            return stopBits;
        }

        public String getParity() {
            return parity;
        }

        public String getRtsMode() {
            return rtsMode;
        }

        public int getEomTimeout() {
            return eomTimeout;
        }

        @Override
        public void save(Xml.Saver saver) throws IOException {
            saver.saveValue("port", portName);
            saver.saveValue("speed", speed);
            saver.saveValue("databits", dataBits);
            saver.saveValue("stopbits", stopBits);
            saver.saveValue("parity", parity);
            saver.saveValue("rtsmode", rtsMode);
            saver.saveValue("eomtimeout", eomTimeout);
        }

        Xml.Loader getXmlLoader() {
            return new Xml.AbstractLoader() {
                @Override
                public Xml.Loader startChild(String tag) {
                    // Lower-casing with Locale.ROOT keeps matching the same in every default
                    // locale. In a Turkish locale, for example, "DATABITS" would otherwise become
                    // "databıts" and match no case.
                    switch (tag.toLowerCase(Locale.ROOT)) {
                    case "port":
                        return new Xml.StringLoader(value -> {
                            // An empty port name is rejected, and portName then keeps its previous
                            // value.
                            if (value.equals("")) {
                                throw new ValueException("Port name missing");
                            }
                            portName = value;
                        });
                    case "speed":
                        // The bounds given to IntegerLoader are 50 to 4000000 baud.
                        return new Xml.IntegerLoader(50, 4000000, value -> speed = value);
                    case "databits":
                        return new Xml.IntegerLoader(7, 8, value -> dataBits = value);
                    case "stopbits":
                        return new Xml.IntegerLoader(1, 2, value -> stopBits = value);
                    case "parity":
                        // The stored value is oneOf's result rather than the text as read, so
                        // "EVEN" is kept and saved as "even".
                        return new Xml.StringLoader(
                                value -> parity = oneOf(value, "none", "even", "odd"));
                    case "rtsmode":
                        return new Xml.StringLoader(
                                value -> rtsMode = oneOf(value, "low", "high", "flow", "rs485"));
                    case "eomtimeout":
                        return new Xml.IntegerLoader(1, 10000, value -> eomTimeout = value);
                    default:
                        return null;
                    }
                }
            };
        }

        /**
         * Finds the first allowed entry that equals value, ignoring case, and returns that entry
         * in its own spelling. For example, oneOf("Odd", "none", "even", "odd") returns "odd". A
         * value that matches no entry throws ValueException.
         */
        private static String oneOf(String value, String... allowed) throws ValueException {
            for (String a : allowed) {
                if (a.equalsIgnoreCase(value)) {
                    return a;
                }
            }
            throw new ValueException(value + ": Invalid value");
        }
    }

    private final GeneralSettings general = new GeneralSettings();
    /**
     * The flags are never changed in place here. BigValueLoader.end sets a new BigValueFlags in
     * the Variable.
     */
    private final Variable<BigValueFlags> bigValue = new SimpleVariable<>(new BigValueFlags());
    private final SlaveInterface slaveInterface = new SlaveInterface();
    private final LogSettings logSettings;

    /**
     * @param debugging true iff DEBUG logging is supported
     */
    public Settings(boolean debugging) {
        // LogSettings is built in the constructor because it needs the debugging flag.
        logSettings = new LogSettings(debugging);
    }

    public GeneralSettings getGeneral() {
        return general;
    }

    public Variable<BigValueFlags> getBigValue() {
        return bigValue;
    }

    public SlaveInterface getSlaveInterface() {
        return slaveInterface;
    }

    public LogSettings getLogSettings() {
        return logSettings;
    }

    /** Load the settings file. Elements it lacks leave their settings as they are. */
    public void load(File file) throws IOException, ValueException {
        // Nothing is reset to its default before loading, so any element the file lacks keeps
        // whatever value the object already held.
        Xml.load(file, getXmlLoader());
    }

    /** Save the settings file. */
    public void save(File file) throws IOException {
        // FileOutputStream truncates an existing file. Try-with-resources closes the saver even
        // when save throws.
        try (Xml.Saver saver = new Xml.Saver(new FileOutputStream(file), "settings")) {
            save(saver);
        }
    }

    @Override
    public void save(Xml.Saver saver) throws IOException {
        // The flags are read once, so all three saved flags come from the same BigValueFlags
        // object.
        BigValueFlags flags = bigValue.getValue();

        saver.saveValue("general", general);
        // The big-value flags are written as a nested element whose three child tags match those
        // that BigValueLoader accepts.
        saver.startTag("bigvalues");
        saver.saveValue("littleendian", flags.getLittleEndian());
        saver.saveValue("wordregisters", flags.getWordRegisters());
        saver.saveValue("wordcount", flags.getWordCount());
        saver.endTag("bigvalues");
        saver.saveValue("slaveinterface", slaveInterface);
        saver.saveValue("log", logSettings);
    }

    /** A loader of the settings file's root element. */
    public Xml.Loader getXmlLoader() {
        return new Xml.AbstractLoader() {
            @Override
            public Xml.Loader startChild(String tag) {
                // These tag names mirror the ones that save writes; a tag that isn't listed gets
                // null.
                switch (tag.toLowerCase(Locale.ROOT)) {
                case "general":
                    return general.getXmlLoader();
                case "bigvalues":
                    return new BigValueLoader();
                case "slaveinterface":
                    return slaveInterface.getXmlLoader();
                case "log":
                    return logSettings.getXmlLoader();
                default:
                    return null;
                }
            }
        };
    }

    /** Sets the big-value flags at the element's end; absent flags keep their values. */
    private class BigValueLoader extends Xml.AbstractLoader {
        /**
         * The fields are set when startChild("bigvalues") builds this loader, so any flag the
         * element omits keeps its current value. For example, with current flags (true, true,
         * true) and an element holding only wordcount false, end sets (true, true, false).
         */
        private final BigValueFlags old = bigValue.getValue();
        private boolean littleEndian = old.getLittleEndian();
        private boolean wordRegisters = old.getWordRegisters();
        private boolean wordCount = old.getWordCount();

        @Override
        public Xml.Loader startChild(String tag) {
            switch (tag.toLowerCase(Locale.ROOT)) {
            case "littleendian":
                return new Xml.BooleanLoader(value -> littleEndian = value);
            case "wordregisters":
                return new Xml.BooleanLoader(value -> wordRegisters = value);
            case "wordcount":
                return new Xml.BooleanLoader(value -> wordCount = value);
            default:
                return null;
            }
        }

        @Override
        public void end(String text) {
            // The three flags are set together in one new object, so the Variable never holds a
            // mix of old and new flags from a half-read element.
            bigValue.setValue(new BigValueFlags(littleEndian, wordRegisters, wordCount));
        }
    }
}
