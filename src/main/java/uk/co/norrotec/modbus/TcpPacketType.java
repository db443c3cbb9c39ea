package uk.co.norrotec.modbus;

import java.io.IOException;
import java.io.InterruptedIOException;

import uk.co.norrotec.io.Connection;
import uk.co.norrotec.io.RecoverableIOException;

/**
 * Frames a PDU for Modbus TCP. Each frame is a 7-byte MBAP header (transaction id, protocol id 0,
 * length, unit id), then the function code and data. The length field counts the unit id, the
 * function code and the data.
 */
public class TcpPacketType implements PacketType {
  /**
   * Volatile, so a new value set from another thread is seen by a read already in progress.
   */
  private volatile int timeout;
  private volatile int eomTimeout;
  private int maxPdu;
  private boolean allowLongMessages;

  public TcpPacketType () {
    this.timeout = 1000;
    this.eomTimeout = 10;
    // 65534, from the 16-bit length field: the length field is data + 2 and at most 0xffff, so the
    // function code plus data is at most 0xffff - 1.
    this.maxPdu = (1 << 16) - 2;
    this.allowLongMessages = false;
  }

  @Override
  public void setMaxPdu (int maxPdu) {
    this.maxPdu = maxPdu;
  }

  @Override
  public void setAllowLongMessages (boolean allowLongMessages) {
    this.allowLongMessages = allowLongMessages;
  }

  /*-------------------------------------------------------------------------*/

  @Override
  public void send (Connection connection, ModbusMessage msg)
                                            throws IOException,
                                                   InterruptedException {
    byte[] data;
    byte[] buffer;
    int len;
    int transId;
    Tracer tracer;

    data = msg.getData();
    // 8 = 7-byte MBAP header + function code. E.g. 4 data bytes give a 12-byte frame with length
    // field 6.
    buffer = new byte[data.length + 8];

    // Construct the MBAP header
    transId = msg.getTransId();
    // Big-endian, and only the low 16 bits are sent.
    buffer[0] = (byte) (transId >> 8);
    buffer[1] = (byte) transId;
    buffer[2] = 0;              // Protocol identifier: always 0
    buffer[3] = 0;
    len = data.length + 2;      // Size of data field + size of Unit Id
                                // and Function Code fields
    assert len <= 0xffff : len;
    buffer[4] = (byte) (len >> 8);
    buffer[5] = (byte) len;
    buffer[6] = (byte) msg.getSlaveId();

    // Byte 7: Function Code
    buffer[7] = (byte) msg.getFunctionCode();

    System.arraycopy(data, 0, buffer, 8, data.length);
    tracer = msg.getTracer();
    if (tracer != null) {
      // The frame is traced before the write, so it appears in the trace even if the write fails.
      tracer.traceRaw(">", buffer, 0, buffer.length);
      msg.traceSend();
    }

    connection.write(buffer, 0, buffer.length);
  }

  /*-------------------------------------------------------------------------*/

  private void read (Connection connection,
                     Tracer tracer,
                     byte[] buffer,
                     int offset,
                     boolean start)
                                   throws IOException,
                                          InterruptedException {
    int bytesLeft;
    boolean first;

    // Fills the buffer from offset to its end. With start true, a timeout before the first chunk
    // is rethrown as it is, meaning no frame arrived. A timeout after that, or any timeout when
    // start is false, becomes a recoverable error after the partial bytes are traced.
    bytesLeft = buffer.length - offset;
    first = start;
    try {
      while (bytesLeft > 0) {
        int bytesRead;

        // If this is the first read, wait for up to timeout for a message to arrive.
        // Otherwise, we are interested in continuing reading up to
        // 'bytesLeft' bytes, or until there are no more bytes (or packets)
        // available, so just wait for up to eomTimeout. When reading the
        // first part of the header, we should have already received a
        // packet and it should have arrived complete, so eomTimeout
        // should be ample to use as a timeout for the rest of it.

        bytesRead = connection.read(buffer,
                                    offset,
                                    bytesLeft,
                                    first ? timeout : eomTimeout,
                                    first);
        offset += bytesRead;
        bytesLeft -= bytesRead;
        first = false;
      }
    } catch (InterruptedIOException e) {
      if (first) {
        throw e;
      } else {
        String msg;
        int readLen;
        String code;

        // Offset counts from the buffer start, so it includes bytes placed there before the call.
        // For a body read, the 8 header bytes are included; e.g. "only 12 bytes when expecting
        // 18".
        readLen = offset;
        if (tracer != null) {
          tracer.traceRaw("<", buffer, 0, readLen);
        }
        if (start) {
          msg = "Incomplete message: only " + readLen + " bytes";
          code = "S605";
        } else {
          msg = "Incomplete message: only " + readLen + " bytes when expecting " + buffer.length;
          code = "S601";
        }
        ModbusMessage.traceDiscard(tracer, code, msg, buffer, 0, readLen);
        throw new RecoverableIOException(code, msg);
      }
    }
  }

  /*-------------------------------------------------------------------------*/

