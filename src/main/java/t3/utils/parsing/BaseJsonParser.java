/*
 * Reads JSON-like shell text piece by piece for subclasses: keys, quoted strings, plain and typed
 * numbers, function bodies, and the argument lists of calls such as NumberLong(...) or
 * ISODate(...). Most moves go through advance, which counts each '\n' passed, so error can report
 * the current line and column. The call readers expect the cursor on the call's name and share
 * parseArguments, which starts just past '(' and ends past ')'. The insideString, escaping,
 * quoteChar and expectingKey fields record where a read stands while it runs.
 */
package t3.utils.parsing;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.bson.types.Decimal128;

import t3.utils.common.DateParser;

/**
 * Cursor over JSON text with line tracking, and the readers for keys, strings, numbers and the
 * arguments of shell constructor calls. Line and lineStart count from 0 and follow every line
 * break that advance passes.
 */
public abstract class BaseJsonParser {
	/**
	 * A null input counts as already at the end.
	 */
	protected String input;
	protected int cursor;
	protected int currentLine;
	protected int lineStart;
	protected boolean allowUndefinedValues;
	protected boolean insideString;
	protected boolean expectingKey;
	protected boolean escaping;
	protected char quoteChar;

	// integers beyond this lose precision as a double, so parseNumber keeps them as Long
	private static final long MAX_EXACT_DOUBLE = 1L << 53;

	/**
	 * The line is currentLine + 1, and the column is the offset from the line's start plus 1; for
	 * example, cursor 12 with lineStart 10 gives column 3.
	 */
	protected JsonParseException error(String message) {
		return new JsonParseException(message, cursor, currentLine + 1, cursor - lineStart + 1);
	}

	protected boolean isAtEnd() {
		return input == null || cursor >= input.length();
	}

	protected void advance() {
		// A line is counted when the character being left is '\n'; for example, leaving '\n' at
		// index 5 sets lineStart to 6.
		if (!isAtEnd() && cursor >= 0 && isLineBreak(input.charAt(cursor))) {
			currentLine++;
			lineStart = cursor + 1;
		}
		cursor++;
	}

	protected void moveTo(int offset) {
		// Moving back only resets the cursor and leaves currentLine and lineStart as they are;
		// moving forward steps through advance so line breaks are counted.
		if (offset < cursor) {
			cursor = offset;
		}
		while (cursor < offset && !isAtEnd()) {
			advance();
		}
	}

	protected void skipWhitespace() {
		while (!isAtEnd() && (isWhitespace(input.charAt(cursor)) || isLineBreak(input.charAt(cursor)))) {
			advance();
		}
	}

	protected boolean isWhitespace(char c) {
		// Line breaks are excluded here so callers can test them separately; Character.isSpaceChar
		// also admits Unicode spaces such as the no-break space.
		return !isLineBreak(c) && (Character.isWhitespace(c) || Character.isSpaceChar(c));
	}

	protected boolean isLineBreak(char c) {
		return c == '\n';
	}

	protected boolean isLetter(char c) {
		return Character.isLetter(c);
	}

	protected boolean isNumberChar(char c) {
		// Together with 'e' and 'E' in readNumberText, this reads texts such as "1e+5" or "--1"
		// whole and leaves their rejection to the number parsing.
		return Character.isDigit(c) || c == '-' || c == '+' || c == '.';
	}

	private static boolean isQuote(char c) {
		return c == '"' || c == '\'' || c == '`';
	}

	/**
	 * Reads a quoted or bare key and the ':' after it.
	 */
	protected String parseKey() throws JsonParseException {
		expectingKey = true;
		String key;
		// The cursor must be on a character of the input here.
		if (isQuote(input.charAt(cursor))) {
			key = parseQuotedString();
		} else {
			int start = cursor;
			// A bare key ends at a structural character, a quote, whitespace or a line break, so
			// "name : 1" yields the key "name".
			while (!isAtEnd() && ":{}[],'\"`".indexOf(input.charAt(cursor)) < 0
					&& !isWhitespace(input.charAt(cursor)) && !isLineBreak(input.charAt(cursor))) {
				advance();
			}
			key = input.substring(start, cursor);
			if (key.isEmpty()) {
				throw error("Expecting a key");
			}
		}
		// Whitespace is allowed between the key and its ':'.
		skipWhitespace();
		if (isAtEnd() || input.charAt(cursor) != ':') {
			throw error("Expecting a ':' after the key '" + key + "'");
		}
		advance();
		expectingKey = false;
		return key;
	}

	protected String parseStringValue() throws JsonParseException {
		return parseQuotedString();
	}

