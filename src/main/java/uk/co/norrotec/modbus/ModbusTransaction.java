package uk.co.norrotec.modbus;

import uk.co.norrotec.util.Metric;
import uk.co.norrotec.util.Reporter;

/**
 * This class holds details of a Modbus transaction.
 */
public class ModbusTransaction {

  /**
   * Lifecycle: NEW, then optionally READY, then ACTIVE. ACTIVE may go to TO_BE_RETRIED and back to
   * ACTIVE. COMPLETED, FAILED and TIMED_OUT are the finished states tested by isFinished.
   */
  public enum State {
    NEW, READY, TO_BE_RETRIED, ACTIVE, COMPLETED, FAILED, TIMED_OUT,
  };

  private final int id;
  private final ModbusMessage request;
  private final ModbusResponseHandler responseHandler;

  private final Reporter reporter;

  private ResponseTimeMonitor responseTimeMonitor;
  private ModbusMessage response;
  private ModbusException exception;

  /**
   * These hold System.nanoTime values, which only mean something as differences. Zero in
   * timeRequest or timeResponse means "not recorded".
   */
  private long timeStart;
  private long timeRequest;
  private long timeResponse;

  private int maxAttempts;
  private int attemptsMade;

  // The response timeout for this transaction, in nanoseconds.
  private long responseTimeout;

  /**
   * Volatile so that a thread calling getState or isFinished without the lock sees changes made by
   * the thread that drives the transaction.
   */
  private volatile State state;

  public ModbusTransaction(final ModbusMessage request, final Reporter reporter,
      final ModbusResponseHandler responseHandler) {
    if (reporter == null) {
      throw new NullPointerException("reporter must not be null");
    }
    // The request must not be null. Its transaction id is captured once, here.
    this.id = request.getTransId();
    this.request = request;
    this.reporter = reporter;
    this.responseHandler = responseHandler;
    responseTimeMonitor = null;
    response = null;
    exception = null;
    timeStart = System.nanoTime();
    timeRequest = timeStart;
    timeResponse = 0;
    // By default there is one attempt, so there are no retries.
    maxAttempts = 1;
    attemptsMade = 0;
    // The default response timeout is one second (1,000,000,000 ns).
    responseTimeout = 1000000000L;
    state = State.NEW;

  }

  public ModbusTransaction(final ModbusMessage request, final Reporter reporter) {
    this(request, reporter, null);
  }

  /**
   * Supply a monitor to be informed of response times.
   * 
   * @param responseTimeMonitor
   */
  public void setResponseTimeMonitor(final ResponseTimeMonitor responseTimeMonitor) {
    this.responseTimeMonitor = responseTimeMonitor;
  }

  /**
   * Inform the monitor, if any, that a response was received.
   */
  private void informResponseTimeMonitor() {
    if (responseTimeMonitor != null) {
      long delta = timeResponse - timeRequest;
      // A zero interval is not reported, so it cannot pull the monitor's average down.
      if (delta != 0) {
        assert reporter.debug("informResponseTimeMonitor %d %s", 
            id, Metric.formatNanoTime(delta));
        responseTimeMonitor.inform(delta);
      }
    }
  }

  /**
   * @return Whether a response handler was supplied.
   */
  public boolean hasResponseHandler() {
    return responseHandler != null;
  }

  /**
   * @return The transaction id.
   */
  public int getId() {
    return id;
  }

  /**
   * @return The reporter.
   */
  public Reporter getReporter() {
    return reporter;
  }

  /**
   * @return The state of the transaction.
   */
  public State getState() {
    return state;
  }

  /**
   * @return True if finished.
   */
  public boolean isFinished() {
    return state == State.COMPLETED || state == State.FAILED || state == State.TIMED_OUT;
  }

  /**
   * @return True if new.
   */
  public boolean isNew() {
    return state == State.NEW;
  }

  /**
   * @return True if ready.
   */
  public boolean isReady() {
    return state == State.READY;
  }

  /**
   * @return Whether to be retried.
   */
  public boolean isToBeRetried() {
    return state == State.TO_BE_RETRIED;
  }

  /**
   * @return Whether timed out.
   */
  public boolean isTimedOut() {
    return state == State.TIMED_OUT;
  }

