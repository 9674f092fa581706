package app.utils.document;

import java.util.Arrays;

/**
 * The type of a document node, and the keywords of the shell syntax that the parser reads.
 * getValue is the shell literal or constructor name, getDescription the name shown to the user
 * (and stored by toMap), getMongoTypeId the BSON type number that $type takes.
 */
public enum FieldType {
	STRING("String", "String", 2),
	NUMBER("Number", "Double", 1),
	NUMBER_INT("NumberInt", "Int32", 16),
	NUMBER_LONG("NumberLong", "Int64", 18),
	NUMBER_DECIMAL("NumberDecimal", "Decimal128", 19),
	BOOLEAN("Boolean", "Boolean", 8),
	DATE("Date", "Date", 9),
	TIMESTAMP("Timestamp", "Timestamp", 17),
	OBJECT_ID("ObjectId", "ObjectId", 7),
	BINARY("BinData", "Binary", 5),
	REGEX("RegExp", "Regex", 11),
	CODE("Code", "Code", 13),
	CODE_WITH_SCOPE("CodeWScope", "Code with scope", 15),
	SYMBOL("Symbol", "Symbol", 14),
	MIN_KEY("MinKey", "MinKey", -1),
	MAX_KEY("MaxKey", "MaxKey", 127),
	NULL("null", "Null", 10),
	UNDEFINED("undefined", "Undefined", 6),
	OBJECT("Object", "Object", 3),
	ARRAY("Array", "Array", 4),
	DBREF("DBRef", "DBRef", 3),
	DOCUMENT("Document", "Document", 3),
	ARRAY_DOCUMENT("ArrayDocument", "Array document", 4),
	UNKNOWN("Unknown", "Unknown", 0),
	MIXED("Mixed", "Mixed", 0),
	MULTIPLE("Multiple", "Multiple", 0),
	COLLECTION("Collection", "Collection", 0),

	// keywords of the shell syntax; TRUE to MINUS_INFINITY are matched in lower case
	ISODATE("ISODate"),
	HEXADECIMAL("HexData"),
	UUID("UUID"),
	LUUID("LUUID"),
	JUUID("JUUID"),
	CSUUID("CSUUID"),
	PYUUID("PYUUID"),
	TRUE("true"),
	FALSE("false"),
	NAN("nan"),
	INFINITY("infinity"),
	PLUS_INFINITY("+infinity"),
	MINUS_INFINITY("-infinity"),
	MIN_KEY_BRACE("MinKey()"),
	MAX_KEY_BRACE("MaxKey()"),
	FUNCTION("function"),
	CODEWSCOPE("CodeWScope"),
	;

	private static final FieldType[] SELECTABLE = {
		STRING, NUMBER, NUMBER_INT, NUMBER_LONG, NUMBER_DECIMAL, BOOLEAN, DATE, TIMESTAMP, OBJECT_ID,
		BINARY, REGEX, CODE, SYMBOL, NULL, MIN_KEY, MAX_KEY, OBJECT, ARRAY
	};

	private final String value;
	private final String description;
	private final int mongoTypeId;

	FieldType(String value, String description, int mongoTypeId) {
		this.value = value;
		this.description = description;
		this.mongoTypeId = mongoTypeId;
	}

	FieldType(String keyword) {
		this(keyword, keyword, 0);
	}

	public String getValue() {
		return value;
	}

	public String getDescription() {
		return description;
	}

	public int getMongoTypeId() {
		return mongoTypeId;
	}

	public String toEnumString() {
		return name();
	}

	@Override
	public String toString() {
		return description;
	}

	/**
	 * The types a user can give a field.
	 */
	public static FieldType[] getSelectableTypes() {
		return SELECTABLE.clone();
	}

	/**
	 * The type with this description or constant name, UNKNOWN when there is none.
	 */
	public static FieldType fromString(String text) {
		return Arrays.stream(values()).filter(t -> t.description.equalsIgnoreCase(text) || t.name().equalsIgnoreCase(text))
			.findFirst().orElse(UNKNOWN);
	}

	/**
	 * The first type with this BSON type number, UNKNOWN when there is none.
	 */
	public static FieldType fromMongoTypeId(int id) {
		return Arrays.stream(values()).filter(t -> t.mongoTypeId == id && id != 0).findFirst().orElse(UNKNOWN);
	}
}
