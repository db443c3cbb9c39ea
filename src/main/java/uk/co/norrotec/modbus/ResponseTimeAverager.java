package uk.co.norrotec.modbus;

public class ResponseTimeAverager implements ResponseTimeMonitor {

  private long average;
  private long deviation;
  private long weight;

  private long maxWeight;

  /**
   * Create an averager whose weighting of past responses is capped at 20.
   */
  public ResponseTimeAverager() {
    average = 0;
    deviation = 0;
    weight = 0;
    maxWeight = 20;
  }

  /**
   * @return The average response time (in nanoseconds).
   */
  synchronized public long getAverage() {
    return average;
  }

  /**
   * @return The average deviation from the average response time (in nanoseconds).
   */
  synchronized public long getDeviation() {
    return deviation;
  }

  /* (non-Javadoc)
   * @see uk.co.norrotec.modbus.ResponseTimeMonitor#inform(long)
   */
  @Override
  synchronized public void inform(final long timeResponse) {
    // The first sample sets the average directly, with zero deviation.
    if (weight == 0) {
      average = timeResponse;
      deviation = 0;
      weight = 1;
    } else {
      if (weight < maxWeight) {
      	++weight;
      }
      long dev = timeResponse - average;
      long devdev = Math.abs(dev) - deviation;
      // Weight grows to 20 and then stays there. At that point, average 100 ms and sample 120 ms
      // gives 101 ms. Integer division truncates toward zero.
      average = average + dev / weight;
      deviation = deviation + devdev / weight;
    }
  }

  /**
   * Initialise values so that it starts again.
   */
  synchronized public void reset() {
    average = 0;
    deviation = 0;
    weight = 0;
  }

}
