package uk.co.norrotec.modbus;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

import uk.co.norrotec.util.Exceptions;
import uk.co.norrotec.util.Reporter;
import uk.co.norrotec.util.ValueException;
import uk.co.norrotec.util.Waiter;

/**
 * Class to manage a cache of Modbus variables, and provide access to a master.
 * Values are read from the target in groups of consecutive variables,
 * and are kept until their lifetime expires.
 * <p>
 * The addVariable method is used to specify values that need to be cached.
 * A call to the initialize method must then be made to set up data
 * structures.
 */
public class ModbusCache
{
    /**
     * Details of a single Modbus variable.
     */
    private static class ModbusVariable
    implements Comparable <ModbusVariable>
    {
        /**
         * Modbus type of the value to read or write
         */
        private final ModbusType type;
        /**
         * Address of the value to read or write
         */
        private final int address;
        /**
         * Size of the value to read or write
         */
        private final int size;
        /**
         * Lifetime of value (in milliseconds)
         */
        private final int lifetime;
        /**
         * True if value is to be polled
         */
        private final boolean poll;
        /**
         * True if written values are stored in the cache
         */
        private final boolean cacheWrite;
        /**
         * Group that this variable is in
         */
        private ModbusVarGroup group;
        /**
         * Value read from the Modbus slave.
         * Note that this is an unsigned representation of raw bits.
         */
        private long value;
        /**
         * Time that the current value was set
         */
        private long timeSet;
        /** 
         * Exception that occurred last time a read operation
         * for this variable was attempted.  Null if the last read succeeded. 
         */
        private ModbusException readException;
        /**
         * Value to write to the Modbus slave.
         * Note that this is an unsigned representation of raw bits.
         */
        private long writeValue;
        /**
         * Number of writes in progress that include this variable.
         * The write value is not changed while this is non-zero.
         */
        private int writeCount;
        /**
         * Time that last write was done
         */
        private long timeWritten;
        /** 
         * Exception that occurred last time a write operation
         * for this variable was attempted.  Null if the last write succeeded. 
         */
        private ModbusException writeException;
        
        
        /**
         * Constructor.
         * 
         * @param type
         *          Modbus type of the value
         * @param address
         *          Modbus address of the value
         * @param size
         *          Size of the value
         * @param lifetime
         *          Lifetime of value (milliseconds)
         * @param poll
         *          Whether value is to be polled
         * @param cacheWrite
         *          Whether written values are stored in the cache
         */
        ModbusVariable (ModbusType type,
                        int address,
                        int size,
                        int lifetime,
                        boolean poll,
                        boolean cacheWrite)
        {
            this.type = type;
            this.address = address;
            this.size = size;
            this.lifetime = lifetime;
            this.poll = poll;
            this.cacheWrite = cacheWrite;
            this.group = null;
            this.value = 0;
            this.writeValue = 0;
            this.timeSet= 0; 
            // A variable starts with exception 11 set. If it is requested before its first
            // successful read while its lifetime still looks unexpired, it reports that exception
            // rather than the initial zero.
            this.readException = new ModbusException (11);
            this.timeWritten = 0;
            this.writeException = null;
            this.writeCount = 0;
        }
        
        
        /**
         * Return the time to live for the current value.
         * A negative value mean it is dead, positive alive.
         * 
         * @param now
         *      Current time
         * @return
         *      Time to live, in milliseconds
         */
        private synchronized int lifetimeLeft
            (long now)
        {
            // timeSet and now come from System.nanoTime, so the difference is converted from
            // nanoseconds to milliseconds before the lifetime is added. For example, a lifetime of
            // 1000 ms with the value set 300 ms ago gives -300 + 1000 = 700. The division
            // truncates toward zero, so a value under 1 ms old still has its full lifetime.
            return (int) ((timeSet - now) / 1_000_000) + lifetime;
        }


        /**
         * Compare this object with another.
         * 
         * @param other
         *      The other object
         * @return -1 if this object is to be ordered before the other,
         *         +1 if after, and 0 if it is the same.
         * 
         */
        @Override
        public int compareTo (ModbusVariable other)
        {
            // Ordering, equality and hash code all use only the address, so they agree with each
            // other and with the keys of the variables map.
            if (this.address < other.address)
                return -1;
            if (this.address > other.address)
                return 1;
            return 0;
        }

        
        /* (non-Javadoc)
         * @see java.lang.Object#equals(Object)
         */
        @Override
        public boolean equals (Object obj)
        {
            if (obj instanceof ModbusVariable)
                return ((ModbusVariable) obj).address == this.address;
            return false;
        }

        
        /* (non-Javadoc)
         * @see java.lang.Object#hashCode()
         */
        @Override
        public int hashCode ()
        {
            return this.address;
        }
 

        /* (non-Javadoc)
         * @see java.lang.Object#toString()
         */
        @Override
        public String toString ()
        {
            return Integer.toString (address);
        }
    }


