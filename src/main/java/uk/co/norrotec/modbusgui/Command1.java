/*
 * Models a Modbus Read Coils command for the GUI: it stores the target slave, start address and
 * coil count, runs the read through a ModbusMaster built from the general settings, and stores the
 * outcome in a Result. In tester mode the command also holds an expected Result, and matches
 * checks it against the actual one. save writes the command as XML elements, and XmlLoader
 * rebuilds a command from those elements, choosing the constructor according to isTester. Each
 * call to send replaces actualResult.
 */
package uk.co.norrotec.modbusgui;

import java.io.IOException;
import java.util.Arrays;

import uk.co.norrotec.modbus.ModbusClient;
import uk.co.norrotec.modbus.ModbusException;
import uk.co.norrotec.modbus.ModbusMaster;
import uk.co.norrotec.util.Numeric;
import uk.co.norrotec.util.ValueException;
import uk.co.norrotec.xml.Xml;

public class Command1 implements Command<Command1.Result> {
  public static final String tag = "cmd_1";
  public static final String typeName = "1 Read Coils";

  /**
   * An inner class holding coil values, any Modbus exception and the response time. The
   * constructor and both getters copy the array, so callers cannot swap elements in or out of the
   * stored array.
   */
  public class Result implements Command.Result {
    private final Numeric.Value[] data;
    private final ModbusException exception;
    private final long responseTime;

    Result (Numeric.Value[] data, ModbusException exception, long responseTime) {
      this.data = data.clone();
      this.exception = exception;
      this.responseTime = responseTime;
    }

    @Override
    public ModbusException getException () {
      return exception;
    }

    @Override
    public long getResponseTime () {
      return responseTime;
    }

    public Numeric.Value[] getActualData () {
      return data.clone();
    }

    /**
     * Both getters copy the same stored array; whether it holds expected or actual data depends on
     * which of the command's two Results this is.
     */
    public Numeric.Value[] getExpectedData () {
      return data.clone();
    }

    /**
     * This is meant to be called on the expected result with the actual one as the argument, and
     * the cast only accepts a Command1.Result. When an exception is expected, only the exceptions
     * are compared and the data is ignored. Otherwise the actual result must have no exception and
     * its data must pass Numeric.matches.
     */
    @Override
    public boolean matches (Command.Result other) {
      Command1.Result actual = (Command1.Result)other;

      if (exception != null) {
        if (!exception.matches(actual.exception)) {
          return false;
        }
      } else {
        if (actual.exception != null) {
          return false;
        }
        if (!Numeric.matches(data, actual.data)) {
          return false;
        }
      }
      return true;
    }

    /**
     * Unlike matches, this compares exceptions with equals and data element by element with
     * Arrays.equals, and it ignores responseTime.
     */
    @Override
    public boolean equals (Object other) {
      if (this == other) {
        return true;
      }
      if (other == null) {
        return false;
      }
      if (other.getClass() != this.getClass()) {
        return false;
      }
      Command1.Result otherResult = (Command1.Result)other;
      if (otherResult.exception != null) {
        if (!otherResult.exception.equals(exception)) {
          return false;
        }
      } else {
        if (exception != null) {
          return false;
        }
        if (!Arrays.equals(otherResult.data, data)) {
          return false;
        }
      }
      return true;
    }

    /**
     * A single constant hash is consistent with equals for any pair of Results.
     */
    @Override
    public int hashCode () {
      return 0;
    }
  }

  private final String name;
  private final String description;
  private final int slaveId;
  private final int address;
  private final int count;
  /**
   * This is null for commands built by the non-tester constructor; actualResult stays null until
   * send has run.
   */
  private final Command1.Result expectedResult;
  private Command1.Result actualResult;

  /**
   * This is the tester constructor: the expected result gets a response time of 0 because no read
   * took place.
   */
  Command1 (String name,
            String description,
            int slaveId,
            int address,
            int count,
            ModbusException exception,
            Numeric.Value[] data) {
    this.name = name;
    this.description = description;
    this.slaveId = slaveId;
    this.address = address;
    this.count = count;
    this.expectedResult = new Command1.Result(data, exception, 0);
    this.actualResult = null;
  }

  Command1 (String name,
            String description,
            int slaveId,
            int address,
            int count) {
    this.name = name;
    this.description = description;
    this.slaveId = slaveId;
    this.address = address;
    this.count = count;
    this.expectedResult = null;
    this.actualResult = null;
  }

