package uk.co.norrotec.modbus;

/**
 * Where the four Modbus tables lie in a model's addresses. Each table holds
 * the model addresses from its base on, one for each of its Modbus
 * addresses. By default each table has 65536 addresses, and the bases are
 * those of six-digit Modbus references counted from 0: coils at 0,
 * discrete inputs at 100000, input registers at 300000 and holding
 * registers at 400000.
 */
public class AddressMap
{
    /**
     * One table: model addresses base to base + size - 1 hold its Modbus
     * addresses 0 to size - 1.
     */
    public static class Table
    {
        private final ModbusType type;
        private final int base;
        private int size;


        Table (ModbusType type, int base, int size)
        {
            this.type = type;
            this.base = base;
            this.size = size;
        }


        public ModbusType getType ()
        {
            return type;
        }


        public int getBase ()
        {
            return base;
        }


        public int getSize ()
        {
            return size;
        }


        public void setSize (int size)
        {
            this.size = size;
        }


        /**
         * @return True for the tables of single bits (coils and discrete inputs)
         */
        boolean holdsBits ()
        {
            return type == ModbusType.COIL || type == ModbusType.DISCRETE_INPUT;
        }
    }


    /**
     * The tables, indexed by the ordinal of their type.
     */
    private final Table[] tables = {
        new Table (ModbusType.COIL, 0, 65536),
        new Table (ModbusType.DISCRETE_INPUT, 100000, 65536),
        new Table (ModbusType.HOLDING_REGISTER, 400000, 65536),
        new Table (ModbusType.INPUT_REGISTER, 300000, 65536),
    };


    public Table getCoilMap ()
    {
        return getTable (ModbusType.COIL);
    }


    /**
     * @param type
     *            Modbus table
     * @return The table of that type
     */
    public Table getTable (ModbusType type)
    {
        return tables[type.ordinal ()];
    }


    /**
     * Return the table that holds a model address. Where tables overlap, the
     * first in the order coils, discrete inputs, holding registers, input
     * registers holds it.
     * 
     * @param address
     *            Model address
     * @return Table, or null if no table holds the address
     */
    public Table getTable (int address)
    {
        for (Table table: tables)
        {
            if (address >= table.base && address - table.base < table.size)
                return table;
        }
        return null;
    }
}
