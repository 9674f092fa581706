/*
 * Turns an ArrayField whose keys follow MongoDB Extended JSON ($oid, $date, $binary and the like)
 * into a DocumentNode carrying the matching BSON value and FieldType. The static parse tries one
 * small parser per type in a fixed order and returns the first non-null result. Each parser checks
 * the child count, key names and value types, and answers null when the shape isn't its own. A few
 * malformed values throw JsonParseException, with all positions zero, instead of falling through.
 * The class keeps no state, and scope objects are handed to DocumentConverter.
 */
package t3.utils.bson;

import com.google.common.io.BaseEncoding;
import com.mongodb.DBRef;

import java.time.Instant;
import java.util.Base64;
import java.util.Date;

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

import t3.utils.common.DateParser;
import t3.utils.parsing.JsonParseException;
import app.utils.document.ArrayField;
import app.utils.document.DocumentNode;
import app.utils.document.FieldType;
import t3.utils.bson.DocumentConverter;

public class ExtendedJsonParser {

	/**
	 * Private, so the class is only reached through its static methods.
	 */
	private ExtendedJsonParser() {
	}

	/*
	 * Detects whether a field is of extended json format and parses it
	 * accordingly, if the field is not of extended json format, return null.
	 */
	static DocumentNode parse(ArrayField arrayField) throws JsonParseException {
		// No two parsers accept the same key set, so the order mainly matters for exceptions:
		// parseInt32 and parseBinary throw on bad values inside their own keys, which ends the
		// chain instead of trying later parsers.
		DocumentNode node;
		node = parseObjectId(arrayField);
		if (node != null) {
			return node;
		} else if ((node = parseInt32(arrayField)) != null) {
			return node;
		} else if ((node = parseInt64(arrayField)) != null) {
			return node;
		} else if ((node = parseDecimal128(arrayField)) != null) {
			return node;
		} else if ((node = parseDate(arrayField)) != null) {
			return node;
		} else if ((node = parseBinary(arrayField)) != null) {
			return node;
		} else if ((node = parseTimestamp(arrayField)) != null) {
			return node;
		} else if ((node = parseRegex(arrayField)) != null) {
			return node;
		} else if ((node = parseDbRef(arrayField)) != null) {
			return node;
		} else if ((node = parseCode(arrayField)) != null) {
			return node;
		} else if ((node = parseCodeWithScope(arrayField)) != null) {
			return node;
		} else if ((node = parseMinKey(arrayField)) != null) {
			return node;
		} else if ((node = parseMaxKey(arrayField)) != null) {
			return node;
		} else if ((node = parseUndefined(arrayField)) != null) {
			return node;
		} else if ((node = parseSymbol(arrayField)) != null) {
			return node;
		}
		// Null tells the caller the field is not an Extended JSON wrapper, for example an object
		// whose single key is name, or one where $date holds a boolean.
		return null;
	}

	private static DocumentNode parseDate(final ArrayField arrayField) {
		// Needs exactly one child named $date. A string goes through DateParser and yields nothing
		// if that returns null. A number is taken as milliseconds since the epoch, and longValue
		// drops any fraction, so 1500.9 becomes 1500 ms. Any other value type falls out to null.
		if (arrayField.getChildren().size() == 1 && arrayField.getChild("$date") != null) {
			if (arrayField.getChild("$date").getValue() instanceof String) {
				String dateStr = (String) arrayField.getChild("$date").getValue();
				Instant instant = DateParser.parse(dateStr);
				if (instant != null) {
					return new DocumentNode(arrayField.getName(), FieldType.DATE, Date.from(instant));
				}
			} else if (arrayField.getChild("$date").getValue() instanceof Number) {
				Number durationSinceEpoch = (Number) arrayField.getChild("$date").getValue();
				return new DocumentNode(arrayField.getName(), FieldType.DATE, new Date(durationSinceEpoch.longValue()));
			}
		}
		return null;
	}

