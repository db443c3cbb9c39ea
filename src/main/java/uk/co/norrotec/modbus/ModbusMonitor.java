/*
 * Passes each incoming Modbus transaction to a client and, once the client succeeds, sends a
 * matching request to a slave handler so the slave receives a copy of what was read or written.
 * handleTransaction drives the flow: it runs a separate client transaction, returns early if the
 * client reports an exception, picks a copy method by function code, and only then gives the
 * client's response to the caller's transaction. Read results for functions 1 to 4 and 23 are
 * rebuilt by copyReplyToSlave as function codes 68, 66, 67 and 65. File record reads (20) are
 * rebuilt by copyFileRecordReplyToSlave as code 69. Writes are passed to the slave unchanged.
 */
package uk.co.norrotec.modbus;

import uk.co.norrotec.util.Reporter;

/**
 * A monitor for Modbus requests and responses.
 * <p>
 * Each transaction is passed to the client, and the results of
 * successful transactions are copied to the slave.
 */
public class ModbusMonitor implements ModbusTransactionHandler {
  /**
   * Performs each transaction; its tracer is also attached to every message built for the slave.
   */
  private final ModbusClient client;

  /** The slave to which results are copied. */
  private final ModbusTransactionHandler slave;

  /** The reporter used for the slave transactions. */
  private final Reporter reporter;

  
  /**
   * Creates a monitor.
   * 
   * @param client the client that handles the transactions
   * @param slave the slave to which results are copied
   * @param reporter the reporter to use for the slave transactions
   */
  public ModbusMonitor(ModbusClient client, ModbusTransactionHandler slave, Reporter reporter) {
    // Every slave transaction is created with this reporter, and the file record copy calls it for
    // debug output.
    if (reporter == null) {
      throw new NullPointerException("reporter must not be null");
    }
    this.client = client;
    this.slave = slave;
    this.reporter = reporter;
  }

  /**
   * Builds the slave PDU from the request's address (bytes 0-1) and count (bytes 2-3), then the
   * response's byte count and that many data bytes. For example, a read of 2 registers at 100
   * returns byte count 4, giving 00 64 00 02 04 plus 4 data bytes, 9 bytes in all.
   */
  private void copyReplyToSlave(ModbusMessage request, ModbusMessage response, int functionCode, Reporter reporter)
    throws InterruptedException {
    MessageBuilder builder = new MessageBuilder();
    builder.addInt(request.getInt(0));
    builder.addInt(request.getInt(2));
    int count = response.getByte(0);
    builder.addByte((byte) count);
    builder.addData(response.getData(1, count));
    ModbusMessage slaveRequest = new ModbusMessage(
        true, request.getSlaveId(), functionCode,
        0, builder.getData(), client.getTracer());
    ModbusTransaction slaveTransaction = new ModbusTransaction(slaveRequest, reporter);
    slave.handleTransaction(slaveTransaction);
    // The slave is expected to finish before returning; its response or exception is not examined.
    assert slaveTransaction.isFinished() : slaveTransaction.getState();
  }