  /**
   * @return True if active.
   */
  public boolean isActive() {
    return state == State.ACTIVE;
  }

  /**
   * @return True if completed.
   */
  public boolean isCompleted() {
    return state == State.COMPLETED;
  }

  /**
   * @return True if failed.
   */
  public boolean isFailed() {
    return state == State.FAILED;
  }

  /**
   * Sets the state to ready for processing.
   */
  public void setReady() {
    if (state != State.NEW) {
      throw new IllegalStateException(state.toString());
    }
    state = State.READY;
  }

  /**
   * Inform the waiter that the transaction has finished, whether or not it completed normally.
   */
  private void informWaiter() {
    // With a handler, the handler is called on the thread that finishes the transaction and no
    // notifyAll happens. That is why waitUntilFinished refuses to run when a handler is present.
    if (responseHandler != null) {
      responseHandler.handleResponse(this);
    } else {
      // The state has already been set to a finished value, so the wait loop in waitUntilFinished
      // sees it when it wakes.
      synchronized (this) {
        notifyAll();
      }
    }
  }

  /**
   * Called by the setResponse methods. Sets the state to COMPLETED and informs anyone waiting.
   */
  private void setCompleted() {
    assert state == State.ACTIVE || state == State.TO_BE_RETRIED : state;
    state = State.COMPLETED;
    exception = null;
    informWaiter();
  }

  /**
   * Call this method when the transaction has been properly issued. Sets state to ACTIVE, and
   * updates the attempts count.
   */
  public void setActive() {
    if (state != State.NEW && state != State.READY && state != State.TO_BE_RETRIED) {
      throw new IllegalStateException(state.toString());
    }
    // attemptsMade counts issued attempts. With maxAttempts 3, three setActive calls succeed and a
    // fourth throws.
    if (attemptsMade >= maxAttempts) {
      throw new IllegalStateException("attemptsMade " + attemptsMade + " >= maxAttempts "
          + maxAttempts);
    }
    state = State.ACTIVE;
    ++attemptsMade;
    assert reporter.debug("setActive %d %d", id, attemptsMade);
  }

  /**
   * Call this method when no response received within the timeout period. If 'retry' is true and
   * there are still attempts remaining, sets the state to TO_BE_RETRIED and returns. Otherwise sets
   * the state to TIMED_OUT and informs any waiter.
   * 
   * If an exception has already been set, or a response already received, that is used as the
   * failure response. Otherwise a timeout exception is set as the response.
   * 
   * @param retry
   */
  public void setTimedOut(final boolean retry) {
    assert reporter.debug("setTimedOut %d %s", id, state);
    if (state != State.ACTIVE && state != State.READY && state != State.TO_BE_RETRIED) {
      throw new IllegalStateException(state.toString());
    }
    // With maxAttempts 3 and attemptsMade 1, the state becomes TO_BE_RETRIED. Once attemptsMade is
    // 3, the transaction times out even if retry is true.
    if (retry && attemptsMade < maxAttempts) {
      // Do nothing here - someone else will retransmit the request.
      state = State.TO_BE_RETRIED;
    } else {
      // An exception set earlier, for example from a code 11 exception response, is kept rather
      // than replaced.
      if (exception == null) {
        // Create a synthetic timeout exception.
        exception = new ModbusException(11, "I120", "Timed out");
      }

      if (response == null) {
        // The synthetic exception response has the error bit (0x80) set in the function code and a
        // single data byte of 11, matching the error code above.
        response = new ModbusMessage(false, request.getSlaveId(), request.getFunctionCode()
            | 0x80, request.getTransId(), new byte[] {11}, request.getTracer());
        response.setException(exception);
      }
      state = State.TIMED_OUT;
      informWaiter();
    }
  }

  /**
   * If a response handler has been supplied, then a runtime exception is thrown. Otherwise, this
   * method blocks the calling thread, until the transaction finishes, either by completing
   * normally or being marked as failed or timed out.
   * 
   * @throws InterruptedException
   */
  public void waitUntilFinished() throws InterruptedException {
    if (responseHandler != null) {
      throw new IllegalStateException("waitUntilFinished called when response handler supplied");
    }
    synchronized (this) {
      assert reporter.debug("waitUntilFinished %d %s", id, state);
      // The loop re-checks after every wake-up, so a spurious wake-up cannot end the wait early.
      while (!isFinished()) {
        wait();
      }
      assert reporter.debug("waitUntilFinished %d done", id);
    }
  }

