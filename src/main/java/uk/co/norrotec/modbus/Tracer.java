/*
 * Builds trace output for Modbus traffic and sends each line either to a Reporter or, through the
 * deprecated constructor, to a Logger with a time stamp in front. Separate flags control internal
 * messages, raw hex dumps of bytes sent or received, per-address read and write lines collected in
 * a Tracing object, and the marker written at the end of a transaction. The master traceEnabled
 * flag overrides all of them. An optional connection adds its name to internal and raw lines, and
 * a prefix goes before both kinds. The flags and prefix are plain fields with no synchronization.
 */
package uk.co.norrotec.modbus;

import java.util.ArrayList;

import uk.co.norrotec.io.Connection;
import uk.co.norrotec.util.Bytes;
import uk.co.norrotec.util.Reporter;

public class Tracer {
  /**
   * Collects formatted read and write lines for one exchange so that trace(Tracing) can write them
   * later, with all writes coming before all reads.
   */
  public static class Tracing {
    public final ArrayList<String> reads;
    public final ArrayList<String> writes;

    public Tracing () {
      this.reads = new ArrayList<>();
      this.writes = new ArrayList<>();
    }

    /**
     * Lines start with eight spaces, then the opcode, slave id, address and text. A funcCode of 0
     * leaves the function code out of the address: slave 1, function 3, address 100 and text "42"
     * gives "R  1  3:100  42", while funcCode 0 gives "R  1  100  42".
     */
    public void trace (int slaveId,
                       boolean write,
                       int funcCode,
                       int address,
                       String text) {
      String opCode;
      String addressStr;

      if (funcCode == 0) {
        addressStr = String.format("%d", address);
      } else {
        addressStr = String.format("%d:%d", funcCode, address);
      }
      if (write) {
        opCode = "W";
        writes.add(String.format("        %s  %d  %s  %s",
                                 opCode,
                                 slaveId,
                                 addressStr,
                                 text));
      } else {
        opCode = "R";
        reads.add(String.format("        %s  %d  %s  %s",
                                opCode,
                                slaveId,
                                addressStr,
                                text));
      }
    }
  }

  private final Reporter reporter;
  private final Logger logger;
  private boolean traceEnabled;
  private boolean intTraceEnabled;
  private boolean rawTraceEnabled;
  private boolean readTraceEnabled;
  private boolean writeTraceEnabled;
  private boolean transMarkerEnabled;
  private String transMarker;
  private String prefix;
  private Connection connection;

  /**
   * Null is rejected here because writeLine uses the reporter whenever no logger was given.
   */
  public Tracer (Reporter reporter) {
    if (reporter == null) {
      throw new NullPointerException("reporter must not be null");
    }
    this.reporter = reporter;
    this.logger = null;
    this.traceEnabled = true;
    this.intTraceEnabled = false;
    this.rawTraceEnabled = false;
    this.readTraceEnabled = false;
    this.writeTraceEnabled = false;
    this.transMarkerEnabled = true;
    this.transMarker = "------------";
    this.prefix = "";
    this.connection = null;
  }

  /**
   * Lines go to the Logger instead of a Reporter, and writeLine puts an HH:MM:SS.mmm time stamp in
   * front of each one.
   */
  @Deprecated
  public Tracer (Logger logger) {
    this.logger = logger;
    this.reporter = null;
    this.traceEnabled = true;
    this.intTraceEnabled = false;
    this.rawTraceEnabled = false;
    this.readTraceEnabled = false;
    this.writeTraceEnabled = false;
    this.transMarkerEnabled = true;
    this.transMarker = "------------";
    this.prefix = "";
    this.connection = null;
  }

  public void setConnection (Connection connection) {
    this.connection = connection;
  }

  public void setPrefix (String prefix) {
    this.prefix = prefix;
  }

  public void setTracing (boolean enable) {
    this.traceEnabled = enable;
  }

  public boolean isTracing () {
    return traceEnabled;
  }

  public void setIntTraceEnabled (boolean enable) {
    this.intTraceEnabled = enable;
  }

  public void setRawTraceEnabled (boolean enable) {
    this.rawTraceEnabled = enable;
  }

  public void setReadTraceEnabled (boolean enable) {
    this.readTraceEnabled = enable;
  }

  public void setWriteTraceEnabled (boolean enable) {
    this.writeTraceEnabled = enable;
  }

  public void setTransMarkerEnabled (boolean enable) {
    this.transMarkerEnabled = enable;
  }

  public boolean isIntTraceEnabled () {
    return intTraceEnabled;
  }

  public boolean isRawTraceEnabled () {
    return rawTraceEnabled;
  }

  public boolean isReadTraceEnabled () {
    return readTraceEnabled;
  }

  public boolean isWriteTraceEnabled () {
    return writeTraceEnabled;
  }

  public boolean isTransMarkerEnabled () {
    return transMarkerEnabled;
  }

  /**
   * Only the Logger path adds the time stamp; the Reporter gets the line unchanged along with
   * addClass.
   */
  private void writeLine (String addClass, String line) {
    if (!traceEnabled) {
      return;
    }
    if (logger != null) {
      long now;
      String stamp;

      now = System.currentTimeMillis();
      stamp = String.format("%1$tH:%1$tM:%1$tS.%1$tL: ", now);
      line = stamp + line;
      logger.writeLine(addClass, line);
    } else {
      reporter.trace(addClass, line);
    }
  }

  /**
   * Output here depends only on the read and write flags, not on intTraceEnabled, and the lines
   * get neither the prefix nor the connection name.
   */
  public void trace (Tracing tracing) {
    if (!traceEnabled || tracing == null) {
      return;
    }
    if (writeTraceEnabled) {
      for (String traceLine : tracing.writes) {
        writeLine(null, traceLine);
      }
    }
    if (readTraceEnabled) {
      for (String traceLine : tracing.reads) {
        writeLine(null, traceLine);
      }
    }
  }

  public void trace (String addClass, String traceLine) {
    if (traceEnabled && intTraceEnabled) {
      writeLine(addClass, prefix + traceLine);
    }
  }

  /**
   * The connection name is joined directly between traceLine and desc with no separator, so
   * callers must supply any spacing.
   */
  public void trace (String addClass, String traceLine, String desc) {
    String connName;

    if (traceEnabled && intTraceEnabled) {
      if (connection != null) {
        connName = connection.getName();
      } else {
        connName = "";
      }
      writeLine(addClass, prefix + traceLine + connName + desc);
    }
  }

  /**
   * Each line is the prefix, then the flow marker (">" for bytes sent and "<" for bytes received
   * by the packet types), then the connection name, a space and the bytes as hex.
   */
  public void traceRaw (String flow, byte[] bytes, int off, int len) {
    if (traceEnabled && rawTraceEnabled) {
      String connName;

      if (connection != null) {
        connName = connection.getName();
      } else {
        connName = "";
      }
      writeLine(null, prefix + flow + connName + " " + Bytes.toHexString(bytes, off, len));
    }
  }

  /**
   * The marker is written only when internal or raw tracing is on, so a trace that shows only
   * reads and writes never gets separators.
   */
  public void endTransaction () {
    if (traceEnabled && transMarkerEnabled && (intTraceEnabled || rawTraceEnabled)) {
      writeLine(null, transMarker);
    }
  }
}