    /**
     * A group of consecutive Modbus variables.
     * All variables in a group have the same size, lifetime and
     * poll setting as the first variable.
     * Exceptions are reported to all variables.
     */
    private class ModbusVarGroup
    implements ModbusWaiter
    {
        /**
         * First variable in the group
         */
        private final ModbusVariable    firstVar;
        /**
         * Number of variables in the group
         */
        private final int               nvars;
        /**
         * Set of waiters
         */
        private final Set <Waiter>      waiters;
        /**
         * True if the group is currently being read
         */
        private boolean reading;

        
        /**
         * Constructor.
         * 
         * @param firstVar
         *          First Modbus variable in the group
         * @param nvars
         *          Number of Modbus variables in the group
         */
        ModbusVarGroup (ModbusVariable firstVar,
                        int            nvars)
        {
            this.firstVar = firstVar;
            this.nvars = nvars;
            this.waiters = new HashSet <> ();
            this.reading = false;
        }


        /**
         * Start a read of this data group, unless one is already in
         * progress. The waiter is informed when the read completes.
         * 
         * @param waiter
         *          Waiter to be informed on completion of the read
         * @throws ModbusException
         *          An exception occurred on an attempt to complete the transfer
         * @throws InterruptedException
         *          Transfer aborted by interrupt
         */
        private synchronized void read (Waiter waiter)
        throws ModbusException, InterruptedException
        {
            // The waiter is added even when a read is already running, so every caller is informed
            // by the one read in progress. Because waiters is a set, a waiter added twice is
            // informed only once.
            this.waiters.add (waiter);
            if (!reading)
            {
                // This group is passed as the ModbusWaiter, and its inform clears reading when the
                // transfer ends. A read interrupted before it ends informs no one, so it clears
                // reading here.
                reading = true;
                try
                {
                    master.read (firstVar.address, nvars, this);
                }
                catch (InterruptedException ex)
                {
                    reading = false;
                    throw ex;
                }
            }
        }


        /**
         * Read this data group
         * 
         * @throws ModbusException
         *          An exception occurred on an attempt to complete the transfer
         * @throws InterruptedException
         *          Transfer aborted by interrupt
         */
        private synchronized void read ()
        throws ModbusException, InterruptedException
        {
            master.read (firstVar.address, nvars);
        }


        /* (non-Javadoc)
         * @see uk.co.norrotec.modbus.ModbusWaiter#inform(uk.co.norrotec.modbus.ModbusException)
         */
        @Override
        public synchronized void inform (ModbusException ex)
        {
            ModbusVariable var;
            
            // This is cleared before waiters are informed, so that a waiter calling read again
            // starts a fresh transfer.
            reading = false;
            if (ex != null)
            {
                // On failure every variable in the group is stamped with the exception and the
                // current time. Requests within the next lifetime then get the cached exception
                // without another transfer. On success nothing is changed here.
                final long now = System.nanoTime ();
                
                var = firstVar;
                // Walking by nextVar relies on the group's variables being consecutive keys of the
                // variables map.
                for (int ix = 0; ix < nvars; ++ix)
                {
                    assert var != null;
                    assert var.group == this;
                    synchronized (var)
                    {
                        var.timeSet = now;
                        var.readException = ex;
                    }
                    var = nextVar (var);
                }
            }
            // A waiter may call read again from inform, which adds to waiters on this same thread,
            // since the monitor is reentrant. Copying and clearing first keeps those new entries
            // for the next read and avoids changing the set while iterating it.
            final Set <Waiter> waitList = new HashSet <> (waiters);
            waiters.clear ();
            for (Waiter waiter: waitList)
                waiter.inform ();
        }


        /**
         * Return the lifetime for this group
         * 
         * @return Group lifetime, in milliseconds
         */
        private int getLifetime ()
        {
            return firstVar.lifetime;
        }


        /**
         * Return the lifetime left in the current values.
         * 
         * @param now
         *          Current time
         * @return
         *          Lifetime left, in milliseconds
         */
        private int lifetimeLeft (long now)
        {
            ModbusVariable var = firstVar;
            // Starting at the full lifetime caps the result at that value. Taking the minimum
            // makes the group due as soon as any member expires.
            int min = firstVar.lifetime;
            
            for (int ix = 0; ix < nvars; ++ix)
            {
                assert var != null;
                assert var.group == this;
                int life = var.lifetimeLeft (now);
                if (life < min)
                    min = life;
                var = nextVar (var);
            }
            return min;
        }
    }


