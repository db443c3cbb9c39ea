package uk.co.norrotec.modbus;

import java.io.IOException;
import java.io.InterruptedIOException;

import uk.co.norrotec.io.Connection;
import uk.co.norrotec.io.OverrunException;
import uk.co.norrotec.io.RecoverableIOException;

/**
 * An implementation of the PacketType interface for Modbus RTU.
 */
public class RtuPacketType implements PacketType {

  /**
   * Volatile because the timeouts may be changed by another thread while receive is running.
   */
  private volatile int preTimeout;
  private volatile int eomTimeout;
  private int maxPdu;

  private boolean allowLongMessages;

  private class FormatException extends Exception {
    private final String helpId;

    FormatException(String helpId, String explanation) {
      super(explanation);
      this.helpId = helpId;
    }

    String getHelpId() {
      return helpId;
    }

  }

  /**
   * Create an RTU packet type.
   */
  public RtuPacketType() {
    /* Message timeout */
    preTimeout = 1000;
    eomTimeout = 100;
    // setMaxPdu accepts 20 to 65534 (checked only by assert).
    maxPdu = 65534;
    allowLongMessages = false;
  }

  /* (non-Javadoc)
   * @see uk.co.norrotec.modbus.PacketType#setMaxPdu(int)
   */
  @Override
  public void setMaxPdu(int maxPdu) {
    assert maxPdu >= 20 && maxPdu <= 65534 : maxPdu;
    this.maxPdu = maxPdu;
  }

  /* (non-Javadoc)
   * @see uk.co.norrotec.modbus.PacketType#setAllowLongMessages(boolean)
   */
  @Override
  public void setAllowLongMessages(boolean allowLongMessages) {
    this.allowLongMessages = allowLongMessages;
  }

  /* (non-Javadoc)
   * @see uk.co.norrotec.modbus.PacketType#send
   * (uk.co.norrotec.io.Connection, uk.co.norrotec.modbus.ModbusMessage)
   */
  @Override
  public void send(Connection connection, ModbusMessage message)
      throws IOException, InterruptedException {
    byte[] buf = pack(message);
    Tracer tracer = message.getTracer();
    if (tracer != null) {
      tracer.traceRaw(">", buf, 0, buf.length);
      message.traceSend();
    }

    connection.write(buf, 0, buf.length);
  }

  /**
   * Increment the communication error count, and add the event to the ModbusCounters, if they are
   * being used.
   * 
   * @param counters The counters, or null.
   */
  private void commError(final ModbusCounters counters) {
    if (counters != null) {
      counters.incCommErrorCount();
      counters.addEvent(130);
    }
  }

