package uk.co.norrotec.util;

/**
 * Formats measurements with their units.
 */
public final class Metric {
	private Metric() {
	}

	/**
	 * @return a time in nanoseconds in the largest unit that keeps it at 1 or over, e.g. "12.3 ms"
	 */
	public static String formatNanoTime(long nanos) {
		long abs = Math.abs(nanos);
		if (abs >= 1000000000L) return String.format("%.3g s", nanos / 1e9);
		if (abs >= 1000000L) return String.format("%.3g ms", nanos / 1e6);
		if (abs >= 1000L) return String.format("%.3g us", nanos / 1e3);
		return nanos + " ns";
	}
}
