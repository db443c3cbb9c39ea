/*
 * Drives a serial port through native calls on an integer descriptor, where -1 means closed. Port
 * settings are kept in fields and pushed to the port on open and whenever they change while it is
 * open. Reads and writes each hold their own lock so they can run at the same time, while open,
 * close and setting changes take both locks, read lock first. Any I/O error other than a timeout
 * closes the port. The native library is loaded only through isAvailable, so nothing in this class
 * binds the natives before that call.
 */
package uk.co.norrotec.io;

import java.io.IOException;

import uk.co.norrotec.util.DummyReporter;
import uk.co.norrotec.util.Installer;
import uk.co.norrotec.util.Reporter;

/** Implementation of the {@link Connection} interface for serial connections */
public class SerialConnection implements Connection {

    // Native methods ---------------------------------------------------------

    private native int open(String portName) throws IOException;
    private native void close(int fd);
    private native int read(int fd, byte[] data, int offset, int len)
        throws IOException;
    private native void write(int fd, byte[] data, int offset, int len)
        throws IOException;
    private native void drain(int fd);
    private native void flush(int fd);

    private native void setTimeout(int fd, int timeout);
    private native void setSpeed(int fd, int speed) throws IOException;
    private native void setEightDataBits(int fd, boolean eightBits)
        throws IOException;
    private native void setTwoStopBits(int fd, boolean twoStopBits)
        throws IOException;
    private native void setParityEnable(int fd, boolean enable)
        throws IOException;
    private native void setOddParity(int fd, boolean odd) throws IOException;
    private native void setRtsControl(int fd, int mode) throws IOException;

    private native int getSpeed(int fd);
    private native boolean getEightDataBits(int fd);
    private native boolean getTwoStopBits(int fd);
    private native boolean getParityEnable(int fd);
    private native boolean getOddParity(int fd);

    private native void setRts(int fd, boolean enable) throws IOException;
    private native void setDtr(int fd, boolean enable) throws IOException;
    private native boolean getCts(int fd) throws IOException;
    private native boolean getDsr(int fd) throws IOException;

    /**
     * Used only as a probe: isAvailable and tryLoad treat an UnsatisfiedLinkError from it as the
     * library not being bound.
     */
    private static native void checkLoaded();

    /**
     * setHidden passes ATTRIBUTE_HIDDEN as one of the two masks and 0 as the other.
     */
    public static native void setAttributes(String portName,
                                            int attributesSet,
                                            int attributesClear)
        throws IOException;

    //-------------------------------------------------------------------------

    private final String portName;
    private final Reporter reporter;
    /**
     * Read by setRtsControl(): "low", "high", "flow" and "rs485" map to native modes 0 to 3, and
     * any other value sends nothing to the port.
     */
    private String rtsControl = "high";
    /**
     * Defaults give 9600 baud, eight data bits, one stop bit and no parity; they reach the port at
     * the next open, or at once through setSerialPortParams.
     */
    private int speed = 9600;
    private int databits = 8;
    private int stopbits = 1;
    private String parity = "none";

    /**
     * Wherever both locks are held they are taken readLock first, then writeLock, which keeps the
     * nested acquisitions in open, close and the setters from deadlocking against each other.
     */
    private final Object readLock = new Object();
    private final Object writeLock = new Object();

    private String name = null;

    /**
     * -1 while closed; volatile so isOpen and the timestamp getters see current values without
     * taking a lock.
     */
    private volatile int fd;
    /**
     * Times come from System.nanoTime, so they are only meaningful as differences, such as the
     * idle time since the last read.
     */
    private volatile long timeLastRead;
    private volatile long timeLastWrite;

    public SerialConnection(String portName) {
        this(portName, new DummyReporter());
    }


    /**
     * Does not touch the port: fd starts at -1, so the connection stays closed until open, and
     * both timestamps start at construction time.
     */
    public SerialConnection(String portName, Reporter reporter) {
        if (reporter == null) {
            throw new NullPointerException("reporter must not be null");
        }
        this.portName = portName;
        this.reporter = reporter;
        fd = -1;
        timeLastRead = timeLastWrite = System.nanoTime();
    }


