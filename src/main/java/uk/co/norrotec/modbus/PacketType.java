package uk.co.norrotec.modbus;

import java.io.IOException;
import java.io.InterruptedIOException;

import uk.co.norrotec.io.Connection;

/**
 * A framing of Modbus PDUs on a connection, such as RTU or TCP.
 */
public interface PacketType
{
    /**
     * @param maxPdu
     *            Largest PDU (function code and data) accepted on receipt
     */
    void setMaxPdu (int maxPdu);

    /**
     * @param allowLongMessages
     *            True to accept messages with bytes beyond those their
     *            byte count or function calls for
     */
    void setAllowLongMessages (boolean allowLongMessages);

    void send (Connection connection, ModbusMessage message)
        throws IOException, InterruptedException;

    /**
     * Receive a request, discarding any responses before it.
     * 
     * @param connection
     *            Connection to read
     * @param tracer
     *            Tracer, or null
     * @param counters
     *            Counters to update, or null
     * @return Request
     * @throws InterruptedIOException
     *            Nothing arrived within the timeout
     * @throws IOException
     *            Bytes arrived that make no message (a RecoverableIOException),
     *            or the connection failed
     * @throws InterruptedException
     *            The thread was interrupted
     */
    ModbusMessage receiveRequest (Connection connection, Tracer tracer,
                                  ModbusCounters counters)
        throws InterruptedIOException, IOException, InterruptedException;

    /**
     * Receive a response; otherwise as receiveRequest.
     */
    ModbusMessage receiveResponse (Connection connection, Tracer tracer,
                                   ModbusCounters counters)
        throws InterruptedIOException, IOException, InterruptedException;

    /**
     * Receive a message of either kind; otherwise as receiveRequest.
     */
    ModbusMessage receive (Connection connection, Tracer tracer,
                           ModbusCounters counters)
        throws InterruptedIOException, IOException, InterruptedException;

    /**
     * @return True if frames carry transaction ids
     */
    boolean hasTransactionIds ();

    /**
     * @param ms
     *            How long to wait for a message to start, in milliseconds
     */
    void setTimeout (int ms);

    /**
     * @return How long to wait for a message to start, in milliseconds
     */
    int getTimeout ();

    /**
     * @param ms
     *            Silence that ends a message once it has started, in milliseconds
     */
    void setEomTimeout (int ms);
}
