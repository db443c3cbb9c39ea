package uk.co.norrotec.modbus;

import java.io.IOException;
import java.io.InterruptedIOException;

import uk.co.norrotec.io.Connection;
import uk.co.norrotec.util.DummyReporter;
import uk.co.norrotec.util.Reporter;

/**
 * A channel for receiving Modbus requests and sending responses
 * on a connection, using a given PacketType.
 * <p>
 * If the packet type has no transaction IDs, any pending input is
 * discarded before a response is sent.
 * Responses to broadcast requests and gateway exception responses
 * are not sent unless the alwaysRespond flag is set.
 */
@Deprecated
public class ModbusChannel
{
    /**
     * Connection on which to run the channel.
     */
    private final Connection connection;

    /**
     * Packet type to use
     */
    private final PacketType packetType;

    /**
     * Tracer object, or null if none is being used
     */
    private Tracer tracer;
    
    /**
     * True to always send a reply, even if the request
     * was a broadcast, or an error message otherwise
     * normally excluded by the protocol.
     */
    private boolean alwaysRespond;
    
    /**
     * Reporter for trace and logging information
     */
    private final Reporter reporter;


    /**
     * Constructor for the ModbusChannel class
     * 
     * @param connection
     *            Connection on which to run the channel
     * @param packetType
     *            Packet (framing) type to use
     * @param alwaysRespond
     *            True to always send a reply, even for broadcast messages
     * @param reporter
     *            Reporter (if any) for trace and logging information
     */
    public ModbusChannel
    (Connection connection, PacketType packetType, 
     boolean alwaysRespond, Reporter reporter)
    {
        this.connection = connection;
        this.packetType = packetType;
        this.alwaysRespond = alwaysRespond;
        // A null reporter is replaced, so reporter is never null afterwards.
        this.reporter = (reporter == null) ? new DummyReporter() : reporter;
    }


    /**
     * Set the Tracer for protocol tracing
     * 
     * @param tracer
     *            Tracer
     */
    public void setTracer (Tracer tracer)
    {
        this.tracer = tracer;
    }


    /**
     * Discard input on the connection of this channel.
     * Each message already received is traced as discarded, until
     * no more input is available.
     * 
     * @param connection
     *            The connection on which old input is to be discarded
     * @throws InterruptedException
     *            if an interrupt flag is set for the current thread
     */
    private void discardInput (Connection connection)
    throws InterruptedException
    {
        final int timeout = packetType.getTimeout ();
        while (true)
        {
            try
            {
                // A zero timeout makes receiveRequest return only what has already arrived. The
                // loop stops at the first IOException, which includes a timeout.
                packetType.setTimeout (0);
                packetType.receiveRequest (connection, tracer, null);
                ModbusMessage.traceDiscard 
                    (tracer, "S401", "Unexpected");
            }
            catch (IOException ex)
            {
                break;
            }
            finally
            {
                // This runs after every attempt, so the channel always leaves with the timeout it
                // had before.
                packetType.setTimeout (timeout);
            }
        }
    }


    /**
     * Receive a request, and return the Transaction for it.
     * 
     * @return A Transaction object corresponding to the request received
     * @throws InterruptedException if interrupted while waiting
     * @throws InterruptedIOException if no message received before timeout
     * @throws IOException if the channel is closed
     */
    public ModbusTransaction receiveRequest ()
    throws InterruptedException, IOException, InterruptedIOException
    {
        ModbusMessage request = packetType.receiveRequest (connection, tracer, null);
        // The transaction is created with no response handler.
        return new ModbusTransaction (request, reporter, null);
    }


    /**
     * Send a response.
     * This method cleans up the channel after sending the message.
     * 
     * @param transaction
     *            The transaction to send a response for
     * @throws InterruptedException if interrupted while waiting
     * @throws IOException if the channel is closed
     */
    public void send (ModbusTransaction transaction)
    throws InterruptedException, IOException
    {
        int errorCode;
        
        // Without transaction IDs a response cannot be matched to its request, so leftover input
        // is cleared before replying.
        if (!packetType.hasTransactionIds ())
            discardInput (connection);
        ModbusMessage response = transaction.getResponse ();
        // If normal responses are not always to be sent ...
        if (!alwaysRespond)
        {
            // Discard responses to a broadcast
            if (response.getSlaveId () == 0)
            {
                // An exception 11 response to a broadcast gets no interpretation trace, only the
                // explanation.
                if (response.isError () && 
                    response.getErrorCode () != 11)
                    response.traceInterpretation ();
                response.traceExplanation
                    ("S402", "Response not sent: Request was broadcast");
                // Every return path ends the trace transaction, so a new early return must do the
                // same.
                if (tracer != null)
                    tracer.endTransaction ();
                return;
            }
            // Discard certain exception responses
            if (response.isError ())
            {
                errorCode = response.getErrorCode ();
                // Discard Gateway exceptions.
                if (errorCode == 10 ||
                    errorCode == 11)
                {
                    response.traceInterpretation ();
                    response.traceExplanation
                        ("S403", "Response not sent: Exception 10/11");
                    if (tracer != null)
                        tracer.endTransaction ();
                    return;
                }
            }
        }
        // This is reached for all normal responses, and for every response when alwaysRespond is
        // set.
        packetType.send (connection, response);
        if (tracer != null)
            tracer.endTransaction ();
    }
}