    /** Opens the serial port, closing it first if it is already open */
    public void open()
        throws IOException {
        synchronized (readLock) {
            synchronized (writeLock) {
                // Reopening an open port closes the old descriptor first, so it is not leaked.
                if (fd >= 0) {
                    close(fd);
                    fd = -1;
                }
                try {
                    fd = open(portName);
                }
                catch (IOException e) {
                    // Wraps the native failure in a coded exception, keeping the original as its
                    // cause.
                    IOException ioe = new HIOException(
                            "I102", "Can't open serial port " + portName);
                    ioe.initCause(e);
                    throw ioe;
                }
                try {
                    setSerialPortParams();
                    setRtsControl();
                }
                catch (IOException e) {
                    // A failed configuration closes the port again and resets fd, so a failed open
                    // leaves the connection closed rather than half set up.
                    close(fd);
                    fd = -1;
                    throw e;
                }
                // Resets both timestamps so idle time counts from this open, not from earlier
                // activity.
                timeLastRead = timeLastWrite = System.nanoTime();
            }
        }
        // Logged after both locks are released.
        reporter.info(null, "Opened serial connection %s", getName());
    }


    public boolean isOpen() {
        return fd >= 0;
    }


    public long getTimeLastRead() {
        return timeLastRead;
    }


    public long getTimeLastWrite() {
        return timeLastWrite;
    }


    /**
     * Applies the stored settings one at a time, each failure mapped to its own code; settings
     * before the failed one stay applied. Any databits other than 8 clears the eight-bit flag, and
     * any stopbits other than 2 clears the two-stop flag. Parity "none" disables parity, "odd"
     * enables it with the odd flag set, and any other string enables it with the odd flag cleared.
     */
    private void setSerialPortParams()
        throws HIOException {
        try {
            setSpeed(fd, speed);
        }
        catch (IOException e) {
            HIOException ioe = new HIOException("I103", "Can't set serial speed");
            ioe.initCause(e);
            throw ioe;
        }
        try {
            setEightDataBits(fd, databits == 8);
        }
        catch (IOException e) {
            HIOException ioe = new HIOException("I104", "Can't set serial data bits");
            ioe.initCause(e);
            throw ioe;
        }
        try {
            setTwoStopBits(fd, stopbits == 2);
        }
        catch (IOException e) {
            HIOException ioe = new HIOException("I105", "Can't set serial stop bits");
            ioe.initCause(e);
            throw ioe;
        }
        try {
            setParityEnable(fd, !parity.equals("none"));
            setOddParity(fd, parity.equals("odd"));
        }
        catch (IOException e) {
            HIOException ioe = new HIOException("I106", "Can't set serial parity");
            ioe.initCause(e);
            throw ioe;
        }
    }


    /**
     * Stores the new settings under both locks; they are applied at once if the port is open,
     * otherwise at the next open. If applying fails, the new values stay stored.
     */
    public void setSerialPortParams(int speed,
                                    int databits,
                                    int stopbits,
                                    String parity)
        throws HIOException {
        synchronized (readLock) {
            synchronized (writeLock) {
                this.speed = speed;
                this.databits = databits;
                this.stopbits = stopbits;
                this.parity = parity;
                if (fd >= 0) {
                    setSerialPortParams();
                }
            }
        }
    }


    /**
     * Reports false rather than failing when the native line query throws.
     */
    boolean getCts()
        throws IOException {
        try {
            return getCts(fd);
        }
        catch (IOException e) {
            return false;
        }
    }


    boolean getDsr() {
        try {
            return getDsr(fd);
        }
        catch (IOException e) {
            return false;
        }
    }


    /**
     * Errors from the native call are dropped.
     */
    public void setDtr(boolean on) {
        try {
            setDtr(fd, on);
        }
        catch (IOException e) {}
    }


    /**
     * The catch covers any Exception, but the error is raised as I107 only for "flow" or "rs485";
     * for "low" and "high" it is dropped.
     */
    private void setRtsControl()
        throws HIOException {
        try {
            if (rtsControl.equals("low")) {
                setRtsControl(fd, 0);
            }
            else if (rtsControl.equals("high")) {
                setRtsControl(fd, 1);
            }
            else if (rtsControl.equals("flow")) {
                setRtsControl(fd, 2);
            }
            else if (rtsControl.equals("rs485")) {
                setRtsControl(fd, 3);
            }
        }
        catch (Exception e) {
            if (rtsControl.equals("flow") || rtsControl.equals("rs485")) {
                HIOException ioe = new HIOException(
                        "I107", "Can't set serial RTS control");
                ioe.initCause(e);
                throw ioe;
            }
        }
    }


    /**
     * Stores the mode and applies it at once only if the port is open; otherwise open applies it.
     */
    public void setRtsControl(String rtsControl)
        throws HIOException {
        synchronized (readLock) {
            synchronized (writeLock) {
                this.rtsControl = rtsControl;
                if (fd >= 0) {
                    setRtsControl();
                }
            }
        }
    }


