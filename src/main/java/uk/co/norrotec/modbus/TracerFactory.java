/*
 * Creates a Tracer for a Reporter and releases a Tracer that is no longer needed.
 */
package uk.co.norrotec.modbus;

import uk.co.norrotec.util.Reporter;

public interface TracerFactory {

  Tracer createTracer (Reporter reporter);

  void deleteTracer (Tracer tracer);
}