  /**
   * Walks the request's 7-byte sub-requests from index p and the response's sub-responses from
   * index q in step. Any mismatch returns before the slave is called, so nothing is copied.
   */
  private void copyFileRecordReplyToSlave(ModbusMessage request, ModbusMessage response, Reporter reporter)
    throws InterruptedException {
    assert reporter.debug("copyFileRecordReplyToSlave OK");
    MessageBuilder builder = new MessageBuilder();
    builder.addByte(0); // Temporary length - to be filled in later
    int p = 1;
    int q = 1;
    while (p < request.size()) {
      int refType = request.getByte(p);
      if (refType != 6) {
        assert reporter.debug("copyFileRecordReplyToSlave %d %d: bad request refType %d", p, q, refType);
        return;
      }
      int fileNum = request.getInt(p + 1);
      if (fileNum < 1) {
        assert reporter.debug("copyFileRecordReplyToSlave %d %d: bad filenum %d", p, q, fileNum);
        return;
      }
      int recordNum = request.getInt(p + 3);
      int recordLength = request.getInt(p + 5);
      // At least the length byte, the reference type and one more byte must lie beyond q.
      if (q + 2 >= response.size()) {
        assert reporter.debug("copyFileRecordReplyToSlave %d %d: bad response size %d", p, q, response.size());
        return;
      }
      int responseLength = response.getByte(q);
      if (q + responseLength >= response.size()) {
        assert reporter.debug("copyFileRecordReplyToSlave %d %d: bad response len %d %d", p, q, responseLength, response.size());
        return;
      }
      int responseRefType = response.getByte(q + 1);
      if (responseRefType != 6) {
        assert reporter.debug("copyFileRecordReplyToSlave %d %d: bad response refType %d", p, q, responseRefType);
        return;
      }
      // The sub-response length counts the reference type byte, so the data is one byte shorter. A
      // length of 5 gives 4 data bytes, and q then advances by 6.
      byte[] data = response.getData(q + 2, responseLength - 1);
      builder.addByte(6);
      builder.addInt(fileNum);
      builder.addInt(recordNum);
      builder.addInt(recordLength);
      builder.addData(data);
      p += 7;
      q += responseLength + 1;
    }
    byte[] data = builder.getData();
    // The first byte becomes the count of bytes after it, written as 0 once that count exceeds
    // 255. One sub-request with 4 data bytes gives 12 bytes, so byte 0 is 11.
    data[0] = (byte) (data.length > 256 ? 0 : data.length - 1);
    ModbusMessage slaveRequest = new ModbusMessage(
        true, request.getSlaveId(), 69,
        0, data, client.getTracer());
    ModbusTransaction slaveTransaction = new ModbusTransaction(slaveRequest, reporter);
    slave.handleTransaction(slaveTransaction);
    assert slaveTransaction.isFinished() : slaveTransaction.getState();
    ModbusException exception = slaveTransaction.getException();
    if (exception != null) {
      assert reporter.debug("copyFileRecordReplyToSlave exception: %s", exception.getMessage());
    } else {
      assert reporter.debug("copyFileRecordReplyToSlave OK");
    }
  }

  @Override
  public void handleTransaction(ModbusTransaction transaction) throws InterruptedException {
    transaction.setActive();
    // A separate client transaction lets the caller's transaction receive the response only after
    // the slave copy has been made.
    ModbusTransaction clientTransaction = new ModbusTransaction(transaction.getRequest(), transaction.getReporter());
    client.handleTransaction(clientTransaction);
    assert clientTransaction.isFinished() : clientTransaction.getState();
    ModbusException exception = clientTransaction.getException();
    // On failure, the client's exception is passed on and the trace transaction is ended; the
    // slave is not called.
    if (exception != null) {
      transaction.setException(exception);
      Tracer tracer = client.getTracer();
      if (tracer != null) {
        tracer.endTransaction();
      }
      return;
    }
    ModbusMessage request = transaction.getRequest();
    ModbusMessage response = clientTransaction.getResponse();
    switch (request.getFunctionCode()) {
      case 1:
        copyReplyToSlave(request, response, 68, reporter);
        break;

      case 2:
        copyReplyToSlave(request, response, 66, reporter);
        break;

      case 3:
        copyReplyToSlave(request, response, 67, reporter);
        break;

      case 4:
        copyReplyToSlave(request, response, 65, reporter);
        break;

      // Write requests are forwarded unchanged once the client has accepted them.
      case 5:
      case 6:
      case 15:
      case 16:
      case 21:
      case 22:
      {
        ModbusTransaction slaveTransaction = new ModbusTransaction(request, reporter);
        slave.handleTransaction(slaveTransaction);
        assert slaveTransaction.isFinished() : slaveTransaction.getState();
        break;
      }

      case 20:
        copyFileRecordReplyToSlave(request, response, reporter);
        break;

      // The write part goes to the slave as-is. Bytes 0-3 of a function 23 request hold the read
      // address and count, so copyReplyToSlave then copies the read registers as function 67.
      case 23: {
        ModbusTransaction slaveTransaction = new ModbusTransaction(request, reporter);
        slave.handleTransaction(slaveTransaction);
        assert slaveTransaction.isFinished() : slaveTransaction.getState();
        copyReplyToSlave(request, response, 67, reporter);
        break;
      }

      // Other functions are not copied, and the trace transaction is ended here.
      default:
        Tracer tracer = client.getTracer();
        if (tracer != null) {
          tracer.endTransaction();
        }
    }
    transaction.setResponse(clientTransaction.getResponse());
    // Without a response handler, the call returns only once the transaction is finished.
    if (!transaction.hasResponseHandler()) {
      transaction.waitUntilFinished();
    }
  }
}
