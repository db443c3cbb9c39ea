package uk.co.norrotec.modbus;

import java.util.Arrays;
import java.util.Comparator;

import uk.co.norrotec.util.ValueException;

/**
 * Representation of details of storage conventions for multi-word
 * (larger than 16 bit) values in Modbus registers.
 * 
 */
public class BigValueFlags implements Cloneable
{
    /**
     * True if 32-bit (and longer) values are little-endian.
     */
    private final boolean littleEndian;
    /**
     * True if 32-bit (and longer) values use standard 16-bit registers,
     * False for 32-bit registers.
     */
    private final boolean wordRegisters;
    /**
     * True if 'count' variables and parameters are in
     * 16-bit words, False if in registers.
     */
    private final boolean wordCount;


    /**
     * Constructor.
     * 
     * @param littleEndian 
     *            True if 32-bit (and longer) values are little-endian.
     * @param wordRegisters
     *            True if 32-bit (and longer) values use standard 16-bit
     *            registers, False for 32-bit registers.
     * @param wordCount
     *            True if 'count' parameters specify a number of 16-bit Words.
     */
    public BigValueFlags (boolean littleEndian,
                          boolean wordRegisters,
                          boolean wordCount)
    {
        // All three fields are final and set only here, so an instance never changes after
        // construction. Equals and hashCode depend only on these flags.
        this.littleEndian = littleEndian;
        this.wordRegisters = wordRegisters;
        this.wordCount = wordCount;
    }

    
    /**
     * Constructor. All flags false.
     */
    public BigValueFlags ()
    {
        this (false, false, false);
    }


    public boolean getLittleEndian ()
    {
        return littleEndian;
    }

    
    public boolean getWordRegisters ()
    {
        return wordRegisters;
    }

    
    public boolean getWordCount ()
    {
        return wordCount;
    }

    
    /**
     * Return the step to get from one Modbus register to the next,
     * for a value of the given size.
     * 
     * @param valueSize
     *          Size of value (in bytes) to be stored
     * @return  Increment in address from one location to the next
     */
    public int addressIncrement (int valueSize)
    {
        int incr;

        // Sizes of one or two bytes step by one address, and so does every size when wordRegisters
        // is false. Otherwise the step is half the byte count rounded up, so a 3-byte or 4-byte
        // value steps 2. Zero or negative sizes also step 1, so the result is always at least 1.
        if (valueSize <= 2 || !wordRegisters)
            incr = 1;
        else
            incr = (valueSize + 1) / 2;
        return incr;
    }
    
    
    /**
     * Return the address of the register following the start for a value.
     * 
     * @param startAddress
     *            Address of start value
     * @param valueSize
     *            Size of value (bytes)
     * @return Address of following value
     */
    public int nextAddress (int startAddress, int valueSize)
    {
        // For example, start 100 with size 4 gives 102 when wordRegisters is true and 101 when it
        // is false.
        return startAddress + addressIncrement (valueSize);
    }

    
    /**
     * Check that the registers in an array are consistent.
     * 
     * @param registers 
     *            Registers to check
     */
    public void checkRegisters (ModbusRegister[] registers)
        throws ValueException
    {
        ModbusRegister previous, latest;
        String prefix;
        int fileNum;
        int prevAddr, prevSize;
        int latestAddr;

        // Only neighbours are compared, so the array must already be in ascending address order.
        // An empty or one-element array passes. Because the step is at least 1, two registers at
        // the same address always count as overlapping.
        for (int ix = 0; ix < registers.length - 1; ++ix)
        {
            previous = registers[ix];
            prevAddr = previous.getAddress ();
            prevSize = previous.getValueSize ();
            latest = registers[ix + 1];
            latestAddr = latest.getAddress ();

            if (nextAddress (prevAddr, prevSize) > latestAddr)
            {
                fileNum = previous.getFileNum ();
                // File number 0 gets no prefix. This message uses the earlier register's file
                // number.
                prefix = (fileNum == 0) ? "" : ("File " + fileNum + ": ");
                throw new ValueException (prefix + "Registers " +
                            prevAddr + " and " + latestAddr + " overlap");
            }
        }
    }


