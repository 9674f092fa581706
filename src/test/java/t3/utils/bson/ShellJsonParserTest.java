/*
 * Drives the mongosh-style JSON parser through each entry point. One test feeds it every shell
 * constructor and literal form and checks the exact Java value each becomes. Another checks that
 * Extended JSON wrapper objects such as {$oid: ...} turn into typed values unless their content is
 * invalid. A table of malformed inputs pins the error message, line, column and offset. The last
 * test covers document arrays, parsing a value at an offset, timestamp text and hashtags that are
 * filled in from the application settings.
 */
package t3.utils.bson;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.apache.commons.math3.util.Pair;
import org.bson.BsonRegularExpression;
import org.bson.BsonTimestamp;
import org.bson.BsonUndefined;
import org.bson.Document;
import org.bson.types.Binary;
import org.bson.types.Code;
import org.bson.types.CodeWithScope;
import org.bson.types.Decimal128;
import org.bson.types.MaxKey;
import org.bson.types.MinKey;
import org.bson.types.ObjectId;
import org.bson.types.Symbol;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import com.mongodb.DBRef;

import app.utils.document.ArrayNode;
import app.utils.document.DocumentNode;
import app.utils.document.DocumentRoot;
import app.utils.document.FieldType;
import t3.utils.parsing.JsonParseException;
import t3.utils.settings.AppSettings;

class ShellJsonParserTest {

	/**
	 * Wraps resolvePath so each assertion reads as a field lookup by dotted path.
	 */
	private static DocumentNode field(DocumentRoot root, String path) {
		return root.resolvePath(path);
	}

