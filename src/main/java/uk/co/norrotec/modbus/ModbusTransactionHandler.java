package uk.co.norrotec.modbus;

/**
 * Something that carries out Modbus transactions: a client, a slave or a
 * router between them.
 */
public interface ModbusTransactionHandler
{
    /**
     * Handle a transaction. Without a response handler in the transaction,
     * this returns only once the transaction is finished.
     * 
     * @param transaction
     *            Transaction to handle
     * @throws InterruptedException
     *            The thread was interrupted while waiting
     */
    void handleTransaction (ModbusTransaction transaction)
        throws InterruptedException;
}
