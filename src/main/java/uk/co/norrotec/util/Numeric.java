package uk.co.norrotec.util;

/**
 * Typed numeric values (which may be undefined), patterns that match them, and their text in a radix.
 */
public final class Numeric {
	private Numeric() {
	}

	/**
	 * The value types. Integers are held in a long: uint64 keeps its 64 bits there, so its values
	 * above Long.MAX_VALUE are negative longs. Floats are held in a double.
	 */
	public enum Type {
		int1(1, false, false),
		uint8(8, false, false),
		int16(16, true, false),
		uint16(16, false, false),
		int32(32, true, false),
		uint32(32, false, false),
		int64(64, true, false),
		uint64(64, false, false),
		float32(32, true, true),
		float64(64, true, true);

		/** The undefined value of this type. */
		public final Value undef;
		/** The pattern that matches any value. */
		public final Pattern emptyPattern;
		private final int bits;
		private final boolean signed;
		private final boolean isFloat;
		private final long min;
		private final long max;

		Type(int bits, boolean signed, boolean isFloat) {
			this.bits = bits;
			this.signed = signed;
			this.isFloat = isFloat;
			if (bits == 64 || isFloat) {
				min = Long.MIN_VALUE;
				max = Long.MAX_VALUE;
			} else if (signed) {
				min = -(1L << (bits - 1));
				max = (1L << (bits - 1)) - 1;
			} else {
				min = 0;
				max = (1L << bits) - 1;
			}
			undef = new Value(this, false, 0, 0);
			emptyPattern = new Pattern(undef);
		}

		/**
		 * @return the size in bytes: 1 for int1 and uint8, 2, 4 or 8 for the others
		 */
		public int getSize() {
			return (bits + 7) / 8;
		}

		public boolean isSigned() {
			return signed;
		}

		public boolean isFloat() {
			return isFloat;
		}

		/**
		 * @throws ValueException if v is outside the type's range
		 */
		public Value createValue(long v) throws ValueException {
			if (isFloat) return createValue((double) v);
			if (v < min || v > max)
				throw new ValueException(v + ": Out of range for " + this + " (" + min + " to " + max + ")");
			return new Value(this, true, v, this == uint64 ? unsignedToDouble(v) : v);
		}

		/**
		 * @throws ValueException if v is outside the type's range, or is not whole for an integer type
		 */
		public Value createValue(double v) throws ValueException {
			if (!isFloat) {
				if (v != Math.rint(v) || Double.isInfinite(v))
					throw new ValueException(v + ": Not a whole number");
				return createValue((long) v);
			}
			if (this == float32) {
				if (Math.abs(v) > Float.MAX_VALUE && !Double.isInfinite(v))
					throw new ValueException(v + ": Out of range for float32");
				v = (float) v;
			}
			return new Value(this, true, (long) v, v);
		}

		/**
		 * @return n undefined values
		 */
		public Value[] createUndefArray(int n) {
			Value[] values = new Value[n];
			java.util.Arrays.fill(values, undef);
			return values;
		}

		/**
		 * Reads a value. Integers may be in radix 2, 8, 10 or 16; outside radix 10 the text gives the
		 * type's bits, so "FFFF" is -1 as an int16. Floats and int1 are decimal whatever the radix.
		 *
		 * @return the value; the undefined value for empty text
		 * @throws ValueException if the text is not a value of this type
		 */
		public Value parseValue(String text, int radix) throws ValueException {
			text = text.trim();
			if (text.isEmpty()) return undef;
			try {
				if (isFloat) return createValue(Double.parseDouble(text));
				if (radix == 10 || this == int1) {
					if (this == uint64) return createValue(Long.parseUnsignedLong(text));
					return createValue(Long.parseLong(text));
				}
				long u = Long.parseUnsignedLong(text, radix);
				if (bits < 64) {
					if (u >>> bits != 0)
						throw new ValueException(text + ": Out of range for " + this);
					if (signed) u = u << (64 - bits) >> (64 - bits);
				}
				return createValue(u);
			} catch (NumberFormatException e) {
				throw new ValueException(text + ": Not a valid " + this + " value");
			}
		}

