package uk.co.norrotec.modbus;

/**
 * The diagnostic counters of a serial line and its communication event
 * log, which keeps the latest 64 events, newest first.
 */
public class ModbusCounters
{
    private int commErrorCount;
    private int overrunCount;
    private int busMessageCount;
    private final int[] events = new int[64];


    public synchronized void incCommErrorCount ()
    {
        ++commErrorCount;
    }


    public synchronized void incOverrunCount ()
    {
        ++overrunCount;
    }


    public synchronized void incBusMessageCount ()
    {
        ++busMessageCount;
    }


    /**
     * Add an event byte to the log, pushing out the oldest when it is full.
     * 
     * @param event
     *            Event byte
     */
    public synchronized void addEvent (int event)
    {
        System.arraycopy (events, 0, events, 1, events.length - 1);
        events[0] = event;
    }
}