	/**
	 * Reads a string in double, single or back quotes, with JSON escapes, and leaves the cursor
	 * after the closing quote.
	 */
	protected String parseQuotedString() throws JsonParseException {
		int start = cursor;
		int line = currentLine;
		int startOfLine = lineStart;
		// Only the opening quote character closes the string, so 'say "hi"' keeps its double
		// quotes.
		quoteChar = input.charAt(cursor);
		insideString = true;
		escaping = false;
		advance();
		StringBuilder sb = new StringBuilder();
		while (!isAtEnd()) {
			char c = input.charAt(cursor);
			if (escaping) {
				escaping = false;
				// An unknown escape keeps the character itself, so \" gives " and \\ gives \.
				switch (c) {
					case 'n': sb.append('\n'); break;
					case 't': sb.append('\t'); break;
					case 'r': sb.append('\r'); break;
					case 'b': sb.append('\b'); break;
					case 'f': sb.append('\f'); break;
					case 'u':
						try {
							// The next four hex characters are read; cursor += 4 skips them, and
							// the advance at the end of the loop steps past the last one. A line
							// break among them fails parseInt, so skipping them without advance
							// keeps the line count right.
							sb.append((char) Integer.parseInt(input.substring(cursor + 1, cursor + 5), 16));
						} catch (NumberFormatException | IndexOutOfBoundsException e) {
							throw error("Invalid unicode escape");
						}
						cursor += 4;
						break;
					default: sb.append(c);
				}
			} else if (c == '\\') {
				escaping = true;
			} else if (c == quoteChar) {
				advance();
				insideString = false;
				return sb.toString();
			} else {
				sb.append(c);
			}
			advance();
		}
		insideString = false;
		// The error points at the opening quote, using the line position saved at the start rather
		// than the end of the text.
		throw new JsonParseException("Unterminated string", start, line + 1, start - startOfLine + 1);
	}

	/**
	 * Reads "function (...) { ... }" up to the brace that closes the body.
	 */
	protected String parseFunction() throws JsonParseException {
		int start = cursor;
		// The parameter list is not parsed; the body starts at the first '{' after the cursor, and
		// moveTo counts any line breaks before it.
		int body = input.indexOf('{', cursor);
		if (body < 0) {
			throw error("Missing function body");
		}
		moveTo(body);
		int depth = 0;
		while (!isAtEnd()) {
			char c = input.charAt(cursor);
			// Quoted strings are skipped whole so that braces inside them do not change the depth.
			if (isQuote(c)) {
				parseQuotedString();
				continue;
			}
			if (c == '{') {
				depth++;
			} else if (c == '}' && --depth == 0) {
				advance();
				return input.substring(start, cursor);
			}
			advance();
		}
		throw error("Unterminated function");
	}

	/**
	 * Reads the arguments after an opening '(' up to and including the closing ')'.
	 */
	protected List<JsonToken> parseArguments() throws JsonParseException {
		List<JsonToken> result = new ArrayList<>();
		skipWhitespace();
		if (!isAtEnd() && input.charAt(cursor) == ')') {
			advance();
			return result;
		}
		for (;;) {
			result.add(parseArgument());
			skipWhitespace();
			// parseArgument either throws at the end of the text or leaves the cursor on a
			// character, so charAt is in range; any other character after an argument, as in ("a"
			// "b"), is an error.
			char c = input.charAt(cursor);
			if (c != ',' && c != ')') {
				throw error("Expecting ',' or ')'");
			}
			advance();
			if (c == ')') {
				return result;
			}
		}
	}

	/**
	 * Reads one argument, quoted or bare, and stops before the ',' or ')' that follows it. A bare
	 * argument runs to the next ',' or ')' outside brackets, trimmed.
	 */
	protected JsonToken parseArgument() throws JsonParseException {
		skipWhitespace();
		if (isAtEnd()) {
			throw error("Unexpected end of JSON text");
		}
		if (isQuote(input.charAt(cursor))) {
			// The token keeps the unescaped text and records that it was quoted, which
			// parseDateCall uses to tell epoch numbers from ISO strings.
			JsonToken token = new JsonToken(parseQuotedString(), true);
			skipWhitespace();
			if (isAtEnd()) {
				throw error("Missing closing ')'");
			}
			return token;
		}
		int start = cursor;
		int depth = 0;
		while (!isAtEnd()) {
			char c = input.charAt(cursor);
			// Only a ',' or ')' at depth 0 ends the argument: in NumberLong(foo(1, 2)) the
			// argument is "foo(1, 2)".
			if (depth == 0 && (c == ',' || c == ')')) {
				return new JsonToken(input.substring(start, cursor).trim(), false);
			}
			if (isQuote(c)) {
				// A quoted string inside a bare argument is skipped whole, so a ',' or ')' within
				// it does not end the argument.
				parseQuotedString();
				continue;
			}
			if (c == '(' || c == '{' || c == '[') {
				depth++;
			} else if (c == ')' || c == '}' || c == ']') {
				depth--;
			}
			advance();
		}
		throw error("Missing closing ')'");
	}

	private String readNumberText() throws JsonParseException {
		int start = cursor;
		// For example, "1.5e3," yields "1.5e3" and stops at the ','.
		while (!isAtEnd() && (isNumberChar(input.charAt(cursor)) || "eE".indexOf(input.charAt(cursor)) >= 0)) {
			advance();
		}
		if (start == cursor) {
			throw error("Invalid number");
		}
		return input.substring(start, cursor);
	}

	private static boolean isIntegral(String text) {
		return text.indexOf('.') < 0 && text.indexOf('e') < 0 && text.indexOf('E') < 0;
	}