	@Test
	void parsesEveryShellType() throws JsonParseException {
		// The input mixes unquoted, single-quoted, double-quoted and backtick keys, constructors
		// with and without quotes around their arguments, a bare function and a regex literal. It
		// also has a '}' inside a string in the function body, which must not close the function.
		String json = "{ _id: ObjectId('5f1d7a6e8f1b2c3d4e5f6a7b'), 's': \"a\\\"b\\n\", `t`: 'x',\n"
				+ " i: NumberInt(5), i2: Int32(\"6\"), l: NumberLong('7'), l2: Long(8), d: NumberDecimal('1.5'), d2: Decimal128(\"2.5\"),\n"
				+ " n: 1.5, big: 9007199254740993, nan: NaN, inf: Infinity, minf: -Infinity, b: true, f: FALSE, z: null, u: undefined,\n"
				+ " iso: ISODate('2020-01-02T03:04:05Z'), dt: new Date(86400000),\n"
				+ " uuid: UUID('0123456789abcdef0123456789abcdef'), juuid: JUUID('01234567-89ab-cdef-0123-456789abcdef'),\n"
				+ " csuuid: CSUUID('0123456789abcdef0123456789abcdef'), pyuuid: PYUUID('0123456789abcdef0123456789abcdef'),\n"
				+ " luuid: LUUID('0123456789abcdef0123456789abcdef'),\n"
				+ " bin: BinData(0, 'AQI='), hex: HexData(0, 'ff'), md5: MD5('0102'), buf: Binary(Buffer.from('0a0b', 'hex'), 2),\n"
				+ " b64: Binary.createFromBase64('AQI=', 4), ts: Timestamp(10, 2), tsd: Timestamp({t: 11, i: 3}), sym: Symbol(\"s\"),\n"
				+ " ref: DBRef('c', ObjectId('5f1d7a6e8f1b2c3d4e5f6a7b'), 'db'), code: Code('x()'), cws: Code('y', {a: 1}),\n"
				+ " fn: function (a) { return '}'; }, cws2: CodeWScope(function () {}, {b: 2}),\n"
				+ " min: MinKey, max: MaxKey(), re: /a\\/b[[]/gi, arr: [1, {x: 2}, []], obj: { nested: { deep: true } } }";
		// The false argument is the same one passed to every parse call in this class.
		DocumentRoot root = new ShellJsonParser().parseDocumentSimple(json, false);

		assertEquals(new ObjectId("5f1d7a6e8f1b2c3d4e5f6a7b"), field(root, "_id").getValue());
		assertEquals("a\"b\n", field(root, "s").getValue());
		assertEquals("x", field(root, "t").getValue());
		assertEquals(5, field(root, "i").getValue());
		assertEquals(6, field(root, "i2").getValue());
		assertEquals(7L, field(root, "l").getValue());
		assertEquals(8L, field(root, "l2").getValue());
		assertEquals(Decimal128.parse("1.5"), field(root, "d").getValue());
		assertEquals(Decimal128.parse("2.5"), field(root, "d2").getValue());
		assertEquals(1.5, field(root, "n").getValue());
		// 9007199254740993 is 2^53 + 1, which a double cannot hold exactly, so the parser must
		// keep it as a long for the exact value to survive.
		assertEquals(FieldType.NUMBER_LONG, field(root, "big").getType());
		assertEquals(9007199254740993L, field(root, "big").getValue());
		assertTrue(Double.isNaN((Double) field(root, "nan").getValue()));
		assertEquals(Double.POSITIVE_INFINITY, field(root, "inf").getValue());
		assertEquals(Double.NEGATIVE_INFINITY, field(root, "minf").getValue());
		assertEquals(true, field(root, "b").getValue());
		assertEquals(false, field(root, "f").getValue());
		assertEquals(FieldType.NULL, field(root, "z").getType());
		assertInstanceOf(BsonUndefined.class, field(root, "u").getValue());
		assertEquals(Date.from(java.time.Instant.parse("2020-01-02T03:04:05Z")), field(root, "iso").getValue());
		assertEquals(new Date(86400000), field(root, "dt").getValue());

		// Expected bytes for UUID(...): the 32 hex digits of the literal, read in order, become
		// subtype 4.
		byte[] uuid = { 0x01, 0x23, 0x45, 0x67, (byte) 0x89, (byte) 0xab, (byte) 0xcd, (byte) 0xef,
				0x01, 0x23, 0x45, 0x67, (byte) 0x89, (byte) 0xab, (byte) 0xcd, (byte) 0xef };
		assertEquals(new Binary((byte) 4, uuid), field(root, "uuid").getValue());
		// For JUUID, the expected bytes are the literal's bytes reversed within each 8-byte half.
		assertArrayEquals(new byte[] { (byte) 0xef, (byte) 0xcd, (byte) 0xab, (byte) 0x89, 0x67, 0x45, 0x23, 0x01,
				(byte) 0xef, (byte) 0xcd, (byte) 0xab, (byte) 0x89, 0x67, 0x45, 0x23, 0x01 }, ((Binary) field(root, "juuid").getValue()).getData());
		// For CSUUID, the first 4-byte group is reversed, the next two 2-byte groups are each
		// swapped, and the last 8 bytes stay in order.
		assertArrayEquals(new byte[] { 0x67, 0x45, 0x23, 0x01, (byte) 0xab, (byte) 0x89, (byte) 0xef, (byte) 0xcd,
				0x01, 0x23, 0x45, 0x67, (byte) 0x89, (byte) 0xab, (byte) 0xcd, (byte) 0xef }, ((Binary) field(root, "csuuid").getValue()).getData());
		// PYUUID and LUUID keep the literal byte order but use subtype 3, not 4.
		assertEquals(new Binary((byte) 3, uuid), field(root, "pyuuid").getValue());
		assertEquals(new Binary((byte) 3, uuid), field(root, "luuid").getValue());
		assertEquals(new Binary((byte) 0, new byte[] { 1, 2 }), field(root, "bin").getValue());
		assertEquals(new Binary((byte) 0, new byte[] { (byte) 0xff }), field(root, "hex").getValue());
		assertEquals(new Binary((byte) 5, new byte[] { 1, 2 }), field(root, "md5").getValue());
		// Buffer.from('0a0b', 'hex') gives bytes 10 and 11, and the second argument to Binary sets
		// the subtype to 2.
		assertEquals(new Binary((byte) 2, new byte[] { 10, 11 }), field(root, "buf").getValue());
		assertEquals(new Binary((byte) 4, new byte[] { 1, 2 }), field(root, "b64").getValue());
		assertEquals(new BsonTimestamp(10, 2), field(root, "ts").getValue());
		assertEquals(new BsonTimestamp(11, 3), field(root, "tsd").getValue());
		assertEquals(new Symbol("s"), field(root, "sym").getValue());
		assertEquals(new DBRef("db", "c", new ObjectId("5f1d7a6e8f1b2c3d4e5f6a7b")), field(root, "ref").getValue());
		assertEquals(new Code("x()"), field(root, "code").getValue());
		// Plain numbers in this parse come out as doubles, so the scope's a: 1 is compared as 1.0.
		assertEquals(new CodeWithScope("y", new Document("a", 1.0)), field(root, "cws").getValue());
		assertEquals(new Code("function (a) { return '}'; }"), field(root, "fn").getValue());
		assertEquals(new CodeWithScope("function () {}", new Document("b", 2.0)), field(root, "cws2").getValue());
		assertInstanceOf(MinKey.class, field(root, "min").getValue());
		assertInstanceOf(MaxKey.class, field(root, "max").getValue());
		// In the literal, the escaped slash becomes a plain '/' in the pattern, and the bracketed
		// '[' is kept as written.
		assertEquals(new BsonRegularExpression("a/b[\\[]", "gi"), field(root, "re").getValue());
		ArrayNode arr = (ArrayNode) field(root, "arr");
		assertEquals(3, arr.getSize());
		// The bare 2 inside the array is also a double, following the same rule as other plain
		// numbers here.
		assertEquals(2.0, field(root, "arr.1.x").getValue());
		assertEquals(true, field(root, "obj.nested.deep").getValue());
		// Deeply nested nodes still report the top DocumentRoot as their root.
		assertEquals(root, field(root, "obj.nested.deep").getRoot());
	}