	private static DocumentNode parseRegex(final ArrayField arrayField) {
		// Accepts two shapes: the canonical single key $regularExpression holding an object with
		// string pattern and options, and the legacy pair $regex plus $options. The instanceof
		// test also rejects a missing child, since null is no ArrayField.
		if (arrayField.getChildren().size() == 1) {
			final String REGEX = "$regularExpression";
			if (!(arrayField.getChild(REGEX) instanceof ArrayField)) {
				return null;
			}
			ArrayField regexArrayField = (ArrayField) arrayField.getChild(REGEX);
			final String PATTERN = "pattern";
			final String OPTIONS = "options";
			// Extra keys beside pattern and options in the nested object are not checked and are
			// ignored.
			if (regexArrayField.getChild(PATTERN) != null
					&& regexArrayField.getChild(PATTERN).getValue() instanceof String
					&& regexArrayField.getChild(OPTIONS) != null
					&& regexArrayField.getChild(OPTIONS).getValue() instanceof String) {
				String pattern = (String) regexArrayField.getChild(PATTERN).getValue();
				String options = (String) regexArrayField.getChild(OPTIONS).getValue();
				return new DocumentNode(arrayField.getName(), FieldType.REGEX,
						new BsonRegularExpression(pattern, options));
			}
		} else if (arrayField.getChildren().size() == 2) {
			// Both values must be strings; a legacy regex whose second key is not $options, or
			// whose $options is a number, is not treated as a regex.
			final String REGEX = "$regex";
			final String OPTIONS = "$options";
			if (arrayField.getChild(REGEX) == null
					|| !(arrayField.getChild(REGEX).getValue() instanceof String)) {
				return null;
			}
			if (arrayField.getChild(OPTIONS) == null
					|| !(arrayField.getChild(OPTIONS).getValue() instanceof String)) {
				return null;
			}
			String pattern = (String) arrayField.getChild(REGEX).getValue();
			String options = (String) arrayField.getChild(OPTIONS).getValue();
			return new DocumentNode(arrayField.getName(), FieldType.REGEX, new BsonRegularExpression(pattern, options));
		}
		return null;
	}

	private static DocumentNode parseTimestamp(final ArrayField arrayField) {
		if (arrayField.getChildren().size() == 1 && arrayField.getChild("$timestamp") != null) {
			if (!(arrayField.getChild("$timestamp") instanceof ArrayField)) {
				return null;
			}
			ArrayField timestampField = (ArrayField) arrayField.getChild("$timestamp");
			// The nested object must hold exactly t and i, and both must be numbers. intValue
			// narrows each, so a Long t of 4294967296 becomes 0.
			if (timestampField.getChildren().size() != 2
					|| timestampField.getChild("t") == null || timestampField.getChild("i") == null) {
				return null;
			}
			if (timestampField.getChild("t").getValue() instanceof Number
					&& timestampField.getChild("i").getValue() instanceof Number) {
				Number time = (Number) timestampField.getChild("t").getValue();
				Number increment = (Number) timestampField.getChild("i").getValue();
				return new DocumentNode(arrayField.getName(), FieldType.TIMESTAMP,
						new BsonTimestamp(time.intValue(), increment.intValue()));
			}
		}
		return null;
	}

	private static DocumentNode parseCode(final ArrayField arrayField) {
		// Needs exactly one child; a $code with a second key is left to parseCodeWithScope, which
		// needs exactly $code and $scope.
		if (arrayField.getChildren().size() == 1 && arrayField.getChild("$code") != null) {
			if (!(arrayField.getChild("$code").getValue() instanceof String)) {
				return null;
			}
			String code = (String) arrayField.getChild("$code").getValue();
			return new DocumentNode(arrayField.getName(), FieldType.CODE, new Code(code));
		}
		return null;
	}

	private static DocumentNode parseCodeWithScope(final ArrayField arrayField) {
		if (arrayField.getChildren().size() == 2 && arrayField.getChild("$code") != null
				&& arrayField.getChild("$scope") != null) {
			if (!(arrayField.getChild("$code").getValue() instanceof String) ||
					!(arrayField.getChild("$scope") instanceof ArrayField)) {
				return null;
			}
			String code = (String) arrayField.getChild("$code").getValue();
			// The $scope subtree must be an object, and DocumentConverter turns it into a Document
			// before the CodeWithScope is built.
			Document scope = DocumentConverter.toDocument((ArrayField) arrayField.getChild("$scope"));
			return new DocumentNode(arrayField.getName(), FieldType.CODE_WITH_SCOPE, new CodeWithScope(code, scope));
		}
		return null;
	}

	private static DocumentNode parseInt32(final ArrayField arrayField) throws JsonParseException {
		// Unlike the long, decimal and ObjectId parsers, a string that Integer.parseInt rejects
		// throws here rather than returning null, so "2147483648" or "1.5" aborts the whole parse.
		// A non-string value still returns null.
		if (arrayField.getChildren().size() == 1 && arrayField.getChild("$numberInt") != null) {
			if (!(arrayField.getChild("$numberInt").getValue() instanceof String)) {
				return null;
			}
			String intStr = (String) arrayField.getChild("$numberInt").getValue();
			int value;
			try {
				value = Integer.parseInt(intStr);
			} catch (NumberFormatException e) {
				throw new JsonParseException("$numberInt field value is not valid.", 0, 0, 0);
			}
			return new DocumentNode(arrayField.getName(), FieldType.NUMBER_INT, value);
		}
		return null;
	}

