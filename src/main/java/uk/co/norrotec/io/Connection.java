/*
 * Declares a two-way byte channel that is opened and closed, written, read with a per-call
 * timeout, and that reports when it last read and wrote.
 */
package uk.co.norrotec.io;

import java.io.IOException;
import java.io.InterruptedIOException;

/** Interface to a bidirectional connection */
public interface Connection {
    void open() throws IOException;
    void close();
    boolean isOpen();

    long getTimeLastRead();
    long getTimeLastWrite();

    void write(byte[] data, int offset, int len)
        throws IOException, InterruptedException;
    int read(byte[] data, int offset, int len, int timeout, boolean singleRead)
        throws IOException, InterruptedIOException, InterruptedException;
    void drain();
    void flush();
    String getName();
    void setName(String name);
}