	@Test
	void turnsWrapperObjectsIntoTypedValues() throws JsonParseException {
		String json = "{ oid: {$oid: '5f1d7a6e8f1b2c3d4e5f6a7b'}, int: {$numberInt: '3'}, long: {$numberLong: '4'},"
				+ " dec: {$numberDecimal: '1.25'}, date: {$date: '2020-01-01T00:00:00Z'}, ms: {$date: 1000},"
				+ " bin: {$binary: {base64: 'AQI=', subType: '03'}}, lbin: {$binary: 'AQI=', $type: '00'},"
				+ " ts: {$timestamp: {t: 5, i: 6}}, re: {$regularExpression: {pattern: 'a', options: 'i'}},"
				+ " lre: {$regex: 'b', $options: 'm'}, ref: {$ref: 'c', $id: 1, $db: 'd'}, code: {$code: 'f()'},"
				+ " cws: {$code: 'g', $scope: {a: 1}}, min: {$minKey: 1}, max: {$maxKey: 1}, u: {$undefined: true},"
				+ " sym: {$symbol: 's'}, plain: {$oid: 'no'},"
				+ " ubin: {$binary: {base64: 'AQI=', subType: '80'}}, lubin: {$binary: 'AQI=', $type: 'ff'} }";
		// Parsed with parseDocument and different flags from the simple call above, so wrapper
		// objects are turned into typed values.
		DocumentRoot root = new ShellJsonParser().parseDocument(json, false, true, true);

		assertEquals(new ObjectId("5f1d7a6e8f1b2c3d4e5f6a7b"), field(root, "oid").getValue());
		assertEquals(3, field(root, "int").getValue());
		assertEquals(4L, field(root, "long").getValue());
		assertEquals(Decimal128.parse("1.25"), field(root, "dec").getValue());
		// 1577836800000 ms after the epoch is 2020-01-01T00:00:00Z, the ISO string given to $date.
		assertEquals(new Date(1577836800000L), field(root, "date").getValue());
		assertEquals(new Date(1000), field(root, "ms").getValue());
		assertEquals(new Binary((byte) 3, new byte[] { 1, 2 }), field(root, "bin").getValue());
		assertEquals(new Binary((byte) 0, new byte[] { 1, 2 }), field(root, "lbin").getValue());
		assertEquals(new BsonTimestamp(5, 6), field(root, "ts").getValue());
		assertEquals(new BsonRegularExpression("a", "i"), field(root, "re").getValue());
		assertEquals(new BsonRegularExpression("b", "m"), field(root, "lre").getValue());
		// A DBRef's constructor takes the database first, then the collection, so $db 'd' comes
		// before $ref 'c'.
		assertEquals(new DBRef("d", "c", 1), field(root, "ref").getValue());
		assertEquals(new Code("f()"), field(root, "code").getValue());
		// Unlike the simple parse above, the scope's a: 1 stays the Integer 1 here.
		assertEquals(new CodeWithScope("g", new Document("a", 1)), field(root, "cws").getValue());
		assertEquals(FieldType.MIN_KEY, field(root, "min").getType());
		assertEquals(FieldType.MAX_KEY, field(root, "max").getType());
		assertEquals(FieldType.UNDEFINED, field(root, "u").getType());
		assertEquals(new Symbol("s"), field(root, "sym").getValue());
		// not a valid ObjectId, so the object stays plain data
		assertEquals(FieldType.OBJECT, field(root, "plain").getType());
		// The $oid key is kept as an ordinary field name inside the plain object.
		assertEquals("no", field(root, "plain.$oid").getValue());
		// user-defined binary subtypes
		assertEquals(new Binary((byte) 0x80, new byte[] { 1, 2 }), field(root, "ubin").getValue());
		assertEquals(new Binary((byte) 0xff, new byte[] { 1, 2 }), field(root, "lubin").getValue());
	}