	private static DocumentNode parseDecimal128(final ArrayField arrayField) {
		if (arrayField.getChildren().size() == 1 && arrayField.getChild("$numberDecimal") != null) {
			if (!(arrayField.getChild("$numberDecimal").getValue() instanceof String)) {
				return null;
			}
			String decimalStr = (String) arrayField.getChild("$numberDecimal").getValue();
			Decimal128 value;
			try {
				// An unparsable decimal string returns null, so parse moves on to the remaining
				// parsers, none of which accept $numberDecimal.
				value = Decimal128.parse(decimalStr);
			} catch (NumberFormatException e) {
				return null;
			}
			return new DocumentNode(arrayField.getName(), FieldType.NUMBER_DECIMAL, value);
		}
		return null;
	}

	private static DocumentNode parseInt64(final ArrayField arrayField) {
		if (arrayField.getChildren().size() == 1 && arrayField.getChild("$numberLong") != null) {
			if (!(arrayField.getChild("$numberLong").getValue() instanceof String)) {
				return null;
			}
			String longStr = (String) arrayField.getChild("$numberLong").getValue();
			long value;
			try {
				// Out-of-range or non-integer text, such as "9223372036854775808", returns null
				// instead of throwing.
				value = Long.parseLong(longStr);
			} catch (NumberFormatException e) {
				return null;
			}
			return new DocumentNode(arrayField.getName(), FieldType.NUMBER_LONG, value);
		}
		return null;
	}

	private static DocumentNode parseObjectId(final ArrayField arrayField) {
		if (arrayField.getChildren().size() == 1 && arrayField.getChild("$oid") != null) {
			if (!(arrayField.getChild("$oid").getValue() instanceof String)) {
				return null;
			}
			String idStr = (String) arrayField.getChild("$oid").getValue();
			ObjectId id;
			try {
				// The ObjectId constructor rejects strings that are not 24 hex characters, and
				// that case returns null.
				id = new ObjectId(idStr);
			} catch (IllegalArgumentException e) {
				return null;
			}
			return new DocumentNode(arrayField.getName(), FieldType.OBJECT_ID, id);
		}
		return null;
	}

	/**
	 * The canonical form is a $binary object with exactly base64 and subType strings. The legacy
	 * form is exactly a $binary string plus a $type string. The subtype is hex, and 80 to ff, the
	 * user-defined subtypes, are stored as negative bytes.
	 */
	private static DocumentNode parseBinary(final ArrayField arrayField) throws JsonParseException {
		if (arrayField.getChildren().size() == 1) {
			final String BINARY = "$binary";
			if (!(arrayField.getChild(BINARY) instanceof ArrayField)) {
				return null;
			}
			ArrayField binaryField = (ArrayField) arrayField.getChild(BINARY);
			final String BASE64 = "base64";
			final String SUB_TYPE = "subType";
			if (binaryField.getChildren().size() != 2 || binaryField.getChild(BASE64) == null
					|| !(binaryField.getChild(BASE64).getValue() instanceof String)
					|| binaryField.getChild(SUB_TYPE) == null
					|| !(binaryField.getChild(SUB_TYPE).getValue() instanceof String)) {
				return null;
			}
			String base64Str = (String) binaryField.getChild(BASE64).getValue();
			byte[] data;
			try {
				// In the canonical form a bad base64 string throws at once; only the legacy form
				// below retries the text as hex.
				data = Base64.getDecoder().decode(base64Str);
			} catch (Exception e) {
				throw new JsonParseException("base64 field under $binary field is not valid.", 0, 0, 0);
			}
			String typeStr = (String) binaryField.getChild(SUB_TYPE).getValue();
			byte type;
			try {
				// Parses in radix 16, then casts to byte: "05" gives 5, "80" gives 128 and then
				// -128, and "100" gives 256 and then 0. A negative text such as "-1" also parses,
				// to -1.
				type = (byte) Integer.parseInt(typeStr, 16);
			} catch (NumberFormatException e) {
				throw new JsonParseException("$type field value is not valid.", 0, 0, 0);
			}
			return new DocumentNode(arrayField.getName(), FieldType.BINARY, new Binary(type, data));
		} else if (arrayField.getChildren().size() == 2) {
			final String BINARY = "$binary";
			final String TYPE = "$type";
			// In the legacy form both $binary and $type must be strings. The $binary text is tried
			// as base64 first and, only if that fails, as base16 through Guava.
			if (arrayField.getChild(BINARY) == null || !(arrayField.getChild(BINARY).getValue() instanceof String)) {
				return null;
			}
			String base64Str = (String) arrayField.getChild(BINARY).getValue();
			if (arrayField.getChild(TYPE) == null || !(arrayField.getChild(TYPE).getValue() instanceof String)) {
				return null;
			}
			byte[] data;
			try {
				// A string valid in both alphabets is read as base64, so "00FF" yields three bytes
				// rather than the two hex bytes 00 and FF.
				data = Base64.getDecoder().decode(base64Str);
			} catch (Exception e) {
				try {
					data = BaseEncoding.base16().decode(base64Str);
				} catch (Exception ex) {
					throw new JsonParseException("$binary field value is not valid.", 0, 0, 0);
				}
			}
			String typeStr = (String) arrayField.getChild(TYPE).getValue();
			byte type;
			try {
				type = (byte) Integer.parseInt(typeStr, 16);
			} catch (NumberFormatException e) {
				throw new JsonParseException("$type field value is not valid.", 0, 0, 0);
			}
			return new DocumentNode(arrayField.getName(), FieldType.BINARY, new Binary(type, data));
		}
		return null;
	}