  private ModbusMessage receive (Connection connection,
                                 boolean isRequest,
                                 Tracer tracer,
                                 ModbusCounters counters)
                                          throws InterruptedIOException,
                                                 IOException,
                                                 InterruptedException {
    int transId;
    int protocolId;
    int dataLen;
    int len;
    int slaveId;
    int functionCode;
    byte[] recvdBytes;
    byte[] msgData;
    MessageBuilder data;
    ModbusMessage msg;

    // Read the 8-byte header (MBAP header plus function code)
    msgData = new byte[8];
    read(connection, tracer, msgData, 0, true);
    // All header fields are big-endian and unsigned.
    transId = ((msgData[0] & 0x0ff) << 8) | (msgData[1] & 0x0ff);
    protocolId = ((msgData[2] & 0x0ff) << 8) | (msgData[3] & 0x0ff);
    dataLen = ((msgData[4] & 0x0ff) << 8) | (msgData[5] & 0x0ff);
    slaveId = msgData[6] & 0x0ff;
    functionCode = msgData[7] & 0x0ff;

    // Verify the protocol id
    if (protocolId != 0) {
      String text;

      if (tracer != null) {
        tracer.traceRaw("<", msgData, 0, msgData.length);
      }
      text = "Incorrect protocol identifier: " + protocolId;
      ModbusMessage.traceDiscard(tracer, "S602", text, msgData, 0, msgData.length);
      throw new RecoverableIOException("S602", text);
    }

    // Get the body of the packet
    len = dataLen;
    // The length must cover at least the unit id and the function code.
    if (len < 2) {
      String text;

      if (tracer != null) {
        tracer.traceRaw("<", msgData, 0, msgData.length);
      }
      text = "Length (" + len + ") too small";
      ModbusMessage.traceDiscard(tracer, "S603", text, msgData, 0, msgData.length);
      throw new RecoverableIOException("S603", text);
    }

    // Subtract size of Slave Id and Function Code fields, which have
    // already been read.
    len -= 2;
    // Keeps the header in front of the body so traces and discards show the whole frame. E.g.
    // length field 6 gives len 4 and a 12-byte array.
    recvdBytes = new byte[len + msgData.length];
    System.arraycopy(msgData, 0, recvdBytes, 0, msgData.length);
    // A length of exactly 2 means a function code with no data, so there is nothing more to read.
    if (len > 0) {
      read(connection, tracer, recvdBytes, msgData.length, false);
    }

    // Construct the new transaction from the PDU data.

    if (tracer != null) {
      tracer.traceRaw("<", recvdBytes, 0, len + msgData.length);
    }

    // If the PDU is too long, discard the packet and throw an exception.
    // Note we add 1 to len to allow for the function code, which is part
    // of the PDU.
    if (len + 1 > maxPdu) {
      String text;

      text = "PDU size (" + (len + 1) + " bytes) exceeds maximum (" + maxPdu + " bytes)";
      ModbusMessage.traceDiscard(tracer, "S308", text, recvdBytes, 0, len + msgData.length);
      throw new RecoverableIOException("S308", text);
    }

    data = new MessageBuilder();
    data.addData(recvdBytes, msgData.length, len);
    msg = new ModbusMessage(isRequest,
                            slaveId,
                            functionCode,
                            transId,
                            data.getData(),
                            tracer);
    // A failed size check never rejects the frame here. It only decides whether a request parse is
    // swapped for a response parse.
    try {
      msg.checkSize(allowLongMessages);
    } catch (ModbusException e) {
      // A message that fails the size check as a request may be a
      // response; use it as a response if it passes that check.
      if (isRequest) {
        try {
          ModbusMessage response = new ModbusMessage(false,
                  slaveId,
                  functionCode,
                  transId,
                  data.getData(),
                  tracer);
          response.checkSize(allowLongMessages);
          msg = response;
        } catch (ModbusException e2) {
          // Keep the original request message
        }
      }
    }
    msg.traceReceive();
    return msg;
  }

  /*-------------------------------------------------------------------------*/

  @Override
  public ModbusMessage receiveRequest (Connection connection,
                                       Tracer tracer,
                                       ModbusCounters counters)
                                                       throws InterruptedIOException,
                                                              IOException,
                                                              InterruptedException {
    // Drops frames that parse as responses and waits for the next one. Errors from receive
    // propagate out of the loop.
    while (true) {
      ModbusMessage msg;

      msg = receive(connection, true, tracer, counters);
      if (msg.isRequest()) {
        return msg;
      } else {
        ModbusMessage.traceDiscard(tracer, "S401", "Unexpected");
      }
    }
  }

  /*-------------------------------------------------------------------------*/

  @Override
  public ModbusMessage receiveResponse (Connection connection,
                                        Tracer tracer,
                                        ModbusCounters counters)
                                                        throws InterruptedIOException,
                                                               IOException,
                                                               InterruptedException {
    return receive(connection, false, tracer, counters);
  }

  /*-------------------------------------------------------------------------*/

  @Override
  public ModbusMessage receive (Connection connection,
                                Tracer tracer,
                                ModbusCounters counters)
                                                 throws InterruptedIOException,
                                                        IOException,
                                                        InterruptedException {
    // Parses as a request first. The size-check fallback in receive may still return a response.
    return receive(connection, true, tracer, counters);
  }

  /*-------------------------------------------------------------------------*/

  @Override
  public boolean hasTransactionIds () {
    return true;
  }

  @Override
  public void setTimeout (int timeout) {
    this.timeout = timeout;
  }

  @Override
  public int getTimeout () {
    return timeout;
  }

  @Override
  public void setEomTimeout (int eomTimeout) {
    this.eomTimeout = eomTimeout;
  }
}