    /**
     * Modbus master instance that is used for reads and/or writes.
     */
    private final ModbusMaster master;

    /**
     * Model of the master's view of the target.
     * This is used to read from the target and write to the local cache.
     */
    private final MasterModel masterModel;

    /**
     * Model of the slave's view, that is values to be written.
     * This is used to write to the target and read from the local cache.
     */
    private final SlaveModel slaveModel;
    
    /**
     * List of the variables making up the cache
     */
    private final TreeMap <Integer, ModbusVariable> variables;
    
    /**
     * Table of addresses in the variables map
     */
    private int[] addresses;
    
    /**
     * Table of value sizes in the variables map.
     * This matches the addresses table.
     */
    private int[] sizes;

    /**
     * List of variable groups
     */
    private List <ModbusVarGroup> pollGroups;
    
    /**
     * Lock used for write control
     */
    private final Object writeLock;
    
    /**
     * Reporter for error messages
     */
    private final Reporter reporter;
    
    /**
     * This is the slave ID used toward the target. Requests forwarded to the client are
     * re-addressed with it.
     */
    private final int masterSlaveId;
    private final ModbusClient client;
    private final boolean singleWrite;


    /**
     * Constructor for the ModbusCache class.
     * 
     * @param map
     *            Address map defining layout of data to send and receive
     * @param flags
     *            Flags specifying Big Value handling
     * @param singleWrite
     *            Use single write for cached variables
     * @param client
     *            Modbus client providing the link
     * @param masterSlaveId
     *            Slave ID to access
     * @param reporter
     *            Reporting target, must not be null
     */
    public ModbusCache (
        AddressMap map,
        BigValueFlags flags,
        boolean singleWrite,
        ModbusClient client,
        int masterSlaveId,
        Reporter reporter)
    {
        // The check fails at construction instead of at the first report.
        if (reporter == null)
            throw new NullPointerException ("reporter must not be null");
        this.client = client;
        this.masterSlaveId = masterSlaveId;
        this.reporter = reporter;
        this.singleWrite = singleWrite;
        this.variables = new TreeMap <> ();
        this.masterModel = new MasterModel (flags, map);
        this.slaveModel = new SlaveModel (flags, map);
        this.master = new ModbusMaster (
            masterModel, client, masterSlaveId,
            253, true, true, false, singleWrite);
        this.writeLock = new Object ();
        // addresses stays null until initialize runs, and checkInitialized uses that as the marker
        // of an uninitialized cache.
        this.addresses = null;
    }
    
    
    /**
     * Set up the address and size tables and the variable groups.
     * Must be called after all variables have been added.
     */
    public void initialize ()
    throws ValueException
    {
        // The variables map iterates in ascending key order, so addresses is sorted and sizes
        // matches it index for index. This must happen before createGroups, which walks these
        // tables.
        addresses = new int[variables.size ()];
        sizes = new int[variables.size ()];
        int ix = 0;
        for (ModbusVariable var: variables.values ())
        {
            addresses[ix] = var.address;
            sizes[ix] = var.size;
            ++ix;
        }
        pollGroups = new ArrayList <> ();
        createGroups ();
        masterModel.checkModel ();
        slaveModel.checkModel ();
    }
    
    
    /**
     * Check that the object is initialized
     */
    private void checkInitialized ()
    {
        if (addresses == null)
            throw new IllegalStateException ("ModbusCache not initialized");
    }
    
    
    /**
     * Add a variable to the set to be read.
     * 
     * @param type
     *          Type of variable required
     * @param address
     *          Address of variable required
     * @param size
     *          Value size, in 16-bit words
     * @param lifetime
     *          Value life-time in milliseconds.
     * @param poll
     *          Whether to be polled
     * @param cacheWrite
     *          Whether written values are stored in the cache
     * @throws ValueException
     *          The requirement was inconsistent with existing values
     */
    public void addVariable (ModbusType type,
                             int address,
                             int size,
                             int lifetime,
                             boolean poll,
                             boolean cacheWrite)
    throws ValueException
    {
        // Adding the same address again with identical settings does nothing. Any difference in
        // type, size, lifetime, poll or cache-write setting is rejected.
        ModbusVariable var = variables.get (address);

        if (var != null)
        {
            if (var.type != type)
                throw new ValueException (
                    "Inconsistent types for Modbus register");
            if (var.size != size)
                throw new ValueException (
                    "Inconsistent sizes for Modbus register");
            if (var.lifetime != lifetime)
                throw new ValueException (
                    "Inconsistent lifetimes for Modbus register");
            if (var.poll != poll)
                throw new ValueException (
                    "Inconsistent poll settings for Modbus register");
            if (var.cacheWrite != cacheWrite)
                throw new ValueException (
                    "Inconsistent cache-write settings for Modbus register");
        }
        else
        {
            var = new ModbusVariable (
                    type, address, size, lifetime, poll, cacheWrite);
            variables.put (address, var);
        }
    }