  public int getSlaveId () {
    return slaveId;
  }

  public int getAddress () {
    return address;
  }

  public int getCount () {
    return count;
  }

  @Override
  public Command1.Result getActualResult () {
    return actualResult;
  }

  public void setActualResult (Command1.Result cmdResult) {
    this.actualResult = cmdResult;
  }

  @Override
  public Command1.Result getExpectedResult () {
    return expectedResult;
  }

  /**
   * actualResult is left out, so running a command never changes its equality. Two expected
   * results that are both null count as equal.
   */
  @Override
  public boolean equals (Object other) {
    if (this == other) {
      return true;
    }
    if (other == null) {
      return false;
    }
    if (other.getClass() != this.getClass()) {
      return false;
    }
    Command1 cmd = (Command1)other;
    if (!cmd.name.equals(name)) {
      return false;
    }
    if (!cmd.description.equals(description)) {
      return false;
    }
    if (cmd.slaveId != slaveId) {
      return false;
    }
    if (cmd.address != address) {
      return false;
    }
    if (cmd.count != count) {
      return false;
    }
    if (expectedResult == null) {
      return (cmd.expectedResult == null);
    }
    return expectedResult.equals(cmd.expectedResult);
  }

  /**
   * expectedResult is left out, which stays consistent with equals because commands that are equal
   * always have the five hashed fields equal.
   */
  @Override
  public int hashCode () {
    int hash = 3;

    hash = 29 * hash + name.hashCode();
    hash = 29 * hash + description.hashCode();
    hash = 29 * hash + slaveId;
    hash = 29 * hash + address;
    hash = 29 * hash + count;
    return hash;
  }

  @Override
  public String toString () {
    return name;
  }

  @Override
  public String getDescription () {
    return description;
  }

  @Override
  public String getTypeName () {
    return typeName;
  }

  @Override
  public String getTag () {
    return tag;
  }

  /**
   * Only ModbusException is caught and stored, with a response time of 0. IOException and
   * InterruptedException propagate and leave the earlier actualResult in place.
   */
  @Override
  public void send (ModbusClient client, Settings settings) throws InterruptedException,
                                                                   IOException,
                                                                   ValueException {
    ModbusException exception;

    exception = null;
    // The read starts from an array of count undefined values. The same array goes to the model
    // and is then stored in the result, so the coil values reach the result through the model.
    Numeric.Value[] data = Numeric.Type.int1.createUndefArray(count);
    try {
      ModbusMaster master;
      CommandDiscreteModbusModel model = new CommandDiscreteModbusModel(address, data);
      GeneralSettings general = settings.getGeneral();
      int maxPdu = general.getMaxPdu().getValue();
      boolean checkCount = general.getCheckCountLimits().getValue();
      boolean strictChecking = general.getStrictChecking().getValue();
      boolean allowLongMessages = general.getAllowLongMessages().getValue();
      
      master = new ModbusMaster(model,
                                client,
                                slaveId,
                                maxPdu,
                                checkCount,
                                strictChecking,
                                allowLongMessages,
                                false);

      master.readCoils(address, count);
      actualResult = new Command1.Result(data, null, master.getResponseTime());
    } catch (ModbusException ex) {
      exception = ex;
      actualResult = new Command1.Result(data, exception, 0);
    }
  }

  /**
   * Writes the same element names that XmlLoader reads. The result element is written only for
   * commands that have an expected result, and data is written even when an exception is expected.
   * comparevalues is never written, so a reloaded command gets the loader's default of true.
   */
  @Override
  public void save (Xml.Saver saver) throws IOException {
    saver.saveValue("name", name);
    saver.saveValue("description", description);
    saver.saveValue("slaveid", slaveId);
    saver.saveValue("address", address);
    saver.saveValue("count", count);
    if (expectedResult != null) {
      saver.startTag("result");
      saver.saveBitArrayValue("data", expectedResult.data);
      if (expectedResult.exception != null) {
        CommandResult.saveException(saver, expectedResult.exception);
      }
      saver.endTag("result");
    }
  }

  /**
   * isTester decides whether the loaded commands carry an expected result.
   */
  public static Xml.Loader getXmlLoader (final Xml.Receiver<Command> receiver,
                                         final boolean isTester) {
    return new XmlLoader(receiver, isTester);
  }

  /*-------------------------------------------------------------------------*/

