package uk.co.norrotec.modbus;

/**
 * Names and texts of the Modbus standard: function codes, diagnostic
 * sub-functions, MEI types and exception codes.
 */
public class Modbus
{
    /**
     * Texts of the exception codes, indexed by code (0 is no error).
     */
    private static final String[] errorMessages = {
        "No error",
        "Illegal function",
        "Illegal data address",
        "Illegal data value",
        "Slave device failure",
        "Acknowledge",
        "Slave device busy",
        "Negative acknowledge",
        "Memory parity error",
        "Exception code 9",
        "Gateway path unavailable",
        "Gateway target device failed to respond",
    };


    private Modbus ()
    {
    }


    /**
     * Return the default help identifier for an exception code.
     * Codes 0 to 11 each have their own ("E000" to "E011"); any other
     * code shares "E099".
     * 
     * @param errorCode
     *            Modbus exception code
     * @return Help identifier, never null
     */
    public static String getHelpId (int errorCode)
    {
        if (errorCode < 0 || errorCode >= errorMessages.length)
            errorCode = 99;
        return String.format ("E%03d", errorCode);
    }


    /**
     * Return the text of an exception code.
     * 
     * @param errorCode
     *            Modbus exception code
     * @return Text, for example "Illegal data address" for code 2
     */
    public static String getErrorMessage (int errorCode)
    {
        if (errorCode < 0 || errorCode >= errorMessages.length)
            return "Exception code " + errorCode;
        return errorMessages[errorCode];
    }


    /**
     * Return the name of a function code.
     * 
     * @param functionCode
     *            Function code, without the error bit
     * @return Name, or null if the code is not a public Modbus function
     */
    public static String getFunctionName (int functionCode)
    {
        switch (functionCode)
        {
            case 1:  return "Read Coils";
            case 2:  return "Read Discrete Inputs";
            case 3:  return "Read Holding Registers";
            case 4:  return "Read Input Registers";
            case 5:  return "Write Single Coil";
            case 6:  return "Write Single Register";
            case 7:  return "Read Exception Status";
            case 8:  return "Diagnostics";
            case 11: return "Get Comm Event Counter";
            case 12: return "Get Comm Event Log";
            case 15: return "Write Multiple Coils";
            case 16: return "Write Multiple Registers";
            case 17: return "Report Slave ID";
            case 20: return "Read File Record";
            case 21: return "Write File Record";
            case 22: return "Mask Write Register";
            case 23: return "Read/Write Multiple Registers";
            case 24: return "Read FIFO Queue";
            case 43: return "Encapsulated Interface Transport";
            default: return null;
        }
    }


    /**
     * Return the name of a Diagnostics (function 8) sub-function.
     * 
     * @param subFunction
     *            Sub-function code
     * @return Name, or null if unknown
     */
    public static String getDiagFunctionName (int subFunction)
    {
        switch (subFunction)
        {
            case 0:  return "Return Query Data";
            case 1:  return "Restart Communications Option";
            case 2:  return "Return Diagnostic Register";
            case 3:  return "Change ASCII Input Delimiter";
            case 4:  return "Force Listen Only Mode";
            case 10: return "Clear Counters and Diagnostic Register";
            case 11: return "Return Bus Message Count";
            case 12: return "Return Bus Communication Error Count";
            case 13: return "Return Bus Exception Error Count";
            case 14: return "Return Slave Message Count";
            case 15: return "Return Slave No Response Count";
            case 16: return "Return Slave NAK Count";
            case 17: return "Return Slave Busy Count";
            case 18: return "Return Bus Character Overrun Count";
            case 20: return "Clear Overrun Counter and Flag";
            default: return null;
        }
    }


    /**
     * Return the name of an Encapsulated Interface Transport (function 43)
     * MEI type.
     * 
     * @param meiType
     *            MEI type
     * @return Name, or null if unknown
     */
    public static String getEitTypeName (int meiType)
    {
        switch (meiType)
        {
            case 13: return "CANopen General Reference";
            case 14: return "Read Device Identification";
            default: return null;
        }
    }


    /**
     * Return the largest quantity that the standard allows in one request
     * of a function that has a count: 2000 bits for functions 1 and 2, 125
     * registers for 3 and 4, 1968 bits for 15 and 123 registers for 16.
     * 
     * @param functionCode
     *            Function code
     * @return Largest count, or 65535 for a function the standard does not limit
     */
    static int getCountLimit (int functionCode)
    {
        switch (functionCode)
        {
            case 1:
            case 2:  return 2000;
            case 3:
            case 4:  return 125;
            case 15: return 1968;
            case 16: return 123;
            default: return 65535;
        }
    }


    /**
     * Throw an illegal data value exception (code 3).
     * 
     * @param helpId
     *            Help identifier, or null for the default
     * @param text
     *            Explanation
     * @throws ModbusException
     *            Always
     */
    public static void dataError (String helpId, String text)
        throws ModbusException
    {
        throw new ModbusException (3, helpId, text);
    }


    /**
     * Throw an illegal data address exception (code 2).
     * 
     * @param helpId
     *            Help identifier, or null for the default
     * @param text
     *            Explanation
     * @throws ModbusException
     *            Always
     */
    public static void addressError (String helpId, String text)
        throws ModbusException
    {
        throw new ModbusException (2, helpId, text);
    }
}