		/**
		 * @return the pattern the text gives, as parseValue reads it; the empty pattern for empty text
		 */
		public Pattern parsePattern(String text, int radix) throws ValueException {
			return new Pattern(parseValue(text, radix));
		}

		private String format(long v, int radix) {
			if (radix == 10 || this == int1)
				return this == uint64 ? Long.toUnsignedString(v) : Long.toString(v);
			long mask = bits == 64 ? -1 : (1L << bits) - 1;
			return Long.toUnsignedString(v & mask, radix).toUpperCase();
		}

		private static double unsignedToDouble(long v) {
			return v >= 0 ? v : (v >>> 1 | (v & 1)) * 2.0;
		}
	}

	/**
	 * What values and patterns have in common.
	 */
	public interface PatVal {
		Type getType();
	}

	/**
	 * A value of a type, or the type's undefined value.
	 */
	public static final class Value implements PatVal {
		private final Type type;
		private final boolean defined;
		private final long longValue;
		private final double doubleValue;

		private Value(Type type, boolean defined, long longValue, double doubleValue) {
			this.type = type;
			this.defined = defined;
			this.longValue = longValue;
			this.doubleValue = doubleValue;
		}

		@Override
		public Type getType() {
			return type;
		}

		/**
		 * @return the value (a float is cut to a whole number); 0 when undefined
		 */
		public long getLongValue() {
			return longValue;
		}

		/**
		 * @return the value; 0 when undefined
		 */
		public double getDoubleValue() {
			return doubleValue;
		}

		public boolean isUndefined() {
			return !defined;
		}

		/**
		 * @return the text parseValue reads back: no prefix, hex in upper case; "" when undefined
		 */
		public String toString(int radix) {
			if (!defined) return "";
			if (type.isFloat) return type == Type.float32 ? Float.toString((float) doubleValue) : Double.toString(doubleValue);
			return type.format(longValue, radix);
		}

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof Value)) return false;
			Value v = (Value) o;
			return type == v.type && defined == v.defined && longValue == v.longValue
					&& Double.doubleToLongBits(doubleValue) == Double.doubleToLongBits(v.doubleValue);
		}

		@Override
		public int hashCode() {
			return java.util.Objects.hash(type, defined, longValue, doubleValue);
		}
	}

	/**
	 * A pattern: one value to match exactly, or, when that value is undefined, any value.
	 */
	public static final class Pattern implements PatVal {
		private final Value value;

		public Pattern(Value value) {
			this.value = value;
		}

		@Override
		public Type getType() {
			return value.type;
		}

		public boolean matches(Value v) {
			return value.isUndefined() || value.equals(v);
		}

		/**
		 * @return the text parsePattern reads back; "" for the empty pattern
		 */
		public String toString(int radix) {
			return value.toString(radix);
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof Pattern && value.equals(((Pattern) o).value);
		}

		@Override
		public int hashCode() {
			return value.hashCode() + 1;
		}
	}

	/**
	 * Compares expected and actual data, in either order. An undefined value takes no part, and an
	 * array that is empty or all undefined (expected data left out or not compared) matches
	 * anything. Otherwise the lengths and the defined values must agree.
	 */
	public static boolean matches(Value[] a, Value[] b) {
		if (allUndefined(a) || allUndefined(b)) return true;
		if (a.length != b.length) return false;
		for (int i = 0; i < a.length; i++) {
			if (!a[i].isUndefined() && !b[i].isUndefined() && !a[i].equals(b[i])) return false;
		}
		return true;
	}

	private static boolean allUndefined(Value[] values) {
		for (Value v : values) {
			if (!v.isUndefined()) return false;
		}
		return true;
	}
}