    /**
     * Return the next variable in the tree map after the given one.
     * 
     * @param var
     *          Variable before the one required
     * @return
     *          Following one
     */
    private ModbusVariable nextVar (ModbusVariable var)
    {
        Integer key;
        
        // The next key is used rather than address plus size, so gaps between variables are
        // skipped. The result is null after the last variable.
        key = variables.higherKey (var.address);
        return (key != null) ? variables.get (key) : null;
    }
    
    
    /**
     * Create groups of contiguous addresses from the set of variables.
     */
    private void createGroups ()
    {
        int addr;
        ModbusVarGroup group;
        
        int ix = 0;
        while (ix < addresses.length)
        {
            addr = addresses[ix];
            // maxGroupSize must be at least 1, or ix never advances and this loop never ends. It
            // must also be at most the number of remaining addresses, or addresses[ix + ix2] runs
            // off the end.
            final int maxGroupSize = masterModel.getGroup
                (addr, 250, false);
            
            ModbusVariable first = variables.get (addr);
            int groupSize = maxGroupSize;
            int size = first.size;
            int lifetime = first.lifetime;
            boolean poll = first.poll;
            // A group ends at the first variable whose size, lifetime or poll setting differs from
            // the first; type and cache-write may differ. For example, maxGroupSize 5 with a
            // different lifetime on the third variable gives groupSize 2.
            for (int ix2 = 1; ix2 < maxGroupSize; ++ix2)
            {
                ModbusVariable latest = variables.get (addresses[ix + ix2]);
                if (latest.size != size || latest.lifetime != lifetime ||
                    latest.poll != poll)
                {
                    groupSize = ix2;
                    break;
                }
            }
            group = new ModbusVarGroup (first, groupSize);
            for (int ix2 = 0; ix2 < groupSize; ++ix2)
            {
                ModbusVariable var = variables.get (addresses[ix + ix2]);
                var.group = group;
            }
            ix += groupSize;
            // Groups that are not polled are read only on demand, from requestValues.
            if (poll)
                pollGroups.add (group);
        }
    }
    
    
    /**
     * Start reads of polled groups whose value lifetime is about to expire.
     * The amount of time that the response must fit into is based on the 
     * response time statistics of the ModbusMaster object.
     * 
     * @return time until the next group needs reading (milliseconds)
     * @throws InterruptedException
     *             The polling thread has been interrupted
     */
    public int poll ()
    throws InterruptedException
    {
        checkInitialized ();
        // The margin is the mean response time plus two deviations, converted from nanoseconds to
        // milliseconds. A mean of 20 ms and a deviation of 5 ms give 30 ms.
        final int timeout = (int) 
            ((master.getResponseTime () +
             2 * master.getResponseTimeDeviation ()) / 1_000_000);
        final long now = System.nanoTime ();
        // This caps the returned wait at 100 seconds, which is also what is returned when there
        // are no poll groups.
        int nextExpiry = 100_000;

        for (ModbusVarGroup group: pollGroups)
        {
            int timeLeft = group.lifetimeLeft (now);
            // Subtracting the margin starts the read early enough for the reply to arrive before
            // the values expire.
            timeLeft -= timeout;
            assert reporter.debug ("cache.poll: time left %d, lifetime %d",
                                   timeLeft, group.getLifetime ());
            if (timeLeft <= 0)
            {
                try
                {
                    // The empty waiter means poll does not wait for the read. It only starts the
                    // read, or joins one already running.
                    group.read (new Waiter ()
                        {
                            @Override
                            public void inform ()
                            {
                            }
                        });
                }
                catch (ModbusException ex)
                {
                    // A failure to start one group's read is reported, and polling continues with
                    // the other groups.
                    reporter.error (ex.getHelpId (), Exceptions.getMessage (ex));
                }
                // Once a read is started, the group is treated as fresh. The result is negative
                // only if the lifetime is shorter than the margin.
                timeLeft = group.getLifetime () - timeout;
            }
            if (timeLeft < nextExpiry)
                nextExpiry = timeLeft;
        }
        return nextExpiry;
    }


    /**
     * Get a ModbusVariable object for a given address
     * 
     * @param address
     *            Address required
     * @return ModbusVariable object
     * @throws ModbusException
     *             No such variable
     */
    private ModbusVariable getVariable (int address)
    throws ModbusException
    {
        ModbusVariable var = variables.get (address);
        // Exception code 2 is the Modbus illegal data address exception.
        if (var == null)
            throw new ModbusException (2);
        return var;
    }


