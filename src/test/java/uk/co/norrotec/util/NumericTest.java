/*
 * Tests Numeric types, values and patterns. It checks range and format checks when parsing, value
 * text in a radix in both directions, equality and hashing of values and patterns, and
 * Numeric.matches on arrays that contain undefined entries. Each refusal is expected as a
 * ValueException whose message names the type.
 */
package uk.co.norrotec.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static uk.co.norrotec.util.Numeric.Type.*;

import java.util.Arrays;

import org.junit.Test;

public class NumericTest {
	/**
	 * Fails if the text parses. Otherwise the ValueException message must contain the type's name,
	 * and the message is shown if it doesn't.
	 */
	private static void rejects(Numeric.Type type, String text, int radix) {
		try {
			type.parseValue(text, radix);
			fail(type + " took " + text);
		} catch (ValueException e) {
			assertTrue(e.getMessage(), e.getMessage().contains(type.name()));
		}
	}

	@Test
	public void rangeChecks() throws ValueException {
		assertEquals(-32768, int16.createValue(-32768).getLongValue());
		assertEquals(65535.0, uint16.createValue(65535).getDoubleValue(), 0);
		rejects(uint16, "65536", 10);
		rejects(uint16, "-1", 10);
		rejects(int16, "32768", 10);
		rejects(int1, "2", 10);
		// "100" in radix 16 is 256, one past the uint8 maximum of 255.
		rejects(uint8, "100", 16);
		rejects(uint8, "zz", 16);
		rejects(int16, "1.5", 10);
		// 1e39 is beyond float32's largest value, about 3.4e38, but float64 holds it. Read with
		// radix 16, "1e39" still means 1 × 10^39, so float text here is taken as decimal whatever
		// the radix.
		rejects(float32, "1e39", 10);
		assertEquals(1e39, float64.parseValue("1e39", 16).getDoubleValue(), 0);
	}

	@Test
	public void radixTextBothWays() throws ValueException {
		// Each case parses the text in its radix, prints it back the same, prints the decimal
		// form, and parses that form to an equal value. For example, uint16 1000000000000001 in
		// binary is 32768 + 1 = 32769.
		String[][] cases = { // type, radix, text, decimal text
				{ "int16", "16", "FFFF", "-1" }, { "uint16", "2", "1000000000000001", "32769" },
				{ "uint8", "8", "377", "255" }, { "int32", "16", "80000000", "-2147483648" },
				{ "uint64", "16", "FFFFFFFFFFFFFFFF", "18446744073709551615" },
				{ "int1", "16", "1", "1" }, { "float32", "16", "0.1", "0.1" }, { "float64", "2", "-2.5E-7", "-2.5E-7" } };
		for (String[] c : cases) {
			Numeric.Type type = Numeric.Type.valueOf(c[0]);
			int radix = Integer.parseInt(c[1]);
			Numeric.Value v = type.parseValue(c[2], radix);
			assertEquals(c[2], v.toString(radix));
			assertEquals(c[3], v.toString(10));
			assertEquals(v, type.parseValue(c[3], 10));
		}
		// Blank text gives the undefined value, and both the undefined value and the empty pattern
		// print as an empty string.
		assertEquals(uint16.undef, uint16.parseValue(" ", 16));
		assertEquals("", uint16.undef.toString(16));
		assertEquals(uint16.emptyPattern, uint16.parsePattern("", 10));
		assertEquals("", uint16.emptyPattern.toString(10));
		// A pattern parsed in radix 10 prints in radix 16: 123 = 7 × 16 + 11, so "7B".
		assertEquals("7B", uint16.parsePattern("123", 10).toString(16));
	}

	@Test
	public void valuesAndPatterns() throws ValueException {
		// Values with equal type and number are equal and hash alike. The same number in another
		// type, the undefined value and a Pattern holding the value are all unequal to it.
		Numeric.Value five = uint16.createValue(5);
		assertTrue(Arrays.equals(new Numeric.Value[] { five, uint16.undef }, new Numeric.Value[] { uint16.createValue(5), uint16.undef }));
		assertEquals(Arrays.hashCode(new Numeric.Value[] { five }), Arrays.hashCode(new Numeric.Value[] { uint16.createValue(5) }));
		assertNotEquals(five, int16.createValue(5));
		assertNotEquals(five, uint16.undef);
		assertNotEquals(new Numeric.Pattern(five), five);
		assertTrue(new Numeric.Pattern(five).matches(five));
		assertFalse(new Numeric.Pattern(five).matches(uint16.createValue(6)));
		// A pattern with a value does not match undef. The empty pattern matches anything, and a
		// pattern built from undef equals the empty pattern.
		assertFalse(new Numeric.Pattern(five).matches(uint16.undef));
		assertTrue(uint16.emptyPattern.matches(five));
		assertTrue(uint16.emptyPattern.matches(uint16.undef));
		assertEquals(uint16.emptyPattern, new Numeric.Pattern(uint16.undef));
	}

	@Test
	public void matchesInEitherOrder() throws ValueException {
		// Undefined entries match anything, and arrays of all-undefined entries, of any length or
		// empty, match data both ways. Defined entries must agree: data and other differ at index
		// 1. A defined entry with nothing to match it also fails, as when data is compared with
		// its own first two values.
		Numeric.Value[] data = { int1.createValue(1), int1.createValue(0), int1.createValue(1) };
		Numeric.Value[] other = { int1.createValue(1), int1.createValue(1), int1.createValue(1) };
		Numeric.Value[] partly = { int1.createValue(1), int1.undef, int1.createValue(1) };
		Numeric.Value[][] any = { int1.createUndefArray(3), int1.createUndefArray(5), {} };
		for (Numeric.Value[] e : any) {
			assertTrue(Numeric.matches(e, data));
			assertTrue(Numeric.matches(data, e));
		}
		assertTrue(Numeric.matches(data, data.clone()));
		assertTrue(Numeric.matches(partly, data));
		assertTrue(Numeric.matches(other, partly));
		assertFalse(Numeric.matches(data, other));
		assertFalse(Numeric.matches(data, Arrays.copyOf(data, 2)));
		assertFalse(Numeric.matches(Arrays.copyOf(other, 2), partly));
	}
}