	private static DocumentNode parseDbRef(final ArrayField arrayField) {
		// Needs two or three children including $ref and $id. $ref must be a string, while $id is
		// passed through as whatever value the child holds.
		if (arrayField.getChildren().size() != 2 && arrayField.getChildren().size() != 3) {
			return null;
		}

		if (arrayField.getChild("$ref") == null || arrayField.getChild("$id") == null) {
			return null;
		}
		if (!(arrayField.getChild("$ref").getValue() instanceof String)) {
			return null;
		}
		String ref = (String) arrayField.getChild("$ref").getValue();
		Object id = arrayField.getChild("$id").getValue();
		DBRef dbRef;
		// $db is used only when present as a string. Otherwise, including when the third child has
		// some other name, the reference is built without a database name.
		if (arrayField.getChild("$db") != null && arrayField.getChild("$db").getValue() instanceof String) {
			String dbName = (String) arrayField.getChild("$db").getValue();
			dbRef = new DBRef(dbName, ref, id);
		} else {
			dbRef = new DBRef(ref, id);
		}

		return new DocumentNode(arrayField.getName(), FieldType.DBREF, dbRef);
	}

	private static DocumentNode parseMinKey(final ArrayField arrayField) {
		if (arrayField.getChildren().size() == 1 && arrayField.getChild("$minKey") != null) {
			// Only an Integer equal to 1 yields MinKey; a Long 1, a Double 1.0 or any other
			// integer returns null.
			if (!(arrayField.getChild("$minKey").getValue() instanceof Integer)) {
				return null;
			}
			Integer i = (Integer) arrayField.getChild("$minKey").getValue();
			if (i != null && i == 1) {
				return new DocumentNode(arrayField.getName(), FieldType.MIN_KEY, new MinKey());
			}
		}
		return null;
	}

	private static DocumentNode parseMaxKey(final ArrayField arrayField) {
		if (arrayField.getChildren().size() == 1 && arrayField.getChild("$maxKey") != null) {
			// Same rule as MinKey: the value must be an Integer exactly equal to 1.
			if (!(arrayField.getChild("$maxKey").getValue() instanceof Integer)) {
				return null;
			}
			Integer i = (Integer) arrayField.getChild("$maxKey").getValue();
			if (i != null && i == 1) {
				return new DocumentNode(arrayField.getName(), FieldType.MAX_KEY, new MaxKey());
			}
		}
		return null;
	}

	private static DocumentNode parseUndefined(final ArrayField arrayField) {
		if (arrayField.getChildren().size() == 1 && arrayField.getChild("$undefined") != null) {
			// Only true yields BsonUndefined; false, like any non-boolean, returns null.
			if (!(arrayField.getChild("$undefined").getValue() instanceof Boolean)) {
				return null;
			}
			boolean b = (Boolean) arrayField.getChild("$undefined").getValue();
			if (b) {
				return new DocumentNode(arrayField.getName(), FieldType.UNDEFINED, new BsonUndefined());
			}
		}
		return null;
	}

	private static DocumentNode parseSymbol(final ArrayField arrayField) {
		// Needs exactly one child, $symbol, with a string value, which is wrapped unchanged in a
		// Symbol.
		if (arrayField.getChildren().size() == 1 && arrayField.getChild("$symbol") != null) {
			if (!(arrayField.getChild("$symbol").getValue() instanceof String)) {
				return null;
			}
			String symbol = (String) arrayField.getChild("$symbol").getValue();
			return new DocumentNode(arrayField.getName(), FieldType.SYMBOL, new Symbol(symbol));
		}
		return null;
	}

}
