/*
 * Describes one Modbus request with function code 11, sent with an empty payload, whose reply
 * holds two 16-bit values: a status and an event count. A command has a name, a description, a
 * slave ID and, when built for testing, an expected Result. `send` runs the transaction and stores
 * the actual Result, which `Result.matches` can check against the expected one. `save` writes the
 * command as XML, and `XmlLoader` reads it back, building either a tester command or a plain one.
 */
package uk.co.norrotec.modbusgui;

import java.io.IOException;

import uk.co.norrotec.modbus.ModbusClient;
import uk.co.norrotec.modbus.ModbusException;
import uk.co.norrotec.modbus.ModbusMessage;
import uk.co.norrotec.modbus.ModbusTransaction;
import uk.co.norrotec.modbus.Tracer;
import uk.co.norrotec.util.Numeric;
import uk.co.norrotec.util.ValueException;
import uk.co.norrotec.xml.Xml;

public class Command11 implements Command<Command11.Result>
{
    /**
     * Written by `save` through the saver, and returned by `getTag` and by the panel, so the XML
     * element and the panel agree on the same command kind.
     */
    public static final String tag = "cmd_11";
    public static final String typeName = "11 Get Comm Event Counter";

    private final String name;
    private final String description;
    private final int slaveId;
    /**
     * Null until `send` runs or `setActualResult` is called; it is replaced on every send.
     */
    private Result actualResult;
    /**
     * Null for commands built without expectations, which `save`, `equals` and callers of
     * `getExpectedResult` must allow for.
     */
    private final Result expectedResult;

    /**
     * A Result serves two roles: expected results hold Numeric.Pattern objects in `status` and
     * `count`, while actual results hold Numeric.Value objects. The getters and `matches` cast to
     * whichever role applies, so calling the wrong getter fails with a ClassCastException.
     */
    public class Result implements Command.Result
    {
        private final Numeric.PatVal status;
        private final Numeric.PatVal count;
        private final ModbusException exception;
        /**
         * Zero for expected results and for results that ended in a ModbusException.
         */
        private final long responseTime;

        Result(Numeric.PatVal status,
               Numeric.PatVal count,
               ModbusException exception,
               long responseTime)
        {
            this.status = status;
            this.count = count;
            this.exception = exception;
            this.responseTime = responseTime;
        }

        @Override
        public ModbusException getException()
        {
            return exception;
        }

        @Override
        public long getResponseTime()
        {
            return responseTime;
        }

        public Numeric.Value getActualStatus()
        {
            return (Numeric.Value) status;
        }

        public Numeric.Pattern getExpectedStatus()
        {
            return (Numeric.Pattern) status;
        }

        public Numeric.Value getActualCount()
        {
            return (Numeric.Value) count;
        }

        public Numeric.Pattern getExpectedCount()
        {
            return (Numeric.Pattern) count;
        }

        @Override
        public boolean matches(Command.Result result)
        {
            Result actual = (Result) result;
            if (exception != null)
            {
                return exception.matches(actual.exception);
            }
            if (actual.exception != null)
                return false;

            Numeric.Pattern status = (Numeric.Pattern) this.status;
            Numeric.Pattern count = (Numeric.Pattern) this.count;

            return (status.matches((Numeric.Value) actual.status) &&
                    count.matches((Numeric.Value) actual.count));
        }

        /**
         * When either side has an exception, only the exceptions decide equality. Otherwise status
         * and count are compared; response time never is.
         */
        @Override
        public boolean equals(Object o)
        {
            if (this == o)
                return true;
            if (o == null)
                return false;
            if (o.getClass() != getClass())
                return false;
            Result other = (Result) o;

            if (other.exception != null)
                return other.exception.equals(exception);

            if (exception != null)
                return false;

            if (!other.status.equals(status))
                return false;
            if (!other.count.equals(count))
                return false;

            return true;
        }

        @Override
        public int hashCode()
        {
            // A constant hash stays consistent with `equals`, which can ignore status and count
            // when an exception is present.
            return 0;
        }
    }

    /**
     * Tester constructor. The expected Result gets a response time of zero because that field is
     * never compared.
     */
    Command11(String name,
              String description,
              int slaveId,
              ModbusException exception,
              Numeric.Pattern status,
              Numeric.Pattern count)
    {
        this.name = name;
        this.description = description;
        this.slaveId = slaveId;
        expectedResult = new Result(status, count, exception, 0);
        actualResult = null;
    }

