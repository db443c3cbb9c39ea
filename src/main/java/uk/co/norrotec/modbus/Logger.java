package uk.co.norrotec.modbus;

/**
 * Where the deprecated Tracer constructor sends its trace lines.
 */
public interface Logger
{
    /**
     * Write one line.
     * 
     * @param addClass
     *            Help identifier or class of the line, or null
     * @param line
     *            Text of the line
     */
    void writeLine (String addClass, String line);
}