    /**
     * Model class for target stations
     */
    private abstract class Model
    extends ModbusModel
    {
        /**
         * Constructor.
         * 
         * @param flags
         *            The Flags specifying Big Value handling
         * @param map
         *            The address map
         */
        Model (BigValueFlags flags, AddressMap map)
        {
            super (flags, map);
        }


        /* (non-Javadoc)
         * @see uk.co.norrotec.modbus.ModbusModel#getValueSize(int)
         */
        @Override
        public int getValueSize (int address)
        throws ModbusException
        {
            return getVariable (address).size;
        }


        /* (non-Javadoc)
         * @see uk.co.norrotec.modbus.ModbusModel#isSigned(int)
         */
        @Override
        public boolean isSigned (int address)
        throws ModbusException
        {
            // Cached values are raw unsigned bits in every model.
            return false;
        }


        /* (non-Javadoc)
         * @see uk.co.norrotec.modbus.ModbusModel#getRadix(int)
         */
        @Override
        public int getRadix (int address)
        throws ModbusException
        {
            return 10;
        }


        /* (non-Javadoc)
         * @see uk.co.norrotec.modbus.ModbusModel#getAddresses()
         */
        @Override
        public int[] getAddresses ()
        {
            // This returns the cache's own table, not a copy, so a caller that changes it changes
            // the cache.
            return addresses;
        }


        /* (non-Javadoc)
         * @see uk.co.norrotec.modbus.ModbusModel#getValueSizes()
         */
        @Override
        public int[] getValueSizes ()
        {
            return sizes;
        }
    }
    
    
    /**
     * Model class to access station as master
     */
    private class MasterModel
    extends Model
    {
        /**
         * Constructor.
         * 
         * @param flags
         *            The Flags specifying Big Value handling
         * @param map
         *            The address map
         */
        MasterModel (BigValueFlags flags, AddressMap map)
        {
            super (flags, map);
        }


        /**
         * Methods to load the stored value from the target station.
         * The value is unsigned.
         * 
         * @param address
         *            Address of variable to set
         * @param value
         *            Value to load (unsigned)
         * @throws ModbusException
         *            No such variable at the given address
         */
        @Override
        public void setValue (int address, long value)
        throws ModbusException
        {
            // This is called for values read from the target. The variable's monitor guards value,
            // timeSet and readException, and a successful read clears any earlier read exception.
            ModbusVariable var = getVariable (address);
            
            synchronized (var)
            {
                var.value = value;
                var.timeSet = System.nanoTime ();
                var.readException = null;
            }
        }


        /**
         * Method used when writing to the target station.
         * Returns the unsigned raw bit value to be written.
         * 
         * @param address
         *            Address of variable to read
         * @return Value, unsigned
         * @throws ModbusException
         *            No such variable at the given address
         */
        @Override
        public long getLongValue (int address)
        throws ModbusException
        {
            ModbusVariable var = getVariable (address);
            
            // writeValue, writeCount, timeWritten and writeException are guarded by writeLock
            // throughout this class.
            synchronized (writeLock)
            {
                return var.writeValue;
            }
        }
    }


    /**
     * Dummy model to access from a slave
     */
    private class SlaveModel
    extends Model
    {
        /**
         * Constructor.
         * 
         * @param flags
         *            The Flags specifying Big Value handling
         * @param map
         *            The address map
         */
        SlaveModel (BigValueFlags flags, AddressMap map)
        {
            super (flags, map);
        }


        /**
         * Sets the value required for a write.
         * 
         * @param address
         *            Address of variable to set
         * @param value
         *            Value to set (unsigned)
         * @throws ModbusException
         *            No such variable at the given address
         */
        @Override
        public void setValue (int address, long value)
        throws ModbusException
        {
            ModbusVariable var = getVariable (address);

            synchronized (writeLock)
            {
                // While a write that includes this variable is in progress, the value being sent
                // must not change, so a value arriving then is discarded.
                if (var.writeCount == 0)
                    var.writeValue = value;
            }
        }


        /**
         * Returns the value held in the cache.
         * 
         * @param address
         *            Address of variable to read
         * @return Value
         * @throws ModbusException
         *            No such variable at the given address
         */
        @Override
        public long getLongValue (int address)
        throws ModbusException
        {
            ModbusVariable var = getVariable (address);
            
            // This returns whatever is cached, without checking its lifetime.
            synchronized (var)
            {
                return var.value;
            }
        }
    }


