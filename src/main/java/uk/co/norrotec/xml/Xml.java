package uk.co.norrotec.xml;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

import uk.co.norrotec.util.Numeric;
import uk.co.norrotec.util.ValueException;

/**
 * Saving objects as XML documents and loading them back, element by element.
 */
public final class Xml {
	private Xml() {
	}

	/**
	 * Something that saves itself as child elements.
	 */
	public interface Savable {
		void save(Saver saver) throws IOException;
	}

	/**
	 * Takes a loaded value.
	 */
	public interface Receiver<T> {
		void receive(T value) throws ValueException;
	}

	/**
	 * Loads one element: gets a loader for each child, then the element's text.
	 */
	public interface Loader {
		/**
		 * @return the loader of the child element, or null to skip the child
		 */
		Loader startChild(String tag);

		/**
		 * Called at the element's end with its text: "" when it has only children and whitespace.
		 */
		void end(String text) throws ValueException;

		/**
		 * Called after end.
		 */
		void cleanup();
	}

	/**
	 * A loader that skips children, ignores its text and has nothing to clean up.
	 */
	public abstract static class AbstractLoader implements Loader {
		@Override
		public Loader startChild(String tag) {
			return null;
		}

		@Override
		public void end(String text) throws ValueException {
		}

		@Override
		public void cleanup() {
		}
	}

	/**
	 * Loads the text of an element as it stands.
	 */
	public static class StringLoader extends AbstractLoader {
		private final Receiver<String> receiver;

		public StringLoader(Receiver<String> receiver) {
			this.receiver = receiver;
		}

		@Override
		public void end(String text) throws ValueException {
			receiver.receive(text);
		}
	}

	/**
	 * Loads an int in a range.
	 */
	public static class IntegerLoader extends AbstractLoader {
		private final int min;
		private final int max;
		private final int radix;
		private final Receiver<Integer> receiver;

		public IntegerLoader(int min, int max, Receiver<Integer> receiver) {
			this(min, max, 10, receiver);
		}

		public IntegerLoader(int min, int max, int radix, Receiver<Integer> receiver) {
			this.min = min;
			this.max = max;
			this.radix = radix;
			this.receiver = receiver;
		}

		@Override
		public void end(String text) throws ValueException {
			int value;
			try {
				value = Integer.parseInt(text.trim(), radix);
			} catch (NumberFormatException e) {
				throw new ValueException(text + ": Not a number");
			}
			if (value < min || value > max)
				throw new ValueException(text + ": Out of range (" + min + " to " + max + ")");
			receiver.receive(value);
		}
	}

	/**
	 * Loads "true" or "false", in any case.
	 */
	public static class BooleanLoader extends AbstractLoader {
		private final Receiver<Boolean> receiver;

		public BooleanLoader(Receiver<Boolean> receiver) {
			this.receiver = receiver;
		}

		@Override
		public void end(String text) throws ValueException {
			text = text.trim();
			if (!text.equalsIgnoreCase("true") && !text.equalsIgnoreCase("false"))
				throw new ValueException(text + ": Not true or false");
			receiver.receive(text.equalsIgnoreCase("true"));
		}
	}

	/**
	 * Loads int1 values as Saver.saveBitArrayValue writes them: one character each, 0, 1 or x
	 * (undefined).
	 */
	public static class BitArrayLoader extends AbstractLoader {
		private final Receiver<Numeric.Value[]> receiver;

		public BitArrayLoader(Receiver<Numeric.Value[]> receiver) {
			this.receiver = receiver;
		}

		@Override
		public void end(String text) throws ValueException {
			text = text.replaceAll("\\s", "");
			Numeric.Value[] values = Numeric.Type.int1.createUndefArray(text.length());
			for (int i = 0; i < values.length; i++) {
				char c = text.charAt(i);
				if (c == '0' || c == '1')
					values[i] = Numeric.Type.int1.createValue(c - '0');
				else if (c != 'x')
					throw new ValueException(c + ": Not a bit (0, 1 or x)");
			}
			receiver.receive(values);
		}
	}