    /**
     * Plain constructor with no expectations, so `getExpectedResult` returns null.
     */
    Command11(String name, String description, int slaveId)
    {
        this.name = name;
        this.description = description;
        this.slaveId = slaveId;
        expectedResult = null;
        actualResult = null;
    }

    public int getSlaveId()
    {
        return slaveId;
    }

    @Override
    public Result getActualResult()
    {
        return actualResult;
    }

    public void setActualResult(Result actualResult)
    {
        this.actualResult = actualResult;
    }

    @Override
    public Result getExpectedResult()
    {
        return expectedResult;
    }

    /**
     * Two commands are equal on name, description, slave ID and expected result. The actual result
     * is ignored, so running a command does not change its equality or its hash.
     */
    @Override
    public boolean equals(Object o)
    {
        if (this == o)
            return true;
        if (o == null)
            return false;
        if (o.getClass() != getClass())
            return false;
        Command11 command = (Command11) o;

        if (! command.name.equals(name))
            return false;
        if (! command.description.equals(description))
            return false;
        if (command.slaveId != slaveId)
            return false;
        if (expectedResult == null)
            return command.expectedResult == null;
        return expectedResult.equals(command.expectedResult);
    }

    @Override
    public int hashCode()
    {
        int result = 3;
        result = 29 * result + name.hashCode();
        result = 29 * result + description.hashCode();
        result = 29 * result + slaveId;
        return result;
    }

    @Override
    public String toString()
    {
        return name;
    }

    @Override
    public String getDescription()
    {
        return description;
    }

    @Override
    public String getTypeName()
    {
        return typeName;
    }

    @Override
    public String getTag()
    {
        return tag;
    }

    @Override
    public void send(ModbusClient client, Settings settings)
        throws  InterruptedException, IOException, ValueException
    {
        Tracer tracer;
        try
        {
            // Function 11 takes no request data, so the payload is an empty array.
            ModbusTransaction transaction
                = client.createTransaction(slaveId, 11, new byte[0]);
            client.handleTransaction(transaction);
            assert transaction.isFinished() : transaction.getState();

            // The trace is ended before the transaction's exception is examined, so a reply
            // carrying a Modbus error is still closed in the trace.
            tracer = client.getTracer();
            if (tracer != null)
                tracer.endTransaction();

            ModbusException exception = transaction.getException();
            if (exception != null) throw exception;

            ModbusMessage response = transaction.getResponse();
            // In strict mode the reply must hold exactly 4 bytes; otherwise trailing bytes are
            // tolerated. Either way at least the two 16-bit fields at offsets 0 and 2 must be
            // present.
            boolean strict =
                settings.getGeneral().getStrictChecking().getValue();
            if (strict)
                response.checkSize(4);
            else
                response.checkMinSize(4);

            // The status is read at offset 0 and the count at offset 2, each wrapped as a uint16
            // value.
            actualResult
                = new Result(Numeric.Type.uint16.createValue(response.getInt(0)),
                             Numeric.Type.uint16.createValue(response.getInt(2)),
                             null,
                             transaction.getResponseTime());
        }
        catch (ModbusException exception)
        {
            actualResult
                = new Result(Numeric.Type.uint16.undef, Numeric.Type.uint16.undef,
                             exception, 0);
        }
    }

    @Override
    public void save(Xml.Saver saver)
        throws  IOException
    {
        saver.saveValue("name", name);
        saver.saveValue("description", description);
        saver.saveValue("slaveid", slaveId);

        // Commands without expectations write no result element, which matches the loader building
        // a plain command when it is not in tester mode.
        if (expectedResult != null)
        {
            saver.startTag("result");

            // The patterns use the same 10 argument that `XmlLoader` passes to its pattern
            // loaders, so saved text reads back the same way.
            saver.saveValue("status", (Numeric.Pattern)expectedResult.status, 10);
            saver.saveValue("count", (Numeric.Pattern)expectedResult.count, 10);
            if (expectedResult.exception != null)
                CommandResult.saveException(saver, expectedResult.exception);

            saver.endTag("result");
        }
    }

    public static Xml.Loader getXmlLoader(Xml.Receiver<Command> receiver,
                                          boolean isTester)
    {
        return new XmlLoader(receiver, isTester);
    }