  /**
   * Receive a message. If no bytes are received within the timeout period, the
   * InterruptedIOException is re-thrown. If bytes are received but no valid message can be
   * recognised, they are traced as discarded and a RecoverableIOException is thrown. Overrun and
   * other recoverable errors also result in a RecoverableIOException being thrown; any bytes
   * already received are traced as discarded.
   * 
   * If a message is recognised, it is returned.
   * 
   * @param connection
   * @param isRequest True if it is a request that is to be received.
   * @param tracer A reference to the tracer, or null if not tracing.
   * @param counters The counters, or null.
   * @return The message received.
   * @throws InterruptedIOException If nothing is received within the timeout.
   * @throws IOException
   * @throws InterruptedException
   */
  private ModbusMessage receive(Connection connection, final boolean isRequest, Tracer tracer,
      final ModbusCounters counters) throws InterruptedIOException, IOException, InterruptedException {

    // indexes[k] is the offset where read chunk k starts, and indexes[msgNum] is the total
    // received. errors[k] and helps[k] hold the parse failure recorded after chunk k.
    byte[] buf = new byte[65537];
    int[] indexes = new int[buf.length];
    String[] errors = new String[buf.length];
    String[] helps = new String[buf.length];
    int msgNum = 0;
    int len;
    indexes[0] = 0;
    while (true) {
      assert msgNum < indexes.length;
      assert indexes[msgNum] >= msgNum;
      // The buffer is full and still no message has been recognised, so report the last error as
      // too long.
      if (indexes[msgNum] >= buf.length) {
        assert msgNum != 0;
        // This indicates the a complete message was not found, but
        // the buffer is full, and no more bytes can be received.
        errors[msgNum - 1] = "Message too long (> " + buf.length + " bytes)";
        helps[msgNum - 1] = "S503";
        break;
      }
      // Read in the bytes. If an exception occurs, then it might be
      // that nothing has yet been received, or some bytes have
      // already been received.
      try {
        // The first read waits preTimeout for a message to start. Later reads wait eomTimeout, and
        // silence for that long ends the message.
        len = connection.read(buf, indexes[msgNum], buf.length - indexes[msgNum],
            msgNum == 0 ? preTimeout : eomTimeout, msgNum == 0);
        if (tracer != null) {
          tracer.traceRaw("<", buf, indexes[msgNum], len);
        }
        assert len > 0;
      } catch (InterruptedIOException e) {
        // A timeout after some bytes means the frame ended without a valid message, so fall
        // through to discard and throw.
        if (msgNum == 0) {
          // If no bytes received yet, re-throw this exception.
          throw e;
        }
        break;
      } catch (RecoverableIOException e) {
        String helpId = e.getHelpId();
        String msg = e.getMessage();
        if (msgNum != 0) {
          // Some bytes were already received. Trace them as discarded.
          ModbusMessage.traceDiscard(tracer, helpId, msg, buf, 0, indexes[msgNum]);
        } else {
          // No bytes were received yet. Trace details of the
          // error that occurred.
          ModbusMessage.traceError(tracer, helpId, msg);
        }
        if (e instanceof OverrunException) {
          if (counters != null) {
            counters.incOverrunCount();
            counters.addEvent(144);
          }
        } else {
          commError(counters);
        }
        throw e;
      }
      assert len > 0;

      assert msgNum + 1 < indexes.length;
      indexes[msgNum + 1] = indexes[msgNum] + len;

      ++msgNum;

      assert msgNum < indexes.length;
      assert indexes[msgNum] >= msgNum;
      // Subtracting 3 removes the slave id and the 2-byte CRC, leaving function code plus data.
      // For example, 260 bytes received is a PDU of 257.
      if (indexes[msgNum] - 3 > maxPdu) {
        String msg =
            "PDU size (" + (indexes[msgNum] - 3) + " bytes) exceeds maximum (" + maxPdu + " bytes)";
        ModbusMessage.traceDiscard(tracer, "S308", msg, buf, 0, indexes[msgNum]);
        commError(counters);
        throw new RecoverableIOException("S308", msg);

      }
      // Try to unpack the characters received so far. If a message
      // is recognised, then return it, even if there are more
      // characters still to be received.
      int i = 0;
      // Parsing is tried from the start of each chunk in turn, so a valid frame preceded by noise
      // chunks is still recovered and the earlier chunks are discarded.
      while (i < msgNum) {
        try {
          // Try to unpack a message.
          ModbusMessage msg =
              unpack(buf, indexes[i], indexes[msgNum] - indexes[i], isRequest, tracer);
          // It worked. If some characters have been discarded,
          // then trace them.
          if (i != 0) {
            ModbusMessage.traceDiscard(tracer, helps[i - 1], errors[i - 1], buf, 0, indexes[i]);
            commError(counters);
          }
          if (counters != null) {
            counters.incBusMessageCount();
            if (msg.isRequest()) {
              int event = 128;
              if (msg.getSlaveId() == 0) {
                // Slave id 0 is the Modbus broadcast address. The event becomes 128 | 0xc0 = 0xc0.
                event |= 0xc0;
              }
              counters.addEvent(event);
            }
          }
          msg.traceReceive();
          return msg;
        } catch (FormatException e) {
          // This does not look like a valid message. If no
          // message has been recognised yet, record the error
          // string, in case a complete message can never be
          // received.
          if (i == 0) {
            // Only the error from parsing at offset 0 is kept, because it is the one reported if
            // no message is ever found.
            errors[msgNum - 1] = e.getMessage();
            helps[msgNum - 1] = e.getHelpId();
          }
          // Try again, discarding the bytes of the next received chunk.
          ++i;
        }
      }
    }
    // Inform the tracer of the error.
    assert msgNum != 0;
    ModbusMessage.traceDiscard(tracer, helps[msgNum - 1], errors[msgNum - 1], buf, 0, indexes[msgNum]);
    commError(counters);
    throw new RecoverableIOException(helps[msgNum - 1], errors[msgNum - 1]);
  }

  /* (non-Javadoc)
   * @see uk.co.norrotec.modbus.PacketType#receiveRequest
   * (uk.co.norrotec.io.Connection, uk.co.norrotec.modbus.Tracer, uk.co.norrotec.modbus.ModbusCounters)
   */
  @Override
  public ModbusMessage receiveRequest(Connection connection, Tracer tracer,
      final ModbusCounters counters) throws InterruptedIOException, IOException, InterruptedException {
    while (true) {
      ModbusMessage msg = receive(connection, true, tracer, counters);
      if (msg.isRequest()) {
        return msg;
      }
      // Responses received while waiting for a request are discarded, and reading continues.
      ModbusMessage.traceDiscard(tracer, "S401", "Unexpected");
    }
  }