  /**
   * @return The request for this transaction.
   */
  public ModbusMessage getRequest() {
    return request;
  }

  /**
   * @return The response for this transaction, or null if none.
   */
  public ModbusMessage getResponse() {
    return response;
  }

  /**
   * Returns true based on some simple tests for compatibility between the request and a received
   * response. This transaction must not be in state NEW or READY. This routine checks that the
   * slaveId and function code match, and that the transaction id matches if the message provides a
   * non-zero transaction id.
   * 
   * @param response The received response.
   * @return True if the response matches the request.
   */
  public boolean doesMatchResponse(final ModbusMessage response) {
    if (state == State.NEW || state == State.READY) {
      throw new IllegalStateException(state.toString());
    }
    if (response.getSlaveId() != request.getSlaveId()) {
      return false;
    }

    // Use the transaction id in the response, if present, to match it to
    // a specific transaction. Otherwise just use the function code and
    // slave id.
    int transId = response.getTransId();
    // A zero transaction id is treated as absent, so only the slave id and function code decide
    // the match.
    if (transId != 0 && transId != id) {
      return false;
    }
    // The error bit is masked off so that an exception response still matches its request.
    if ((response.getFunctionCode() & 0x7f) != request.getFunctionCode()) {
      return false;
    }
    return true;
  }

  /**
   * If the response is an exception code then set the state to FAILED and notify any waiter. Assume
   * a protocol processor has already checked that the response matches the request.
   * 
   * @param response The received response message.
   */
  public void setResponse(final ModbusMessage response) {
    // This assert runs only when assertions are enabled. The state check below always runs.
    assert doesMatchResponse(response);
    // It is an error to set the response while the transaction state
    // is NEW or READY. However, the response can be set after the
    // transaction has finished (for example, a late response arriving
    // after a timeout); such a response is ignored.
    if (state == State.NEW || state == State.READY) {
      throw new IllegalStateException(state.toString());
    }
    // The time is recorded and the monitor informed even for a late response that is then ignored.
    setTimeResponse();
    informResponseTimeMonitor();
    if (isFinished()) {
      // Already timed out, or a duplicate response: ignore it.
      return;
    }
    assert state == State.ACTIVE || state == State.TO_BE_RETRIED : state;
    // The stored copy carries the request's transaction id, not the one received.
    this.response =
        new ModbusMessage(false, response.getSlaveId(), response.getFunctionCode(),
            request.getTransId(), response.getData(), response.getTracer());
    if (response.isError()) {
      exception = new ModbusException(response);
      this.response.setException(exception);
      // Exception code 11 from the device is handled as a timeout, so it is retried if attempts
      // remain.
      if (exception.getErrorCode() == 11) {
        setTimedOut(true);
      } else {
        state = State.FAILED;
        informWaiter();
      }
    } else {
      setCompleted();
    }
    assert state == State.TIMED_OUT || state == State.TO_BE_RETRIED || state == State.FAILED
        || state == State.COMPLETED : state;
  }

  /**
   * Sets the response from an array of raw bytes.
   * 
   * @param data
   * @param tracing
   */
  public void setResponse(final byte[] data, final Tracer.Tracing tracing) {
    // Unlike the message overload, this one throws for a late response instead of ignoring it.
    if (state != State.ACTIVE) {
      throw new IllegalStateException(state.toString());
    }
    response = new ModbusMessage(false, request.getSlaveId(), request.getFunctionCode(), request
        .getTransId(), data, request.getTracer());
    response.setTracing(tracing);
    setTimeResponse();
    informResponseTimeMonitor();
    setCompleted();
  }

