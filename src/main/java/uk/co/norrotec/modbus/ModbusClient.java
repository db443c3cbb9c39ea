package uk.co.norrotec.modbus;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.concurrent.locks.ReentrantLock;

import uk.co.norrotec.io.Connection;
import uk.co.norrotec.io.RecoverableIOException;
import uk.co.norrotec.util.DummyReporter;

/**
 * Carries Modbus transactions to slaves over one connection, framed by one
 * packet type, one transaction at a time. A request that gets no matching
 * response within the reply timeout is sent again until the attempts run
 * out; then the transaction times out with exception 11.
 */
public class ModbusClient
implements ModbusTransactionHandler
{
    private final Connection connection;
    private final PacketType packetType;
    private final Tracer tracer;

    /**
     * Held for each transaction, and by whoever has seized the connection.
     */
    private final ReentrantLock lock;

    private volatile int replyTimeout;
    private volatile int attempts;

    /**
     * Last transaction id given out, where the framing has them.
     */
    private int transId;


    /**
     * Constructor. The reply timeout starts at 1000 ms, with one attempt.
     * 
     * @param connection
     *            Connection to the slaves
     * @param packetType
     *            Framing used on the connection
     * @param tracer
     *            Protocol tracer, or null
     */
    public ModbusClient (Connection connection, PacketType packetType,
                         Tracer tracer)
    {
        this.connection = connection;
        this.packetType = packetType;
        this.tracer = tracer;
        this.lock = new ReentrantLock ();
        this.replyTimeout = 1000;
        this.attempts = 1;
        this.transId = 0;
    }


    /**
     * @param replyTimeout
     *            How long to wait for a response to each attempt, in milliseconds
     */
    public void setReplyTimeout (int replyTimeout)
    {
        this.replyTimeout = replyTimeout;
    }


    /**
     * @param attempts
     *            How many times a request is sent before it times out
     */
    public void setAttempts (int attempts)
    {
        this.attempts = attempts;
    }


    /**
     * @return The tracer, or null
     */
    public Tracer getTracer ()
    {
        return tracer;
    }


    PacketType getPacketType ()
    {
        return packetType;
    }


    /**
     * Create a transaction for a request, with the next transaction id if
     * the framing has them.
     * 
     * @param slaveId
     *            Slave id, 0 to broadcast
     * @param functionCode
     *            Function code
     * @param data
     *            PDU data after the function code
     * @return New transaction
     */
    public synchronized ModbusTransaction createTransaction (
        int slaveId, int functionCode, byte[] data)
    {
        int id = -1;

        if (packetType.hasTransactionIds ())
        {
            transId = transId % 0xffff + 1;
            id = transId;
        }
        return new ModbusTransaction (
            new ModbusMessage (true, slaveId, functionCode, id, data, tracer),
            new DummyReporter ());
    }


    /**
     * Take the connection for sole use, waiting for any transaction in
     * progress. Each call must be followed by releaseConnection.
     * 
     * @return The connection
     * @throws InterruptedException
     *            The thread was interrupted while waiting
     */
    public Connection seizeConnection ()
        throws InterruptedException
    {
        lock.lockInterruptibly ();
        return connection;
    }


    public void releaseConnection ()
    {
        // CommandRaw releases in a finally block, also after a seize that was interrupted.
        if (lock.isHeldByCurrentThread ())
            lock.unlock ();
    }


    /**
     * Carry out a transaction, returning once it is finished. A broadcast
     * (slave id 0) is finished as soon as it is sent. An I/O failure
     * finishes it with exception 10.
     */
    @Override
    public void handleTransaction (ModbusTransaction transaction)
        throws InterruptedException
    {
        ModbusMessage request = transaction.getRequest ();

        lock.lockInterruptibly ();
        try
        {
            transaction.setMaxAttempts (attempts);
            transaction.setResponseTimeout (replyTimeout * 1_000_000L);
            while (!transaction.isFinished ())
            {
                transaction.setActive ();
                transaction.setTimeRequest ();
                try
                {
                    packetType.send (connection, request);
                    if (request.getSlaveId () == 0)
                        transaction.setResponse ();
                    else
                        awaitResponse (transaction);
                }
                catch (IOException ex)
                {
                    transaction.setException (new ModbusException (ex));
                }
            }
        }
        finally
        {
            lock.unlock ();
        }
    }


    /**
     * Receive until a response that matches the request arrives or the reply
     * timeout passes. Others are traced and discarded.
     */
    private void awaitResponse (ModbusTransaction transaction)
        throws IOException, InterruptedException
    {
        while (transaction.isActive ())
        {
            long left = (transaction.getResponseTimeout () -
                         transaction.getAgeRequest ()) / 1_000_000;
            try
            {
                if (left <= 0)
                    throw new InterruptedIOException ();
                packetType.setTimeout ((int) left);
                ModbusMessage response =
                    packetType.receiveResponse (connection, tracer, null);
                if (transaction.doesMatchResponse (response))
                    transaction.setResponse (response);
                else
                    ModbusMessage.traceDiscard (tracer, "S404",
                        "Response does not match the request");
            }
            catch (InterruptedIOException ex)
            {
                transaction.setTimedOut (true);
            }
            catch (RecoverableIOException ex)
            {
                // The framing has traced what it discarded: wait on.
            }
        }
    }
}
