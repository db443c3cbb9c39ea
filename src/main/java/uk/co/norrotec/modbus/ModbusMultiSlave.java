package uk.co.norrotec.modbus;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A collection of Modbus slaves, each identified by a slave ID.
 * <p>
 * If a slave ID of zero is used, then every attached slave is called with the
 * same request.
 */
public class ModbusMultiSlave implements ModbusTransactionHandler {
  /**
   * A TreeMap visits handlers in ascending slave ID when broadcasting. Adding an ID that is
   * already present replaces its handler.
   */
  private final Map<Integer, ModbusTransactionHandler> slaves =
    new TreeMap<Integer, ModbusTransactionHandler>();

  /**
   * Adds a slave to the collection.
   * 
   * @param slave the slave to be added to the collection
   */
  public void add(ModbusSlave slave) {
    slaves.put(slave.getSlaveId(), slave);
  }

  /**
   * Adds a transaction handler to the collection.
   * 
   * @param slaveId the slave ID for requests to use to access the handler
   * @param handler the {@code ModbusTransactionHandler} to be used to handle transactions
   */
  public void add(int slaveId, ModbusTransactionHandler handler) {
    slaves.put(slaveId, handler);
  }

  /**
   * Adds a list of slaves to the collection.
   * 
   * @param list the list of slaves to be added to the collection
   */
  public void add(List<ModbusSlave> list) {
    for (ModbusSlave slave : list) {
      add(slave);
    }
  }

  /**
   * Removes a slave from the collection.
   * 
   * @param slave the slave to be removed from the collection
   */
  public void remove(ModbusSlave slave) {
    slaves.remove(slave.getSlaveId());
  }

  /**
   * Removes the handler with the given slave ID from the collection.
   * 
   * @param slaveId the slave ID of the handler to remove
   */
  public void remove(int slaveId) {
    slaves.remove(slaveId);
  }

  /**
   * Removes all slaves from the collection.
   */
  public void clear() {
    slaves.clear();
  }

  /**
   * Passes the transaction to the slave with the request's slave ID,
   * or to every slave if the slave ID is zero.
   * <p>
   * If there is no slave with the given ID, the transaction fails.
   * If the transaction has no response handler, the call will not return
   * until the transaction is finished.
   */
  @Override
  public void handleTransaction(ModbusTransaction transaction)
    throws InterruptedException {
    int slaveId = transaction.getRequest().getSlaveId();
    // Slave ID 0 is a broadcast: each handler gets its own transaction on the same request. Their
    // results are discarded, and the caller gets setResponse() with no message.
    if (slaveId == 0) {
      transaction.setActive();
      for (ModbusTransactionHandler handler : slaves.values()) {
        ModbusTransaction slaveTransaction =
          new ModbusTransaction(transaction.getRequest(), transaction.getReporter());
        handler.handleTransaction(slaveTransaction);
        // Each handler is expected to finish its transaction before returning.
        assert slaveTransaction.isFinished() : slaveTransaction.getState();
      }
      transaction.setResponse();
      assert transaction.isFinished() : transaction.getState();
    } else {
      ModbusTransactionHandler handler = slaves.get(slaveId);
      if (handler != null) {
        handler.handleTransaction(transaction);
      } else {
        // An unknown slave ID fails with error code 10 and help identifier S101.
        transaction.setActive();
        transaction.setException(new ModbusException(10,
                                                     "S101",
                                                     "No such slave ID: " + slaveId));
      }
    }
    // Without a response handler, this blocks until the transaction finishes, including when it
    // was passed to a single handler.
    if (!transaction.hasResponseHandler()) {
      transaction.waitUntilFinished();
    }
  }
}