  /**
   * Sets the response to a constructed ModbusMessage.
   */
  public void setResponse() {
    if (state != State.ACTIVE) {
      throw new IllegalStateException(state.toString());
    }
    MessageBuilder builder = new MessageBuilder();
    // Some functions have the same response as the request. In these
    // cases, just send the request data back again.
    switch (request.getFunctionCode()) {

      // For these function codes the response data is identical to the request data.
      case 6:
      case 22: // Fc22 Mask write register
      case 5: // Fc05 Force single coil
      case 8: // Fc08 Diagnostic
        builder.addData(request.getData());
        break;

      case 15: // fc15 Force multiple coils
      case 16: { // fc16 Preset multiple registers
        // The response echoes the starting address and quantity
        // from the request.
        builder.addInt(request.getInt(0));
        // Offsets 0 and 2 are the first two fields of the request data.
        builder.addInt(request.getInt(2));
        break;
      }
    }
    /* Construct a new message */
    response =
        new ModbusMessage(false, request.getSlaveId(), request.getFunctionCode(), request
            .getTransId(), builder.getData(), request.getTracer());
    // Function codes not listed above produce a response with empty data. The monitor is not
    // informed here.
    setTimeResponse();
    setCompleted();
  }

  /**
   * Sets an exception response, and mark the transaction as FAILED. This does not attempt to send
   * anything out.
   * 
   * @param ex The exception causing the failure.
   */
  public void setException(final ModbusException ex) {
    if (state != State.ACTIVE) {
      throw new IllegalStateException(state.toString());
    }
    exception = ex;
    // Only the low 8 bits of the error code fit in the single data byte.
    response =
        new ModbusMessage(false, request.getSlaveId(), request.getFunctionCode()
            | 0x80, request.getTransId(), new byte[] {
            (byte) exception.getErrorCode()}, request.getTracer());
    response.setException(exception);
    setTimeResponse();
    state = State.FAILED;
    informWaiter();
  }

  /**
   * @return The exception supplied with the transaction, if any.
   */
  public ModbusException getException() {
    return exception;
  }

  /**
   * @param maxAttempts The maximum number of attempts (i.e. the number of retries plus one).
   */
  public void setMaxAttempts(final int maxAttempts) {
    // This resets the attempt count, so calling it after setActive restores the full number of
    // attempts.
    attemptsMade = 0;
    this.maxAttempts = maxAttempts;
  }

  /**
   * @return The maximum number of attempts (i.e. the number of retries plus one).
   */
  public int getMaxAttempts() {
    return maxAttempts;
  }

  /**
   * @return The number of attempts made so far.
   */
  public int getAttemptsMade() {
    return attemptsMade;
  }

  /**
   * Sets the times when the request was made, and the response was received both to zero.
   */
  public void clearTimeRequest() {
    // With timeRequest at 0, getAgeRequest returns 0 and a response is timed from construction.
    timeRequest = 0;
    timeResponse = 0;
  }

  /**
   * Records the current time in timeRequest, and sets timeResponse to zero.
   */
  public void setTimeRequest() {
    timeRequest = System.nanoTime();
    timeResponse = 0;
  }

  /**
   * @return The time, in nanoseconds, for which the transaction has existed. About 292 years can be
   *         represented by a long, so overflow is not a concern.
   */
  public long getAge() {
    return System.nanoTime() - timeStart;
  }

  /**
   * @return The time, in nanoseconds, for which the transaction has been awaiting a response.
   */
  public long getAgeRequest() {
    if (timeRequest == 0) {
      return 0;
    }
    return System.nanoTime() - timeRequest;
  }

  /**
   * Records the current time in timeResponse.
   */
  private void setTimeResponse() {
    timeResponse = System.nanoTime();
    // After clearTimeRequest, the response time is measured from timeStart.
    if (timeRequest == 0) {
      timeRequest = timeStart;
    }
  }

  /**
   * @return The difference between the times when the response was received and the request was
   *         sent, or zero if no response has been received.
   */
  public long getResponseTime() {
    if (timeResponse == 0) {
      return 0;
    }
    return timeResponse - timeRequest;
  }

  /**
   * Set the response timeout for this transaction.
   * 
   * @param responseTimeout
   */
  public void setResponseTimeout(final long responseTimeout) {
    this.responseTimeout = responseTimeout;
  }

  /**
   * @return The response timeout for this transaction.
   */
  public long getResponseTimeout() {
    return responseTimeout;
  }

}