	/**
	 * Loads a value of a type in a radix.
	 */
	public static class NumericLoader extends AbstractLoader {
		private final Numeric.Type type;
		private final int radix;
		private final boolean allowEmpty;
		private final Receiver<Numeric.Value> receiver;

		/**
		 * @param allowEmpty true to take empty text as the undefined value; false to reject it
		 */
		public NumericLoader(Numeric.Type type, int radix, boolean allowEmpty, Receiver<Numeric.Value> receiver) {
			this.type = type;
			this.radix = radix;
			this.allowEmpty = allowEmpty;
			this.receiver = receiver;
		}

		@Override
		public void end(String text) throws ValueException {
			if (!allowEmpty && text.isBlank()) throw new ValueException("Value missing");
			receiver.receive(type.parseValue(text, radix));
		}
	}

	/**
	 * Loads a pattern of a type in a radix; empty text is the empty pattern.
	 */
	public static class NumericPatternLoader extends AbstractLoader {
		private final Numeric.Type type;
		private final int radix;
		private final Receiver<Numeric.Pattern> receiver;

		public NumericPatternLoader(Numeric.Type type, int radix, Receiver<Numeric.Pattern> receiver) {
			this.type = type;
			this.radix = radix;
			this.receiver = receiver;
		}

		@Override
		public void end(String text) throws ValueException {
			receiver.receive(type.parsePattern(text, radix));
		}
	}

	/**
	 * Loads values of a type in a radix, separated by white space.
	 */
	public static class NumericArrayLoader extends AbstractLoader {
		private final Numeric.Type type;
		private final int radix;
		private final boolean allowEmpty;
		private final Receiver<Numeric.Value[]> receiver;

		/**
		 * @param allowEmpty true to take empty text as no values; false to reject it
		 */
		public NumericArrayLoader(Numeric.Type type, int radix, boolean allowEmpty, Receiver<Numeric.Value[]> receiver) {
			this.type = type;
			this.radix = radix;
			this.allowEmpty = allowEmpty;
			this.receiver = receiver;
		}

		@Override
		public void end(String text) throws ValueException {
			text = text.trim();
			if (text.isEmpty() && !allowEmpty) throw new ValueException("Values missing");
			String[] words = text.isEmpty() ? new String[0] : text.split("\\s+");
			Numeric.Value[] values = new Numeric.Value[words.length];
			for (int i = 0; i < words.length; i++)
				values[i] = words[i].equals("x") ? type.undef : type.parseValue(words[i], radix);
			receiver.receive(values);
		}
	}

	/**
	 * Writes an indented XML document, UTF-8 encoded. The constructor opens the root element and
	 * close ends it.
	 */
	public static class Saver implements Closeable {
		private final Writer out;
		private final Deque<String> open = new ArrayDeque<>();

		public Saver(OutputStream out, String rootTag) throws IOException {
			this(new OutputStreamWriter(out, StandardCharsets.UTF_8), rootTag);
		}

		public Saver(Writer out, String rootTag) throws IOException {
			this.out = out;
			out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
			startTag(rootTag);
		}

		public void startTag(String tag) throws IOException {
			indent();
			out.write("<" + tag + ">\n");
			open.push(tag);
		}

		public void endTag(String tag) throws IOException {
			open.pop();
			indent();
			out.write("</" + tag + ">\n");
		}

		public void saveValue(String tag, String value) throws IOException {
			indent();
			out.write("<" + tag + ">" + escape(value) + "</" + tag + ">\n");
		}

		public void saveValue(String tag, int value) throws IOException {
			saveValue(tag, Integer.toString(value));
		}

		public void saveValue(String tag, int value, int radix) throws IOException {
			saveValue(tag, Integer.toString(value, radix).toUpperCase());
		}

		public void saveValue(String tag, boolean value) throws IOException {
			saveValue(tag, Boolean.toString(value));
		}