  /* (non-Javadoc)
   * @see uk.co.norrotec.modbus.PacketType#receiveResponse
   * (uk.co.norrotec.io.Connection, uk.co.norrotec.modbus.Tracer, uk.co.norrotec.modbus.ModbusCounters)
   */
  @Override
  public ModbusMessage receiveResponse(Connection connection, Tracer tracer,
      final ModbusCounters counters) throws InterruptedIOException, IOException, InterruptedException {
    return receive(connection, false, tracer, counters);
  }

  /* (non-Javadoc)
   * @see uk.co.norrotec.modbus.PacketType#receive
   * (uk.co.norrotec.io.Connection, uk.co.norrotec.modbus.Tracer, uk.co.norrotec.modbus.ModbusCounters)
   */
  @Override
  public ModbusMessage receive(Connection connection, Tracer tracer, final ModbusCounters counters)
      throws InterruptedIOException, IOException, InterruptedException {
    return receive(connection, true, tracer, counters);
  }

  /* (non-Javadoc)
   * @see uk.co.norrotec.modbus.PacketType#hasTransactionIds()
   */
  @Override
  public boolean hasTransactionIds() {
    return false;
  }

  /* (non-Javadoc)
   * @see uk.co.norrotec.modbus.PacketType#setTimeout(int)
   */
  @Override
  public void setTimeout(int preTimeout) {
    this.preTimeout = preTimeout;
  }

  @Override
  public int getTimeout() {
    return preTimeout;
  }

  /* (non-Javadoc)
   * @see uk.co.norrotec.modbus.PacketType#setEomTimeout(int)
   */
  @Override
  public void setEomTimeout(int eomTimeout) {
    this.eomTimeout = eomTimeout;
  }

  private byte[] pack(ModbusMessage msg) {
    byte[] msgData = msg.getData();
    // The frame is slave id, function code, data, then a 2-byte CRC over everything before it.
    byte[] buf = new byte[msgData.length + 1 + 1 + 2];
    buf[0] = (byte) msg.getSlaveId();
    buf[1] = (byte) msg.getFunctionCode();
    System.arraycopy(msgData, 0, buf, 2, msgData.length);
    int crc = calculateCrc(buf, 0, msgData.length + 2);
    // The CRC is sent low byte first.
    buf[buf.length - 2] = (byte) crc;
    buf[buf.length - 1] = (byte) (crc >> 8);
    return buf;
  }

  private ModbusMessage unpack(byte[] buf, int offset, int len, boolean isRequest,
      Tracer tracer) throws FormatException {
    if (len < 1 + 1 + 2) {
      throw new FormatException("S502", "Message too short (" + len + " bytes)");
    }

    // The received CRC is little-endian in the last two bytes.
    int readCrc = (((buf[offset + len - 1]) & 0xff) << 8) | (buf[offset + len - 2] & 0xff);
    int calcCrc = calculateCrc(buf, offset, len - 2);
    if (readCrc != calcCrc) {
      String s =
          String.format("CRC failed: %02x %02x instead of %02x %02x", buf[offset + len - 2],
              buf[offset + len - 1], calcCrc & 0xff, (calcCrc >> 8) & 0xff);
      throw new FormatException("S501", s);
    }
    int slaveId = buf[offset] & 0xff;
    int functionCode = buf[offset + 1] & 0xff;
    MessageBuilder builder = new MessageBuilder();
    builder.addData(buf, offset + 2, len - 1 - 1 - 2);
    // A message expected to be a request is treated as a response if
    // it has the error bit set. If it is not valid as a request, try
    // it as a response before giving up.
    if (isRequest && (functionCode & 0x80) != 0) {
      isRequest = false;
    }
    try {
      // RTU frames carry no transaction id, so -1 is used.
      ModbusMessage msg = new ModbusMessage(isRequest, slaveId, functionCode, -1, builder.getData(), tracer);
      msg.checkSize(allowLongMessages);
      return msg;
    } catch (ModbusException e) {
      // A frame that fails as a request is retried as a response, but the request's error is
      // reported if both fail.
      if (isRequest) {
        try {
          ModbusMessage msg = new ModbusMessage(false, slaveId, functionCode, -1, builder.getData(), tracer);
          msg.checkSize(allowLongMessages);
          return msg; // Amend the message type from request to response.
        } catch (ModbusException e2) {
          // Ignore this, and use the original exception.
        }
      }
      throw new FormatException(e.getHelpId(), e.getExplanation());
    }

  }

  private int calculateCrc(byte[] buffer, int offset, int length) {
    // Modbus CRC-16: initial value 0xFFFF, reflected polynomial 0xA001, processed LSB first.
    int crc = 0xffff;
    while (length-- > 0) {
      crc ^= buffer[offset++] & 0xff;
      for (int i = 0; i < 8; ++i) {
        if ((crc & 0x01) != 0) {
          crc >>= 1;
          crc ^= 0xa001;
        } else {
          crc >>= 1;
        }
      }
    }
    return crc;
  }
}
