/*
 * Round-trips values through Xml.Saver and Xml.load, and checks the line numbers in load errors.
 * Each tag maps to a typed loader whose receiver appends to the shared list got, which is compared
 * with the expected values in document order.
 */
package uk.co.norrotec.xml;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import uk.co.norrotec.util.Numeric;
import uk.co.norrotec.util.ValueException;

public class XmlTest {
	private final List<Object> got = new ArrayList<>();

	private <T> Xml.Receiver<T> add() {
		return got::add;
	}

	/** Loads each known child into got; the root's text and cleanup are added last. */
	private class Root extends Xml.AbstractLoader {
		@Override
		public Xml.Loader startChild(String tag) {
			switch (tag) {
			case "s": return new Xml.StringLoader(add());
			case "i": return new Xml.IntegerLoader(-5, 300, add());
			case "h": return new Xml.IntegerLoader(0, 255, 16, add());
			case "b": return new Xml.BooleanLoader(add());
			case "bits": return new Xml.BitArrayLoader(add());
			case "n": return new Xml.NumericLoader(Numeric.Type.int16, 16, true, add());
			case "p": return new Xml.NumericPatternLoader(Numeric.Type.uint16, 2, add());
			case "a": return new Xml.NumericArrayLoader(Numeric.Type.uint8, 16, true, add());
			// Reusing this loader lets a group's children land in got directly, and its end and
			// cleanup add their own entries right after them.
			case "group": return this;
			// Unknown tags get no loader, so their text and children are skipped; the <other>
			// element in errorsGiveTheirLine holds a bad integer yet raises nothing.
			default: return null;
			}
		}

		@Override
		public void end(String text) {
			got.add("end:" + text);
		}

		@Override
		public void cleanup() {
			got.add("cleanup");
		}
	}

	private void load(String xml) throws IOException, ValueException {
		Xml.load(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), new Root());
	}

	@Test
	public void savedValuesLoadBack() throws Exception {
		Numeric.Value[] bits = { Numeric.Type.int1.createValue(1), Numeric.Type.int1.undef, Numeric.Type.int1.createValue(0) };
		Numeric.Value[] bytes = { Numeric.Type.uint8.createValue(0xAB), Numeric.Type.uint8.undef, Numeric.Type.uint8.createValue(7) };
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (Xml.Saver saver = new Xml.Saver(out, "doc")) {
			saver.saveValue("s", "a <b> & c");
			saver.saveValue("unknown", Thread.State.NEW);
			saver.saveValue("group", s -> {
				s.saveValue("i", -5);
				s.saveValue("h", 0xFE, 16);
			});
			saver.saveValue("b", true);
			saver.saveBitArrayValue("bits", bits);
			saver.saveValue("n", Numeric.Type.int16.createValue(-2).toString(16));
			// An empty n element is expected to load back as int16.undef.
			saver.startTag("n");
			saver.endTag("n");
			saver.saveValue("p", new Numeric.Pattern(Numeric.Type.uint16.createValue(5)), 2);
			saver.saveValue("p", Numeric.Type.uint16.emptyPattern, 2);
			saver.saveValue("a", bytes, 16);
			saver.saveValue("a", new Numeric.Value[0], 16);
		}
		String xml = out.toString(StandardCharsets.UTF_8);
		// Index 3 is the fourth output line: the enum is saved by name with one tab of indent, and
		// loading then ignores it.
		assertEquals("\t<unknown>NEW</unknown>", xml.split("\n")[3]);
		load(xml);
		// The first "end:" and "cleanup" come from the group, with empty text; the last pair comes
		// from the root after all its children.
		List<Object> want = List.of("a <b> & c", -5, 0xFE, "end:", "cleanup", true, bits,
				Numeric.Type.int16.createValue(-2), Numeric.Type.int16.undef,
				new Numeric.Pattern(Numeric.Type.uint16.createValue(5)), Numeric.Type.uint16.emptyPattern,
				bytes, new Numeric.Value[0], "end:", "cleanup");
		// assertArrayEquals compares nested arrays element by element, so bits and bytes are
		// checked by content.
		assertArrayEquals(want.toArray(), got.toArray());
	}

	private void fails(String xml, String message) throws IOException {
		try {
			load(xml);
			fail(xml);
		} catch (ValueException e) {
			assertEquals(message, e.getMessage().substring(0, message.length()));
		}
	}

	@Test
	public void errorsGiveTheirLine() throws IOException {
		// Line numbers count from 1: the range error on 301 is on the fourth line, after the
		// skipped <other> on the third.
		fails("<doc>\n<i>1</i>\n<other><i>x</i></other>\n<i>301</i>\n</doc>", "Line 4: 301: Out of range (-5 to 300)");
		fails("<doc>\n<b>yes</b></doc>", "Line 2: yes: Not true or false");
		fails("<doc>\n<bits>012</bits></doc>", "Line 2: 2: Not a bit");
		fails("<doc>\n<a>1 100</a></doc>", "Line 2: 100: Out of range for uint8");
		fails("<doc>\n\n<s>text</doc>", "Line 3: ");
	}
}