    /**
     * Forwarding class for cache slave service
     */
    private class Forwarder 
    implements ModbusForwarder
    {
        /* (non-Javadoc)
         * @see uk.co.norrotec.modbus.ModbusForwarder
         *          #requires(int, int, long, uk.co.norrotec.modbus.ModbusWaiter)
         */
        @Override
        public void requires (final int address,
                              final int nvalues,
                              final long requestTime,
                              final ModbusWaiter waiter)
        throws InterruptedException
        {
            // This Waiter retries itself by passing itself to requestValues, so each completed
            // group read calls inform again. The outer waiter is informed only once all values are
            // fresh or an exception arises. Failed reads are stamped with the current time, so a
            // retry after a failure finds a live exception and reports it.
            Waiter queueItem = new Waiter ()
            {
                @Override
                public void inform ()
                {
                    try
                    {
                        long[] values = 
                            requestValues (address, nvalues, requestTime, this);
                        if (values != null)
                        {
                            assert reporter.debug
                                ("requires %d %d: OK", address, nvalues);
                            waiter.inform (null);
                        }
                        else
                        {
                            assert reporter.debug
                                ("requires %d %d: waiting", address, nvalues);
                        }
                    }
                    catch (ModbusException ex)
                    {
                        assert reporter.debug ("requires %d %d: exception: %s",
                            address, nvalues, ex.getMessage ());
                        waiter.inform (ex);
                    }
                    catch (InterruptedException ex)
                    {
                        // inform cannot throw InterruptedException, so the interrupt flag is
                        // restored instead.
                        Thread.currentThread ().interrupt ();
                    }
                }
            };
            // The first attempt runs directly on the calling thread.
            queueItem.inform ();
        }


        /* (non-Javadoc)
         * @see uk.co.norrotec.modbus.ModbusForwarder
         *          #updated(int, int, uk.co.norrotec.modbus.ModbusWaiter)
         */
        @Override
        public void updated (final int address,
                             final int nvalues,
                             final ModbusWaiter waiter)
        throws InterruptedException
        {
            // The time is taken once, before the first attempt. Retries compare against this same
            // time, so only writes finishing after the request satisfy it.
            final long now = System.nanoTime ();
            Waiter queueItem = new Waiter ()
            {
                @Override
                public void inform ()
                {
                    try
                    {
                        ModbusVariable var = getVariable (address);
                        // writeValues returns true once every variable has a write completed after
                        // now. Otherwise this waiter is informed again when a started write ends.
                        if (writeValues (var, nvalues, now, this))
                            waiter.inform (null);
                    }
                    catch (ModbusException ex)
                    {
                        waiter.inform (ex);
                    }
                    catch (InterruptedException ex)
                    {
                        Thread.currentThread ().interrupt ();
                    }
                }
            };
            queueItem.inform ();
        }
    }