    /**
     * Check whether a register in an array of consistent registers
     * would overlap the following register if it had the given size.
     * 
     * @param registers
     *      Register array to check
     * @param register
     *      One of the registers in the registers array
     * @param newSize
     *      Size of the given register to check
     * @throws ValueException
     *      The register overlaps another
     * @throws IllegalArgumentException
     *      The register is not in the register array
     */
    public void checkRegisterSize (
        ModbusRegister[] registers,
        ModbusRegister   register,
        int              newSize)
    throws ValueException
    {
        int index;          // Index of the register
        ModbusRegister next;
        int addr, nextAddress;
        String prefix;
        int fileNum;

        // Arrays.binarySearch needs the array sorted by address, and its
        // result on an unsorted array is undefined. A negative result means the register was not
        // found.
        index = Arrays.binarySearch (registers, register,
                                     Comparator.comparingInt (ModbusRegister::getAddress));
        if (index < 0)
            throw new IllegalArgumentException
                ("Register not in registers array");
        // The last register has nothing after it to run into.
        if (index + 1 >= registers.length)
            return;
        next = registers[index + 1];
        addr = register.getAddress ();
        nextAddress = next.getAddress ();
        // Only the following register is checked. The register keeps its start address, so a new
        // size can only push its end into the next one.
        if (nextAddress (addr, newSize) > nextAddress)
        {
            // Unlike checkRegisters, the prefix here comes from the following register's file
            // number.
            fileNum = next.getFileNum ();
            prefix = (fileNum == 0) ? "" : ("File " + fileNum + ": ");
            throw new ValueException (prefix + "Registers " +
                    register.getAddress () + " and " + nextAddress +
                    " overlap");
        }
    }


    /**
     * Check that new registers don't overlap or duplicate existing ones.
     * 
     * @param registers
     *      Existing registers
     * @param firstAddr
     *      Start address of new registers
     * @param valueSize
     *      Size of each of the new register values
     * @param nregs
     *      Number of new registers
     * @param maxAddr
     *      Maximum address allowed
     * @throws ValueException
     *      The new registers overlap some existing registers
     */
    public void checkNewRegisters (ModbusRegister[] registers,
                                   int              firstAddr,
                                   int              valueSize,
                                   int              nregs,
                                   int              maxAddr)
    throws ValueException
    {
        int lastAddr;
        int regAddr, regSize;
        String prefix;
        int addressIncr;
        int regFile;
        
        addressIncr = addressIncrement (valueSize);
        // lastAddr is the final address covered by the new block. For example, firstAddr 100,
        // nregs 3 and step 2 give 100 + 6 - 1 = 105.
        lastAddr = firstAddr + nregs * addressIncr - 1;
        // A lastAddr below firstAddr catches nregs of zero or less, and a product that wraps past
        // Integer.MAX_VALUE.
        if (lastAddr > maxAddr || lastAddr < firstAddr)
            throw new ValueException ("Address must be in range 0 to " +
                    maxAddr);
        // Registers may be in any order here. The first conflict found in array order is the one
        // reported.
        for (ModbusRegister reg: registers)
        {
            regAddr = reg.getAddress ();
            if (regAddr >= firstAddr && regAddr <= lastAddr)
            {
                regFile = reg.getFileNum ();
                prefix = (regFile == 0) ? "" : ("File " + regFile + ": ");
                // An offset that is a multiple of the step lands on a new register's start
                // address. Otherwise the existing register starts inside a new one, whose start is
                // found by rounding down. With firstAddr 100 and step 2, an existing register at
                // 103 is reported as overlapping 102.
                if ((regAddr - firstAddr) % addressIncr == 0)
                    throw new ValueException (prefix + "Address " +
                                regAddr + " is already used");
                throw new ValueException (prefix + "Registers " +
                        (regAddr - (regAddr - firstAddr) % addressIncr) +
                        " and " + regAddr + " overlap");
            }
            else if (regAddr < firstAddr)
            {
                regSize = reg.getValueSize ();
                if (nextAddress (regAddr, regSize) > firstAddr)
                {
                    regFile = reg.getFileNum ();
                    prefix = (regFile == 0) ? "" : ("File " + regFile + ": ");
                    // Only this message carries a help ID.
                    throw new ValueException ("M012", prefix + "Registers " +
                                regAddr + " and " + firstAddr + " overlap");
                }
            }
        }
    }

    
    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj)
    {
        BigValueFlags other;
        
        // This is also false for null, since instanceof is false for null.
        if (!(obj instanceof BigValueFlags))
            return false;
        other = (BigValueFlags) obj;
        return   littleEndian == other.littleEndian &&
                 wordRegisters == other.wordRegisters &&
                 wordCount == other.wordCount;
    }


    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode ()
    {
        // Each flag has its own bit, so the eight flag combinations hash to the distinct values 0
        // to 7, matching equals.
        return (littleEndian ? 4 : 0) +
               (wordRegisters ? 2 : 0) +
               (wordCount ? 1 : 0);
    }


    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString ()
    {
        return "[BigValueFlags " + littleEndian + " " +
                wordRegisters + " " + wordCount + "]";
    }
}