    /**
     * Collects child elements into its fields and builds the command only in `end`. Unset fields
     * keep the defaults set in the constructor: slave 1, values compared, empty patterns and no
     * exception.
     */
    private static class XmlLoader extends Xml.AbstractLoader
    {
        private final Xml.Receiver<Command> receiver;
        private final boolean isTester;
        private String name;
        private String description;
        private int slaveId;
        private boolean compareData;
        private Numeric.Pattern status;
        private Numeric.Pattern count;
        private ModbusException exception;

        XmlLoader(Xml.Receiver<Command> receiver,
                  boolean isTester)
        {
            this.receiver = receiver;
            this.isTester = isTester;
            name = "";
            description = "";
            slaveId = 1;
            compareData = true;
            status = Numeric.Type.uint16.emptyPattern;
            count = Numeric.Type.uint16.emptyPattern;
            exception = null;
        }

        @Override
        public Xml.Loader startChild(String name)
        {
            if (name.equalsIgnoreCase("name"))
            {
                return new Xml.StringLoader(new Xml.Receiver<String>()
                {
                    @Override
                    public void receive(String value)
                        throws  ValueException
                    {
                        // This rejects an explicit empty name; `end` separately catches a name
                        // element that is absent.
                        if (value.equals(""))
                            throw new ValueException("Name missing");
                        XmlLoader.this.name = value;
                    }
                });
            }
            if (name.equalsIgnoreCase("description"))
            {
                return new Xml.StringLoader(new Xml.Receiver<String>()
                {
                    @Override
                    public void receive(String value)
                        throws  ValueException
                    {
                        XmlLoader.this.description = value;
                    }
                });
            }
            if (name.equalsIgnoreCase("slaveid"))
            {
                // Slave IDs outside 0 to 255 are refused by the loader, the same range the panel
                // allows.
                return new Xml.IntegerLoader(0, 255, new Xml.Receiver<Integer>()
                {
                    @Override
                    public void receive(Integer value)
                    {
                        XmlLoader.this.slaveId = value;
                    }
                });
            }
            if (name.equalsIgnoreCase("comparevalues"))
            {
                return new Xml.BooleanLoader(new Xml.Receiver<Boolean>()
                {
                    @Override
                    public void receive(Boolean value)
                        throws  ValueException
                    {
                        compareData = value;
                    }
                });
            }
            if (name.equalsIgnoreCase("result"))
            {
                // The nested result element may hold status, count and exception in any order.
                // Each one writes straight into the outer loader's fields.
                return new Xml.AbstractLoader()
                {
                    @Override
                    public Xml.Loader startChild(String name)
                    {
                        if (name.equalsIgnoreCase("status"))
                        {
                            return new Xml.NumericPatternLoader(Numeric.Type.uint16, 10,
                                new Xml.Receiver<Numeric.Pattern>()
                                {
                                    @Override
                                    public void receive(Numeric.Pattern value)
                                    {
                                        XmlLoader.this.status = value;
                                    }
                                });
                        }
                        if (name.equalsIgnoreCase("count"))
                        {
                            return new Xml.NumericPatternLoader(Numeric.Type.uint16, 10,
                                new Xml.Receiver<Numeric.Pattern>()
                                {
                                    @Override
                                    public void receive(Numeric.Pattern value)
                                    {
                                        XmlLoader.this.count = value;
                                    }
                                });
                        }
                        if (name.equalsIgnoreCase("exception"))
                        {
                            return CommandResult.getExceptionLoader(
                                new Xml.Receiver<ModbusException>()
                            {
                                @Override
                                public void receive(ModbusException value)
                                {
                                    XmlLoader.this.exception = value;
                                }
                            });

                        }
                        return null;
                    }
                };
            }
            return null;
        }

        @Override
        public void end(String text)
            throws  ValueException
        {
            // The command element itself carries no text, only child elements.
            if (! text.equals(""))
                throw new ValueException("Value not allowed");
            if (name.equals(""))
                throw new ValueException("<name> missing");

            if (isTester)
            {
                // When an exception is expected, `matches` never looks at the patterns. When
                // comparevalues is false, the empty patterns are stored so no data is checked.
                if (exception != null || ! compareData)
                {
                    status = Numeric.Type.uint16.emptyPattern;
                    count = Numeric.Type.uint16.emptyPattern;
                }
                Command11 command =
                    new Command11(name, description, slaveId,
                                  exception, status, count);
                receiver.receive(command);
            }
            else
            {
                // Outside tester mode any expected values that were read are dropped.
                Command11 command = new Command11(name, description, slaveId);
                receiver.receive(command);
            }
        }
    }
}