  private static class XmlLoader extends Xml.AbstractLoader {
    private final Xml.Receiver<Command> receiver;
    private final boolean isTester;
    private String name;
    private String description;
    private int slaveId;
    private int address;
    private int count;
    private boolean compareData;
    private Numeric.Value[] data;
    private ModbusException exception;

    /**
     * These defaults apply when an element is missing: slave 1, address 0, count 1, and data
     * compared.
     */
    XmlLoader (Xml.Receiver<Command> receiver,
               boolean isTester) {
      this.receiver = receiver;
      this.isTester = isTester;
      this.name = "";
      this.description = "";
      this.slaveId = 1;
      this.address = 0;
      this.count = 1;
      this.compareData = true;
      this.data = null;
      this.exception = null;
    }

    /**
     * Element names are matched without regard to case, and unknown names return null. slaveid
     * must be 0 to 255, and address and count must be 0 to 65535. A nested loader reads data and
     * exception inside result.
     */
    @Override
    public Xml.Loader startChild (String tag) {
      if (tag.equalsIgnoreCase("name")) {
        return new Xml.StringLoader(new Xml.Receiver<String>() {
          @Override
          public void receive (String value) throws ValueException {
            if (value.equals("")) {
              throw new ValueException("Name missing");
            }
            name = value;
          }
        });
      }
      if (tag.equalsIgnoreCase("description")) {
        return new Xml.StringLoader(new Xml.Receiver<String>() {
          @Override
          public void receive (String value) throws ValueException {
            description = value;
          }
        });
      }
      if (tag.equalsIgnoreCase("slaveid")) {
        return new Xml.IntegerLoader(0, 255, new Xml.Receiver<Integer>() {
          @Override
          public void receive (Integer value) {
            slaveId = value;
          }
        });
      }
      if (tag.equalsIgnoreCase("address")) {
        return new Xml.IntegerLoader(0, 65535, new Xml.Receiver<Integer>() {
          @Override
          public void receive (Integer value) {
            address = value;
          }
        });
      }
      if (tag.equalsIgnoreCase("count")) {
        return new Xml.IntegerLoader(0, 65535, new Xml.Receiver<Integer>() {
          @Override
          public void receive (Integer value) {
            count = value;
          }
        });
      }
      if (tag.equalsIgnoreCase("comparevalues")) {
        return new Xml.BooleanLoader(new Xml.Receiver<Boolean>() {
          @Override
          public void receive (Boolean value) throws ValueException {
            compareData = value;
          }
        });
      }
      if (tag.equalsIgnoreCase("result")) {
        return new Xml.AbstractLoader() {
          @Override
          public Xml.Loader startChild (String tag) {
            if (tag.equalsIgnoreCase("data")) {
              return new Xml.BitArrayLoader(new Xml.Receiver<Numeric.Value[]>() {
                @Override
                public void receive (Numeric.Value[] value) throws ValueException {
                  // The 65535 limit is the same as the upper bound for count, so a valid data
                  // array can always have as many values as count.
                  if (value.length > 65535) {
                    throw new ValueException("Too many values (> 65535)");
                  }
                  data = value;
                }
              });
            }
            if (tag.equalsIgnoreCase("exception")) {
              return CommandResult.getExceptionLoader(new Xml.Receiver<ModbusException>() {
                @Override
                public void receive (ModbusException value) {
                  exception = value;
                }
              });
            }
            return null;
          }
        };
      }
      return null;
    }

    /**
     * This runs after all child elements have been read, so the fields hold their final values.
     * The element itself must have no text, and a name is required.
     */
    @Override
    public void end (String value) throws ValueException {
      if (!value.equals("")) {
        throw new ValueException("Value not allowed");
      }
      if (name.equals("")) {
        throw new ValueException("<name> missing");
      }

      // Non-tester loading ignores any result, data and comparevalues elements and builds a
      // command with no expected result.
      if (!isTester) {
        Command1 cmd;

        cmd = new Command1(name, description, slaveId, address, count);
        receiver.receive(cmd);
      } else {
        Command1 cmd;

        // If data is missing, an exception is expected or comparison is off, the data becomes
        // count undefined values. Otherwise the lengths must agree: a count of 8 with 6 data
        // values is rejected.
        if (data == null || exception != null || !compareData) {
          data = Numeric.Type.int1.createUndefArray(count);
        } else if (data.length != count) {
          throw new ValueException("Number of data values does match count");
        }
        cmd = new Command1(name, description, slaveId, address, count, exception, data);
        receiver.receive(cmd);
      }
    }
  }
}