    private void throwConnectionClosed()
        throws HEOFException {
        throw new HEOFException("I100", "Connection " + getName() + " closed");
    }


    /**
     * Takes only writeLock, so a write can run while another thread is blocked in read. Any
     * IOException closes the port and is rethrown, so later calls fail with I100 until the
     * connection is reopened.
     */
    public void write(byte[] data, int offset, int len)
        throws IOException, InterruptedException {
        synchronized (writeLock) {
            if (fd < 0) throwConnectionClosed();
            try {
                write(fd, data, offset, len);
                timeLastWrite = System.nanoTime();
            }
            catch (IOException e) {
                close(fd);
                fd = -1;
                throw e;
            }
        }
    }


    public int read(byte[] data, int offset, int len, int timeout, boolean singleRead)
        throws IOException, InterruptedException {
        // A zero length returns 0 before the open check, so it succeeds even on a closed
        // connection.
        if (len == 0) return 0;

        int count;

        synchronized (readLock) {
            if (fd < 0) throwConnectionClosed();
            // The timeout is set again before each read, since callers pass their own per call.
            setTimeout(fd, timeout);
            try {
                count = read(fd, data, offset, len);
                // A native read returning 0 bytes is taken as a timeout and raised as I120, which
                // the next catch lets through without closing the port.
                if (count == 0) throw new HInterruptedIOException("I120", "Timed out");
                timeLastRead = System.nanoTime();
            }
            // A timeout leaves the port open.
            catch (RecoverableIOException | HInterruptedIOException e) {
                throw e;
            }
            catch (IOException e) {
                // Any other I/O error closes the port before rethrowing.
                close(fd);
                fd = -1;
                throw e;
            }
        }
        return count;
    }


    /** Does nothing if the connection is closed */
    public void drain() {
        // Held under writeLock so it does not overlap a write.
        synchronized (writeLock) {
            if (fd >= 0) drain(fd);
        }
    }


    /** Does nothing if the connection is closed */
    public void flush() {
        synchronized (writeLock) {
            if (fd >= 0) flush(fd);
        }
    }


    /** Closes the connection. Does nothing if already closed */
    public void close() {
        // Takes both locks, so it waits for any read or write in progress.
        synchronized (readLock) {
            synchronized (writeLock) {
                if (fd < 0) return;
                close(fd);
                fd = -1;
                reporter.info(null, "Closed serial connection %s", getName());
            }
        }
    }


    public static native String[] getPortNames();


    /**
     * Loading alone is not enough: checkLoaded must also link, so a library that loads but lacks
     * the expected natives counts as a failure.
     */
    private static boolean tryLoad(String libName) {
        try {
            System.loadLibrary(libName);
            checkLoaded();
            return true;
        }
        catch (UnsatisfiedLinkError e) {
            return false;
        }
    }


    /**
     * A successful checkLoaded means a library is already bound, so no loading is tried. Otherwise
     * candidates are tried by JVM width and the first to load wins: on a 32-bit JVM jserial32 then
     * jserial32a, on a 64-bit JVM jserial64 only, and when neither width is detected, all three
     * with 64-bit first.
     */
    public static boolean isAvailable() {
        try {
            checkLoaded();
        }
        catch (UnsatisfiedLinkError e) {
            // Native library not yet loaded: try the candidates for this JVM
            if (Installer.isJvm32()) {
                if (tryLoad("jserial32")) {
                    return true;
                }
                if (tryLoad("jserial32a")) {
                    return true;
                }
            }
            else if (Installer.isJvm64()) {
                if (tryLoad("jserial64")) {
                    return true;
                }
            }
            else {
                if (tryLoad("jserial64")) {
                    return true;
                }
                if (tryLoad("jserial32")) {
                    return true;
                }
                if (tryLoad("jserial32a")) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }


    /**
     * Bit mask for setAttributes.
     */
    public static final int ATTRIBUTE_HIDDEN = 1;

    public static void setHidden(String port, boolean hidden)
        throws IOException {
        // Returns silently when no native library can be loaded, so hiding is skipped rather than
        // failing.
        if (!isAvailable()) return;
        if (hidden) {
            setAttributes(port, ATTRIBUTE_HIDDEN, 0);
        }
        else {
            setAttributes(port, 0, ATTRIBUTE_HIDDEN);
        }
    }


    public String getName() {
        // Falls back to the port name when no name, or an empty one, was set; the result also
        // appears in the log messages and the I100 message.
        if (name == null || name.equals("")) return portName;
        return name;
    }


    public void setName(String name) {
        this.name = name;
    }
}
