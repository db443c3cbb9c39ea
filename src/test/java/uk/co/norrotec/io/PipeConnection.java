package uk.co.norrotec.io;

import java.io.IOException;
import java.util.ArrayDeque;

/**
 * One of two joined in-memory ends of a connection, for tests: what one end
 * writes, the other reads. A read waits up to its timeout for the first
 * byte, then returns what has arrived; with nothing it throws an
 * InterruptedIOException, as SerialConnection does. Once an end is closed,
 * its reads and writes throw an IOException.
 */
public class PipeConnection
implements Connection
{
    private final ArrayDeque<Byte> input = new ArrayDeque<> ();
    private PipeConnection peer;
    private volatile boolean open = true;
    private String name;
    private long timeLastRead;
    private long timeLastWrite;


    private PipeConnection (String name)
    {
        this.name = name;
    }


    /**
     * @return Two ends joined to each other
     */
    public static PipeConnection[] pair ()
    {
        PipeConnection a = new PipeConnection ("pipe-a");
        PipeConnection b = new PipeConnection ("pipe-b");
        a.peer = b;
        b.peer = a;
        return new PipeConnection[] {a, b};
    }


    @Override
    public void write (byte[] data, int offset, int len)
        throws IOException
    {
        if (!open)
            throw new IOException (name + " closed");
        synchronized (peer.input)
        {
            for (int ix = 0; ix < len; ++ix)
                peer.input.add (data[offset + ix]);
            peer.input.notifyAll ();
        }
        timeLastWrite = System.nanoTime ();
    }


    @Override
    public int read (byte[] data, int offset, int len, int timeout, boolean singleRead)
        throws IOException, InterruptedException
    {
        long end = System.nanoTime () + timeout * 1_000_000L;
        int n = 0;

        if (len == 0)
            return 0;
        synchronized (input)
        {
            while (input.isEmpty ())
            {
                long left = (end - System.nanoTime ()) / 1_000_000;
                if (!open)
                    throw new IOException (name + " closed");
                if (left <= 0)
                    throw new HInterruptedIOException ("I120", "Timed out");
                input.wait (left);
            }
            while (n < len && !input.isEmpty ())
                data[offset + n++] = input.poll ();
        }
        timeLastRead = System.nanoTime ();
        return n;
    }


    @Override
    public void open ()
    {
        open = true;
    }


    @Override
    public void close ()
    {
        open = false;
        synchronized (input)
        {
            input.notifyAll ();
        }
    }


    @Override
    public boolean isOpen ()
    {
        return open;
    }


    @Override
    public long getTimeLastRead ()
    {
        return timeLastRead;
    }


    @Override
    public long getTimeLastWrite ()
    {
        return timeLastWrite;
    }


    @Override
    public void drain ()
    {
    }


    @Override
    public void flush ()
    {
    }


    @Override
    public String getName ()
    {
        return name;
    }


    @Override
    public void setName (String name)
    {
        this.name = name;
    }
}
