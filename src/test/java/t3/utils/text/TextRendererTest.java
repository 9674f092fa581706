/*
 * Tests TextRenderer. render produces shell-style text for every kind of value the shell parser
 * accepts, and parsing that text again gives the same document. format and describeValue give
 * short display forms. convert moves values between FieldTypes and returns null when it cannot,
 * with defaultValue as the fallback. The test method accepts or refuses pairs of field name and
 * type.
 */
package t3.utils.text;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Date;
import java.util.List;

import org.bson.BsonTimestamp;
import org.bson.Document;
import org.bson.types.Decimal128;
import org.bson.types.ObjectId;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.utils.document.DocumentRoot;
import app.utils.document.FieldType;
import t3.utils.bson.DocumentConverter;
import t3.utils.bson.ShellJsonParser;
import t3.utils.format.FormatterFactory;
import t3.utils.parsing.JsonParseException;
import t3.utils.settings.AppSettings;

class TextRendererTest {

	@Test
	void rendersShellTextThatParsesBack(@TempDir Path home) throws JsonParseException {
		System.setProperty(AppSettings.HOME_PROPERTY, home.toString());
		AppSettings.reload();
		// With the legacy UUID encoding set to JUUID, legacy binary UUIDs render as JUUID(...) in
		// hyphenated form; settings are reloaded at the end of the test.
		AppSettings.getInstance().setProperty(AppSettings.LEGACY_UUID_ENCODING, "JUUID");
		// The input uses each shell constructor: escaped characters, numeric wrappers, dates,
		// timestamps, UUID variants, binary subtypes, a regex, code with and without scope, a
		// symbol, min and max keys, undefined, a DBRef, and empty nested arrays and objects.
		String json = "{ _id: ObjectId('5f1d7a6e8f1b2c3d4e5f6a7b'), s: 'q\"\\n', i: NumberInt(1), l: NumberLong(2), n: 2.5,"
				+ " d: NumberDecimal('0.1'), t: ISODate('2020-01-02T03:04:05.006Z'), ts: Timestamp(1, 2), u: UUID('0123456789abcdef0123456789abcdef'),"
				+ " j: JUUID('0123456789abcdef0123456789abcdef'), m: MD5('00ff'), b: BinData(128, 'AQ=='), r: /a.b/i, c: Code('f()'),"
				+ " cs: Code('g', {k: 1}), y: Symbol(\"s\"), min: MinKey(), max: MaxKey(), un: undefined, z: null, ok: true,"
				+ " ref: DBRef('c', 5, 'db'), a: [1, [], {}], o: { p: { q: 'r' } } }";
		DocumentRoot root = new ShellJsonParser().parseDocumentSimple(json, false);
		TextRenderer renderer = new TextRenderer();

		String text = renderer.render(root);

		// Keys are double-quoted, and the quote and the newline inside the string are escaped
		// again.
		assertTrue(text.startsWith("{\"_id\": ObjectId(\"5f1d7a6e8f1b2c3d4e5f6a7b\"), \"s\": \"q\\\"\\n\", \"i\": NumberInt(1), \"l\": NumberLong(2), \"n\": 2.5"), text);
		assertTrue(text.contains("\"j\": JUUID(\"01234567-89ab-cdef-0123-456789abcdef\")"), text);
		assertTrue(text.endsWith("\"a\": [1, [], {}], \"o\": {\"p\": {\"q\": \"r\"}}}"), text);
		Document reparsed = DocumentConverter.toDocument(new ShellJsonParser().parseDocumentSimple(text, false));
		// The comparison is done on Documents, so value types as well as values must survive the
		// round trip.
		assertEquals(DocumentConverter.toDocument(root), reparsed);

		assertEquals("{\"q\": \"r\"}", renderer.render(root.resolvePath("o.p")));
		// format returns a string raw, without escapes, and an object as its field count.
		assertEquals("q\"\n", renderer.format(root.getChild("s")));
		assertEquals("{ 1 fields }", renderer.format(root.getChild("o")));
		// The first four bytes of an ObjectId are Unix seconds: 0x5f1d7a6e is 1595767406, which is
		// 2020-07-26T12:43:26Z.
		assertTrue(renderer.describeValue(new ObjectId("5f1d7a6e8f1b2c3d4e5f6a7b")).endsWith("created 2020-07-26T12:43:26.000Z"));
		// The default formatter indents by four spaces, uses the platform line separator, and
		// prints 1.0 as 1.
		assertEquals("[" + System.lineSeparator() + "    1," + System.lineSeparator() + "    {" + System.lineSeparator()
				+ "        \"a\": \"b\"" + System.lineSeparator() + "    }" + System.lineSeparator() + "]",
				FormatterFactory.createDefault().format(List.of(1.0, new Document("a", "b"))));
		AppSettings.reload();
	}

	@Test
	void convertsBetweenTypes() {
		TextRenderer r = new TextRenderer();
		ObjectId id = new ObjectId("5f1d7a6e8f1b2c3d4e5f6a7b");
		assertEquals("5f1d7a6e8f1b2c3d4e5f6a7b", r.convert(FieldType.OBJECT_ID, id, FieldType.STRING));
		assertEquals(id, r.convert(FieldType.STRING, "5f1d7a6e8f1b2c3d4e5f6a7b", FieldType.OBJECT_ID));
		// Surrounding spaces are trimmed, but "2.5" further down gives null rather than being
		// truncated.
		assertEquals(42, r.convert(FieldType.STRING, " 42 ", FieldType.NUMBER_INT));
		assertEquals(1.0, r.convert(FieldType.BOOLEAN, true, FieldType.NUMBER));
		assertEquals(Decimal128.parse("2.5"), r.convert(FieldType.NUMBER, 2.5, FieldType.NUMBER_DECIMAL));
		// BsonTimestamp(1, 0) is one second, so the result is Date(1000); the increment does not
		// count.
		assertEquals(new Date(1000), r.convert(FieldType.TIMESTAMP, new BsonTimestamp(1, 0), FieldType.DATE));
		assertEquals(new Date(0), r.convert(FieldType.STRING, "1970-01-01", FieldType.DATE));
		// The string is parsed as shell JSON, where numbers become doubles, hence 1.0.
		assertEquals(new Document("a", 1.0), r.convert(FieldType.STRING, "{a: 1}", FieldType.OBJECT));
		// A scalar string becomes a one-element list.
		assertEquals(List.of("x"), r.convert(FieldType.STRING, "x", FieldType.ARRAY));
		assertEquals("[1, 2]", r.convert(FieldType.ARRAY, List.of(1.0, 2.0), FieldType.STRING));
		// failures give null, and the caller falls back to the default value
		assertNull(r.convert(FieldType.STRING, "abc", FieldType.NUMBER_INT));
		assertNull(r.convert(FieldType.STRING, "2.5", FieldType.NUMBER_INT));
		assertNull(r.convert(FieldType.STRING, "maybe", FieldType.BOOLEAN));
		assertNull(r.convert(FieldType.STRING, "{a:", FieldType.OBJECT));
		// These defaults are the values used when convert returns null.
		assertEquals(0, r.defaultValue(FieldType.NUMBER_INT));
		assertEquals(new Document(), r.defaultValue(FieldType.OBJECT));
		assertTrue(TextRenderer.isConvertible(FieldType.DATE));
		assertFalse(TextRenderer.isConvertible(FieldType.DBREF));
		assertTrue(r.test("name", FieldType.STRING));
		assertFalse(r.test("_id", FieldType.STRING));
		assertFalse(r.test("tags", FieldType.ARRAY));
	}
}