	@ParameterizedTest
	@CsvSource(delimiter = '|', value = {
		"{\\n  a: 1,\\n  b: ]\\n}|Key without a value detected|3|6|15",
		"{ a: 1 b: 2 }|Unexpected character (missing a comma?)|1|8|7",
		"{ a: 1,, }|Extra comma|1|8|7",
		"{ a: ObjectId('xyz') }|Illegal ObjectId: argument must be a 24 character hexadecimal string|1|15|14",
		"{ a: 'open }|Unterminated string|1|6|5",
		"{ a: {$numberInt: 'x'} }|$numberInt field value is not valid.|1|22|21",
		"{ a: 1 } x|Orphan character detected|1|10|9",
		"{ a: #nope }|Unrecognized / incorrect hashtag - #nope|1|6|5",
		"{ r: DBRef('c', x) }|Expecting id value for DBRef|1|17|16",
		"{ c: Code('x',|Second argument of Code must be a document|1|15|14",
		"{ c: Code('x', {a: 1}|Missing closing ')' of Code|1|22|21",
		"{ t: Timestamp({t: 1, i: 2}|Expecting a ')' for  Timestamp|1|28|27",
		"{ t: Timestamp({t: 1}) }|Invalid timestamp document parameter. Expecting 2 field document parameter for Timestamp|1|22|21",
	})
	void reportsSyntaxErrorsWithPosition(String json, String message, int line, int column, int offset) {
		// CsvSource hands over a literal backslash followed by n, so the replacement is needed to
		// get multi-line input.
		JsonParseException e = assertThrows(JsonParseException.class,
				() -> new ShellJsonParser().parseDocumentSimple(json.replace("\\n", "\n"), false));
		assertEquals(message, e.getMessage());
		assertEquals(line, e.getLine());
		assertEquals(column, e.getColumn());
		assertEquals(offset, e.getOffset());
	}

	@Test
	void otherEntryPoints(@TempDir Path home) throws JsonParseException {
		ShellJsonParser parser = new ShellJsonParser();
		// The newline before the last comma checks that separators may sit on a later line.
		String docs = "[ {a: 1}, {b: 2}\n, {c: 3} ]";
		assertTrue(parser.isArrayInput(docs));
		assertFalse(parser.isArrayInput("{a: 1}"));
		List<DocumentRoot> roots = parser.parseDocuments(docs, false);
		assertEquals(3, roots.size());
		assertEquals(3.0, roots.get(2).getFieldValue("c"));
		// Two documents with no comma between them are rejected with their own message.
		JsonParseException e = assertThrows(JsonParseException.class, () -> parser.parseDocuments("[{a: 1} {b: 2}]", false));
		assertEquals("Missing comma ',' between the documents.", e.getMessage());
		assertEquals(List.of(), parser.parseDocuments("[]", false));
		// A trailing newline after the closing bracket is accepted.
		assertEquals(1, parser.parseDocuments("[{a: 1}]\n", false).size());
		JsonParseException end = assertThrows(JsonParseException.class, () -> parser.parseDocuments("[{a: 1}, {b: [2]", false));
		assertEquals("Unexpected end of JSON text", end.getMessage());

		// Parsing starts at offset 4, the '['. The returned position 15 is the full string length,
		// so it lies past the ']' at index 13 and the trailing space.
		Pair<Integer, ArrayNode> value = parser.parseValueAt("x = [1, 'two'] ", 4, false);
		assertEquals(15, value.getFirst());
		assertEquals("two", value.getSecond().getAt(1).getValue());
		assertEquals(new BsonTimestamp(7, 8), ShellJsonParser.parseTimestampText("Timestamp(7, 8)"));
		// Malformed timestamp text gives null instead of throwing.
		assertNull(ShellJsonParser.parseTimestampText("Timestamp(x)"));

		// Points the settings home at the temporary folder and reloads it, so the hashtag stored
		// next is written there.
		System.setProperty(AppSettings.HOME_PROPERTY, home.toString());
		AppSettings.reload();
		// A hashtag named recent is looked up under the property key hashtag.recent.
		AppSettings.getInstance().setProperty("hashtag.recent", "{ $gte: NumberInt(5) }");
		// The returned pair holds the set of hashtags used and the tree with each hashtag replaced
		// by its parsed value, here an object with $gte set to the int 5.
		Pair<Set<String>, DocumentRoot> tagged = parser.parseWithHashtags("{ n: #recent }", false, true);
		assertEquals(Set.of("#recent"), tagged.getFirst());
		assertEquals(5, tagged.getSecond().resolvePath("n.$gte").getValue());
		// With the later flags false, the hashtag is kept as the literal string "#recent".
		assertEquals("#recent", parser.parseDocument("{ n: #recent }", false, false, false).getFieldValue("n"));
		AppSettings.reload();
	}
}
