package uk.co.norrotec.util;

/**
 * Helpers for byte arrays.
 */
public final class Bytes {
	private Bytes() {
	}

	/**
	 * @return the bytes as two hex digits each, separated by spaces, e.g. "01 0A FF"
	 */
	public static String toHexString(byte[] data, int offset, int length) {
		StringBuilder builder = new StringBuilder(length * 3);
		for (int i = offset; i < offset + length; i++) {
			if (i > offset) builder.append(' ');
			builder.append(String.format("%02X", data[i] & 0xFF));
		}
		return builder.toString();
	}
}