	/**
	 * A plain number is a Double, as in the shell; only an integer too large for a double to hold
	 * exactly stays a Long.
	 */
	protected Object parseNumber() throws JsonParseException {
		String text = readNumberText();
		try {
			if (isIntegral(text)) {
				long value = Long.parseLong(text.startsWith("+") ? text.substring(1) : text);
				// 9007199254740993 exceeds 2^53 and stays a Long, while 42 becomes 42.0; a text
				// too large for a long fails parseLong and is reported as an invalid number.
				return Math.abs(value) > MAX_EXACT_DOUBLE ? (Object) value : (Object) (double) value;
			}
			return Double.parseDouble(text);
		} catch (NumberFormatException e) {
			throw error("Invalid number: " + text);
		}
	}

	/**
	 * The narrowest of Integer, Long and Decimal128 for an integer, a Double otherwise.
	 */
	protected Object parseTypedNumber() throws JsonParseException {
		String text = readNumberText();
		String digits = text.startsWith("+") ? text.substring(1) : text;
		try {
			if (!isIntegral(text)) {
				return Double.parseDouble(text);
			}
			try {
				// "42" gives an Integer, "3000000000" a Long and "10000000000000000000" a
				// Decimal128; a text none of them accepts, such as "1-2", also fails in BigDecimal
				// and reaches the outer catch.
				return Integer.valueOf(digits);
			} catch (NumberFormatException e) {
				try {
					return Long.valueOf(digits);
				} catch (NumberFormatException e2) {
					return new Decimal128(new BigDecimal(digits));
				}
			}
		} catch (NumberFormatException e) {
			throw error("Invalid number: " + text);
		}
	}

	/**
	 * Reads name(...) with one argument and returns the argument's text.
	 */
	private String parseCallArgument(String name) throws JsonParseException {
		// The name is skipped without advance; this needs the cursor on the name's first character
		// and relies on the name holding no line break.
		cursor += name.length();
		skipWhitespace();
		if (isAtEnd() || input.charAt(cursor) != '(') {
			throw error("Expecting a '(' for " + name);
		}
		advance();
		List<JsonToken> args = parseArguments();
		if (args.size() != 1) {
			throw error("Expecting 1 parameter for " + name);
		}
		// The text is used whether it was quoted or not, so NumberLong("5") and NumberLong(5) both
		// give 5.
		return args.get(0).value;
	}

	private Integer parseIntCall(String name) throws JsonParseException {
		String text = parseCallArgument(name);
		try {
			return Integer.valueOf(text);
		} catch (NumberFormatException e) {
			throw error("Bad number for " + name);
		}
	}

	private Long parseLongCall(String name) throws JsonParseException {
		String text = parseCallArgument(name);
		try {
			return Long.valueOf(text);
		} catch (NumberFormatException e) {
			throw error("Bad number for " + name);
		}
	}

	private Decimal128 parseDecimalCall(String name) throws JsonParseException {
		String text = parseCallArgument(name);
		try {
			return Decimal128.parse(text);
		} catch (NumberFormatException e) {
			throw error("Bad number for " + name);
		}
	}

	protected Integer parseNumberInt() throws JsonParseException {
		return parseIntCall("NumberInt");
	}

	protected Integer parseIntFunction() throws JsonParseException {
		return parseIntCall("Int32");
	}

	protected Long parseNumberLong() throws JsonParseException {
		return parseLongCall("NumberLong");
	}

	protected Long parseLongFunction() throws JsonParseException {
		return parseLongCall("Long");
	}

	protected Decimal128 parseNumberDecimal() throws JsonParseException {
		return parseDecimalCall("NumberDecimal");
	}

	protected Decimal128 parseDecimalFunction() throws JsonParseException {
		return parseDecimalCall("Decimal128");
	}

	protected Date parseDate() throws JsonParseException {
		return parseDateCall("Date");
	}

	protected Date parseIsoDate() throws JsonParseException {
		return parseDateCall("ISODate");
	}

	/**
	 * name() is now, a bare number counts milliseconds since the epoch, a string is an ISO date.
	 */
	private Date parseDateCall(String name) throws JsonParseException {
		cursor += name.length();
		skipWhitespace();
		if (isAtEnd() || input.charAt(cursor) != '(') {
			throw error("Expecting a '(' for " + name);
		}
		advance();
		List<JsonToken> args = parseArguments();
		if (args.isEmpty()) {
			return new Date();
		}
		if (args.size() > 1) {
			throw error("Too many parameters");
		}
		JsonToken arg = args.get(0);
		if (!arg.quoted) {
			try {
				// A bare argument is read as a double and truncated to milliseconds, so 1.5e12
				// gives 1500000000000.
				return new Date((long) Double.parseDouble(arg.value));
			} catch (NumberFormatException e) {
				throw error("Invalid date for " + name);
			}
		}
		Instant instant = DateParser.parse(arg.value);
		// DateParser returns null for text it cannot read.
		if (instant == null) {
			throw error("Invalid date for " + name);
		}
		return Date.from(instant);
	}
}