		/**
		 * Writes the constant's name.
		 */
		public void saveValue(String tag, Enum<?> value) throws IOException {
			saveValue(tag, value.name());
		}

		/**
		 * Writes the value's own elements inside the tag.
		 */
		public void saveValue(String tag, Savable value) throws IOException {
			startTag(tag);
			value.save(this);
			endTag(tag);
		}

		public void saveValue(String tag, Numeric.Pattern value, int radix) throws IOException {
			saveValue(tag, value.toString(radix));
		}

		/**
		 * Writes the values separated by spaces, an undefined one as "x", as NumericArrayLoader reads them.
		 */
		public void saveValue(String tag, Numeric.Value[] values, int radix) throws IOException {
			List<String> words = new ArrayList<>();
			for (Numeric.Value v : values)
				words.add(v.isUndefined() ? "x" : v.toString(radix));
			saveValue(tag, String.join(" ", words));
		}

		/**
		 * Writes int1 values as BitArrayLoader reads them.
		 */
		public void saveBitArrayValue(String tag, Numeric.Value[] values) throws IOException {
			StringBuilder text = new StringBuilder();
			for (Numeric.Value v : values)
				text.append(v.isUndefined() ? "x" : v.toString(10));
			saveValue(tag, text.toString());
		}

		/**
		 * Ends the root element and closes the stream.
		 */
		@Override
		public void close() throws IOException {
			endTag(open.getLast());
			out.close();
		}

		private void indent() throws IOException {
			for (int i = 0; i < open.size(); i++)
				out.write('\t');
		}

		private static String escape(String text) {
			return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		}
	}

	/**
	 * Loads a file as load(InputStream, Loader) does.
	 */
	public static void load(File file, Loader root) throws IOException, ValueException {
		try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
			load(in, root);
		}
	}

	/**
	 * Loads a document: the root loader gets the root element's children and text. Children whose
	 * loader is null are skipped with all they hold.
	 *
	 * @throws ValueException if a loader rejects a value or the document is malformed; the
	 *             message begins with the line number
	 */
	public static void load(InputStream in, Loader root) throws IOException, ValueException {
		try {
			SAXParserFactory.newInstance().newSAXParser().parse(in, new Handler(root));
		} catch (SAXParseException e) {
			Exception cause = e.getException();
			String helpId = cause instanceof ValueException ? ((ValueException) cause).getHelpId() : null;
			throw new ValueException(helpId, "Line " + e.getLineNumber() + ": " + e.getMessage());
		} catch (SAXException | ParserConfigurationException e) {
			throw new IOException(e);
		}
	}

	/** Drives the loaders from the parser's events. */
	private static class Handler extends DefaultHandler {
		private final Loader root;
		private final Deque<Loader> loaders = new ArrayDeque<>();
		private final Deque<StringBuilder> texts = new ArrayDeque<>();
		private final Deque<Boolean> hasChildren = new ArrayDeque<>();
		private Locator locator;
		private int skipped;

		Handler(Loader root) {
			this.root = root;
		}

		@Override
		public void setDocumentLocator(Locator locator) {
			this.locator = locator;
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) {
			if (skipped > 0) {
				skipped++;
				return;
			}
			Loader loader = root;
			if (!loaders.isEmpty()) {
				hasChildren.pop();
				hasChildren.push(true);
				loader = loaders.peek().startChild(qName);
				if (loader == null) {
					skipped = 1;
					return;
				}
			}
			loaders.push(loader);
			texts.push(new StringBuilder());
			hasChildren.push(false);
		}

		@Override
		public void characters(char[] ch, int start, int length) {
			if (skipped == 0 && !texts.isEmpty()) texts.peek().append(ch, start, length);
		}

		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			if (skipped > 0) {
				skipped--;
				return;
			}
			Loader loader = loaders.pop();
			String text = texts.pop().toString();
			if (hasChildren.pop()) text = text.trim();
			try {
				loader.end(text);
			} catch (ValueException e) {
				throw new SAXParseException(e.getMessage(), locator, e);
			}
			loader.cleanup();
		}
	}
}