    /**
     * Slave handler class for cache slave service
     */
    private class Slave
    implements ModbusTransactionHandler
    {
        /**
         * Slave ID for this slave
         */
        private final int slaveId;
        
        /**
         * Modbus slave connector
         */
        private final ModbusSlave slave;


        /**
         * Constructor.
         * <p>
         * This is an inner class in order to have access to the local cache.
         * 
         * @param slaveId
         *            Slave ID for this slave
         */
        private Slave (int slaveId)
        {
            this.slaveId = slaveId;
            // Through slaveModel, the slave serves client reads from cached values and stores
            // client writes as write values.
            this.slave = new ModbusSlave (slaveModel, slaveId);
            slave.setForwarder (new Forwarder ());
        }


        /**
         * Handle a Modbus transaction.
         * Validates the slave ID, then handles as follows:
         * <ul>
         * <li>Function codes 1 to 6, 15 and 16: Handled by the cache slave.</li>
         * <li>Any other function code: Forwarded to the client.</li>
         * </ul>
         * 
         * @param trans
         *            Transaction to be handled
         * @throws InterruptedException
         *             if interrupted while waiting for the transaction
         */
        @Override
        public void handleTransaction (final ModbusTransaction trans)
        throws InterruptedException
        {
            ModbusMessage request = trans.getRequest ();
            int id = request.getSlaveId ();
            // ID 0 is broadcast and is accepted; any other ID must match this slave. A mismatch
            // gets exception 10 with help ID S001.
            if (id != 0 && id != slaveId)
            {
                trans.setActive ();
                trans.setException (new ModbusException (
                    10,
                    "S001",
                    "Wrong slave ID: " + id + " instead of " + slaveId));
                return;
            }

            switch (request.getFunctionCode ())
            {
                // The standard coil and register read and write functions are served by the cache.
                // Everything else goes to the target.
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 15:
                case 16:
                    slave.handleTransaction (trans);
                    break;

                default:
                    // Send the request to the client
                    trans.setActive ();
                    // The forwarded request is re-addressed to masterSlaveId, and the response is
                    // re-addressed back to this slave's ID.
                    ModbusTransaction clientTrans = new ModbusTransaction (
                        new ModbusMessage (masterSlaveId, request),
                        reporter, new ModbusResponseHandler ()
                        {
                            @Override
                            public void handleResponse (ModbusTransaction tr)
                            {
                                ModbusException ex = tr.getException ();
                                if (ex != null)
                                    trans.setException (ex);
                                else
                                {
                                    ModbusMessage rsp = tr.getResponse ();
                                    trans.setResponse (new ModbusMessage
                                            (slaveId, rsp));
                                }
                            }
                        }
                        )
                        ;
                    client.handleTransaction (clientTrans);
            }
            // Without a response handler, this blocks until the transaction is finished before
            // returning. With one, it returns at once.
            if (!trans.hasResponseHandler () )
                trans.waitUntilFinished ();
        }
    }
    
    
    /**
     * Factory method to create a Modbus slave listener.
     * 
     * @param slaveId
     *            Modbus slave ID
     * @return Slave
     */
    public ModbusTransactionHandler createModbusSlave (int slaveId)
    {
        checkInitialized ();
        return new Slave (slaveId);
    }
    
    
    /**
     * Request a set of values from the cache.  Any values that are not 
     * currently up to date are automatically read and returned later.
     * 
     * @param address
     *            Address of a variable to be returned
     * @param nvalues
     *            Number values to be returned
     * @param requestTime
     *            System time for request
     * @param waiter
     *            Object to be informed when data is ready
     * @return Array of values required, in ascending address order,
     *         or null if not available yet
     * @throws ModbusException
     *             Value is not available
     */
    public long[] requestValues
        (int address, int nvalues, long requestTime, Waiter waiter)
    throws ModbusException, InterruptedException
    {
        checkInitialized ();
        ModbusVariable var;
        boolean ready = true;
        // An nvalues of zero returns an empty array at once.
        long[] values = new long[nvalues];
        Integer nextAddress;
        
        // Values come from consecutive variables in key order, not from address arithmetic, so
        // gaps are skipped.
        for (int ix = 0; ix < nvalues; ++ix)
        {
            var = getVariable (address);
            assert var != null;
            assert var.group != null;
            // Zero time left still counts as alive.
            if (var.lifetimeLeft (requestTime) >= 0)
            {
                synchronized (var)
                {
                    if (var.readException != null)
                    {
                        // A live read exception is thrown even if the other requested values are
                        // fresh.
                        throw var.readException;
                    }
                    else
                        values [ix] = var.value;
                }
            }
            else
            {
                // The loop carries on after a stale value, so reads of every stale group start in
                // one pass. Any stale value makes the result null.
                ready = false;
                var.group.read (waiter);
            }
            nextAddress = variables.higherKey (address);
            // A missing successor is an error only when more values are still needed, since the
            // last value needs none. The address in the message is that of the last variable
            // found.
            if (nextAddress != null)
                address = nextAddress.intValue ();
            else if (ix != nvalues - 1)
                throw new ModbusException
                    (2, null,
                     "No variable at address " + address + " offset " + (ix + 1));
        }
        return ready ? values : null;
    }


    /**
     * Object used to wait for a write operation.
     */
    private class WriteWaiter
    implements ModbusWaiter
    {
        /**
         * Variable that is being written
         */
        private final ModbusVariable var;
        /**
         * Number of values in the write
         */
        private final int nvalues;
        /**
         * Waiter for write completion
         */
        private final Waiter waiter; 
        
        
        /**
         * Constructor.
         * 
         * @param var
         *      Variable being written
         * @param nvalues
         *      Number of values in the write
         * @param waiter
         *      Waiter to be informed when the write completes
         */
        WriteWaiter (ModbusVariable var, int nvalues, Waiter waiter)
        {
            this.var = var;
            this.nvalues = nvalues;
            this.waiter = waiter;
        }


        /* (non-Javadoc)
         * @see uk.co.norrotec.modbus.ModbusWaiter#inform(uk.co.norrotec.modbus.ModbusException)
         */
        @Override
        public void inform (ModbusException ex)
        {
            assert reporter.debug ("WriteWaiter.inform %s", 
                (ex == null) ? "OK" : ex.getMessage ());
            final long now = System.nanoTime ();
            // Counts and results are updated for exactly the variables whose counts were raised
            // when this write started. timeWritten is the completion time, which writeValues
            // compares with request times.
            synchronized (writeLock)
            {
                ModbusVariable v = var;
                for (int ix = 0; ix < nvalues; ++ix)
                {
                    assert v.writeCount > 0;
                    --v.writeCount;
                    v.timeWritten = now;
                    v.writeException = ex;
                    // With cacheWrite, a successful write also refreshes the read cache as if the
                    // value had just been read. The variable's monitor is taken inside writeLock,
                    // the same lock order used elsewhere.
                    if (v.cacheWrite && ex == null)
                    {
                        synchronized (v)
                        {
                            v.value = v.writeValue;
                            v.timeSet = now;
                            v.readException = null;
                        }
                    }
                    v = nextVar (v);
                }
            }
            // The waiter is informed after writeLock is released.
            waiter.inform ();
        }
    }
    
    
    /**
     * Internal method to transmit data to the target station
     * 
     * @param var
     *      First variable 
     * @param nvalues
     *      Number of values to write
     * @param requestTime
     *      Time request data was obtained
     * @param waiter
     *      Waiter for write completion
     * @return
     *      True if all variables were written with the right value
     * @throws ModbusException
     *      An exception has been detected with this or a previous write
     *      for one of the variables.
     * @throws InterruptedException
     *      Operation was interrupted while waiting
     */
    private boolean writeValues (ModbusVariable var,
                                 int nvalues,
                                 long requestTime,
                                 Waiter waiter)
    throws ModbusException, InterruptedException
    {
        boolean doWrite = false;
        boolean done = true;
        
        synchronized (writeLock)
        {
            ModbusVariable v = var;
            for (int ix = 0; ix < nvalues; ++ix)
            {
                // The signed difference compares System.nanoTime values correctly across
                // wrap-around. A write finished after the request time settles that variable,
                // unless it failed, in which case its exception is thrown.
                if (v.timeWritten - requestTime > 0)
                {
                    if (v.writeException != null)
                        throw v.writeException;
                }
                else
                {
                    done = false;
                    // Variables already being written are not written again. The caller is
                    // informed when that write ends and then checks again.
                    if (v.writeCount == 0)
                    {
                        if (singleWrite)
                        {
                            // In single-write mode each variable gets its own one-value write and
                            // WriteWaiter, and is counted at once. An interrupted write informs
                            // no WriteWaiter, so its count is lowered here.
                            ++v.writeCount;
                            try
                            {
                                master.write (v.address, 1,
                                              new WriteWaiter (v, 1, waiter));
                            }
                            catch (InterruptedException ex)
                            {
                                --v.writeCount;
                                throw ex;
                            }
                        }
                        else
                            doWrite = true;
                    }
                }
                v = nextVar (v);
            }
        }
        // A block write covers all nvalues variables, including any already written or in
        // progress. Every count is raised, so the WriteWaiter's decrements balance; an
        // interrupted write informs no WriteWaiter, so the counts are lowered here.
        if (doWrite)
        {
            synchronized (writeLock)
            {
                ModbusVariable v = var;
                for (int ix = 0; ix < nvalues; ++ix)
                {
                    ++v.writeCount;
                    v = nextVar (v);
                }
            }
            try
            {
                master.write (var.address, nvalues,
                              new WriteWaiter (var, nvalues, waiter));
            }
            catch (InterruptedException ex)
            {
                synchronized (writeLock)
                {
                    ModbusVariable v = var;
                    for (int ix = 0; ix < nvalues; ++ix)
                    {
                        --v.writeCount;
                        v = nextVar (v);
                    }
                }
                throw ex;
            }
        }
        // The result is true only when every variable has a completed, successful write after
        // requestTime. False means the waiter will be informed later.
        return done;
    }
    
    
    /**
     * Request a write to the target.
     * The values are stored as write values for any variables that are
     * not currently being written, and a write action is started if needed.
     * If all the values have already been written since the request time,
     * then true is returned.  Otherwise false is returned, with the
     * provided waiter to be informed on completion.
     * 
     * @param address
     *            Address of a variable to update
     * @param values
     *            Values to write
     * @param requestTime
     *            System time that the request values were made available
     * @param waiter
     *            Object to be informed when data is ready
     * @return true if the request completed
     * @throws ModbusException
     *            Exception occurred in a previous write of the given variable
     * @throws InterruptedException
     *            The thread was interrupted
     */
    public boolean requestWrite (
        int address, long[] values, long requestTime, Waiter waiter)
    throws ModbusException, InterruptedException
    {
        checkInitialized ();
        ModbusVariable var, v;
        
        var = variables.get (address);
        if (var == null)
            Modbus.addressError (null,
                "No variable at address " + address);
        int nvalues = values.length;
        
        synchronized (writeLock)
        {
            v = var;
            for (int ix = 0; ix < nvalues; ++ix)
            {
                if (v == null)
                    Modbus.addressError ("R101",
                            "No variable at address " + address + " offset " + ix);
                // Values for variables with a write in progress are dropped, not queued.
                if (v.writeCount == 0)
                    v.writeValue = values[ix];
                v = nextVar (v);
            }
        }
        // An empty values array stores nothing, and writeValues then returns true at once.
        return writeValues (var, nvalues, requestTime, waiter);
    }
}
