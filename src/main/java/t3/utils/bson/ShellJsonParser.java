/*
 * Parses JSON written in the shell's extended syntax, with constructor calls such as
 * ObjectId(...), UUID(...), Timestamp(...), BinData(...), DBRef(...), regex literals and hashtags,
 * into a DocumentRoot or ArrayNode tree. Nesting is handled without recursion: each '{' or '['
 * pushes a PendingField onto contextStack, and parseUntilDepth reads tokens until the stack falls
 * back to the size it started at. Because of that depth limit, a nested call made from a value
 * helper (a Timestamp document, a Code scope, a DBRef id) parses only its own object and leaves
 * the outer frames alone. Entry points load the shared scanner state (input, cursor, line
 * counters, stack) after a reset, and the document and array entry points reset it again on
 * success, so an instance runs one parse at a time. parseDocuments walks a '[{...}, {...}]' text
 * one document at a time through parseDocumentAt, using each returned stop index to locate the
 * separator.
 */
package t3.utils.bson;

import com.google.common.io.BaseEncoding;
import com.mongodb.DBRef;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.math3.util.Pair;
import org.bson.BsonBinarySubType;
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

import t3.utils.IdValidator;
import t3.utils.RegexFlags;
import t3.utils.bson.DocumentConverter;
import t3.utils.bson.UuidBytes;
import t3.utils.bson.UuidCodec;
import app.utils.document.ArrayField;
import app.utils.document.ArrayNode;
import app.utils.document.ContainerNode;
import app.utils.document.DocumentNode;
import app.utils.document.DocumentRoot;
import app.utils.document.FieldType;
import t3.utils.parsing.BaseJsonParser;
import t3.utils.parsing.HashtagTable;
import t3.utils.parsing.JsonParseException;
import t3.utils.parsing.JsonToken;
import t3.utils.settings.AppSettings;

/**
 * Per-parse state comes from BaseJsonParser (input, cursor, currentLine, lineStart) plus the stack
 * below; every error is reported as an offset, a 1-based line (currentLine + 1) and a 1-based
 * column (cursor - lineStart + 1).
 */
public class ShellJsonParser extends BaseJsonParser {
	/**
	 * Decides whether text is an array by its first and last significant characters only, without
	 * parsing the contents. It returns true for '[' ... ']' and false when neither bracket is
	 * present, and it throws when only one side has its bracket. On true the loaded input and
	 * cursor are left in place; on false the state is reset.
	 */
	public boolean isArrayInput(String text) throws JsonParseException {
		// reset / clear context
		reset();
		this.input = text;
		cursor = 0;
		if (StringUtils.isBlank(input)) {
			throw new JsonParseException("Blank json input, please insert proper json", cursor, currentLine + 1, cursor-lineStart + 1);
		}
		// An array ends with ']'.
		boolean ends = lastSignificantIndex(text) >= 0 && text.charAt(lastSignificantIndex(text)) == ']';
		
		// Moves the cursor to the first significant character, which is the character compared
		// with '[' below.
		skipWhitespace();
		char startChar = text.charAt(cursor);
		
		if (isAtEnd()) {
			return false;
		}
		// valid array
		if (startChar == '[' && ends) {
			return true;
		}
		// illegal array
		if (startChar != '[' && ends) {
			throw new JsonParseException("Expecting an opening '['", cursor, currentLine + 1, cursor-lineStart + 1);
		}
		// starts with '[' but does not end with ']'
		if (startChar == '[') {
			// Steps the cursor to the text end one character at a time through moveTo before the
			// error position is set.
			while (!isAtEnd()) {
				moveTo(cursor + 1);
			}
			// The error is placed one past the text, on the line after the last one, at column 1,
			// because lineStart equals cursor.
			currentLine++;
			cursor++;
			lineStart=cursor;
			throw new JsonParseException("Expecting a closing ']'", cursor, currentLine + 1, cursor-lineStart + 1);
		}
		// startChar != '[' && ends !=']'
		reset();
		// Neither bracket is present, so the text is not an array; the state is cleared, leaving
		// the instance ready for a document parse.
		return false;
	}

	/**
	 *  
	 * @param text  the json string
	 * @return  The index of the last character that is neither whitespace nor a line break, or -1. 
	 */
	private int lastSignificantIndex(String text) {
		// Scans backwards from the end; for "[1]\n  " it stops at index 2. For all-whitespace text
		// it returns -1, and the caller's ends test is then false.
		for (int i = text.length() - 1; i >= 0 ; i--) {
			if (!isWhitespace(text.charAt(i)) && !isLineBreak(text.charAt(i))) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Exactly 24 hexadecimal digits in either case, for example 5f1d7a2b9c8e4a0012345678; anything
	 * else is rejected before ObjectId is built.
	 */
	private static final Pattern objectIdPattern = Pattern.compile("^[0-9a-fA-F]{24}$");

    /**
     * Static, so it is shared by all instances; it turns the 32- or 36-character text given to the
     * UUID constructors into bytes.
     */
    private static final UuidCodec hexCodec = new UuidCodec();
    
    /**
     * When true, a hashtag value is replaced by the document its definition expands to. When
     * false, it is stored as a STRING holding the hashtag text itself. In both modes an unknown
     * hashtag is an error.
     */
    private boolean strictHashtags = true;
    
    /**
     * Collects every hashtag this instance has expanded. reset does not clear it, so it grows
     * across parses; parseWithHashtags hands it out.
     */
    private Set hashtags = new HashSet();
    
    /**
     * Whether numbers are parsed into their specific numeric type or remain plain *Number*.
     */
    protected boolean typedNumbers = false;

    /**
     * Open containers, innermost on top. Each entry holds the node being filled and the container
     * it belongs to (null for a root), and it counts the values and commas seen so far, which
     * parseUntilDepth uses to detect missing and extra commas.
     */
    private final Deque<PendingField> contextStack = new ArrayDeque<>();

    
    /**
     * Starts idle, with cursor -1 and no input; every entry point loads its own text.
     */
    public ShellJsonParser() {
        reset();
    }
    
	/**
	 * Splits '[{...}, {...}]' into its documents. The first pass starts at offset 0, where
	 * parseDocumentAt's step back gives -1 and parseObject clamps the cursor to 0, the '['. Later
	 * passes start one past the previous stop index, so the step back lands on the ',' that
	 * parseObject skips. The loop ends when a ']' yields no document or when the offset passes the
	 * text end.
	 */
	public List parseDocuments(String json, boolean allowUndefinedValues) throws JsonParseException {
		int offset = 0;
		List rootDocs = new ArrayList();
		while (offset < json.length()) {
			Pair<Integer, DocumentRoot> pair = parseDocumentAt(json, offset, allowUndefinedValues);
			// A stop index of -1 means the text ended inside the document.
			if (pair.getFirst() < 0) {
				throw new JsonParseException("Unexpected end of JSON text", json.length(), IdValidator.countLines(json, 0, json.length()),
						json.length() - json.lastIndexOf('\n'));
			}
			// No document means the closing ']' was reached.
			if (pair.getSecond() == null) {
				// The stop index is then the text length; any text after that ']' is not examined
				// here.
				break;
			}
			// validate missing comma
			if (pair.getFirst() < json.length() && json.charAt(pair.getFirst()) != ']' && json.charAt(pair.getFirst()) != ',') {
				// The stop index points at the first significant character after a document, so
				// anything other than ',' or ']' there means two documents were not separated. In
				// [{"a":1} {"b":2}] the first document stops at index 9, the second '{', and the
				// error is reported at position 10, column 10. The column counts from just after
				// the last line break; without a line break it counts from the start of the text.
				int line = IdValidator.countLines(json, 0, pair.getFirst() + 1);
				int newlinePos = json.substring(0, pair.getFirst() + 1).lastIndexOf('\n');
				// beginning column is at the next line
				int beginningColumn = newlinePos != -1 ? (newlinePos + 1) : 0;
				throw new JsonParseException("Missing comma ',' between the documents.", pair.getFirst() + 1,
						line, pair.getFirst() + 1 - beginningColumn);
			}
			// The next pass starts one past the stop index, and parseDocumentAt's step back puts
			// its cursor on this ',' or ']'. A stop index equal to the text length moves the
			// offset past the end and ends the loop.
			offset = pair.getFirst() + 1;
			rootDocs.add(pair.getSecond());
		}
		return rootDocs;
	}

	/**
	 * 
	 * @param json
	 * @param isArray Whether the json could be an array document or not
	 * @return the actual parsed JSON document
	 * @throws JsonParseException
	 */
	public DocumentRoot parseDocument(String json, boolean isArray, boolean strictHashtags, boolean typed) throws JsonParseException {
		// The state is reset before anything else so that nothing from an earlier parse remains.
		// Here isArray only sets allowUndefinedValues.
		reset();
		allowUndefinedValues = isArray;
		this.strictHashtags = strictHashtags;
		this.typedNumbers = typed;
		
		if (StringUtils.isBlank(json)) {
			throw new JsonParseException("Blank json input, please insert proper json", cursor, currentLine + 1, cursor-lineStart + 1);
		}
		
		input = json;
		// Parses exactly one top-level object; checkTrailing then rejects non-blank text after it
		// and any object or array still left open.
		DocumentRoot rootDoc = parseDocumentBody();
		checkTrailing();
		// Clears the stack and cursor so the instance can be reused; the flags and the hashtags
		// set keep their values.
		reset();
		return rootDoc;
	}
	
	/**
	 * Parses a document without typed numbers.
	 * 
	 * @param json
	 * @param isArray
	 * @param strictHashtags
	 * @return parsed Json document
	 * @throws JsonParseException
	 */
	public DocumentRoot parseDocumentStrict(String json, boolean isArray, boolean strictHashtags) throws JsonParseException {
		return parseDocument(json, isArray, strictHashtags, false);
	}

	/**
	 * Parses a document with strict hashtags and without typed numbers.
	 * 
	 * @param json
	 * @param isArray
	 * @return parsed Json document
	 * @throws JsonParseException
	 */
	public DocumentRoot parseDocumentSimple(String json, boolean isArray) throws JsonParseException {
		return parseDocument(json, isArray, true, false);
	}
	
	/**
	 * Parses with typed numbers and returns the pair (hashtags, document). The set is this
	 * parser's own field, so it also holds hashtags from earlier parses on this instance.
	 */
	public Pair parseWithHashtags(String json, boolean isArray, boolean strictHashtags) throws JsonParseException {
		DocumentRoot doc = parseDocument(json, isArray, strictHashtags, true);
		return Pair.create(hashtags, doc);
	}

	/**
	 * Attempt to parse a complete document.
	 * 
	 * @param json the json string
	 * @param offset the offset where the parser will start parsing
	 * @param undefinedValues whether it allows or not undefined values.
	 * @return a pair of the stop index of the job and the parsed document
	 * @throws JsonParseException
	 */
	public Pair parseDocumentAt(String json, int offset, boolean undefinedValues) throws JsonParseException {
		// The cursor is placed one before offset, so parseObject first sees the character just
		// before the document: the opening '[' or a ',' separator, which it skips.
		reset();
		this.cursor = offset;
		this.input = json;
		cursor--;
		allowUndefinedValues = undefinedValues;

		DocumentRoot doc = null;
		try {
			doc = parseObject();
			checkUnclosed();
		} catch (JsonParseException e) {
			// reached the end of the input: report no document
			if (isAtEnd()) {
				// Any error raised with the cursor at the end of the text, including the one from
				// checkUnclosed for an object still open, becomes stop index -1 instead of an
				// exception; errors raised elsewhere still propagate.
				return new Pair<>(-1, null);
			}
			throw e;
		}

		// After a document, the cursor rests on the first significant character after its closing
		// '}', or at the text end. A null document means ']' was read, and the text length is
		// returned.
		int stopIndex;
		if (doc == null) {
			stopIndex = json.length();
		}
		else {
			stopIndex = cursor;
		}
		reset();
		return new Pair<>(stopIndex, doc);
	}

	/**
	 * Attempt to parse an array object.
	 * 
	 * @param json the json string
	 * @param offset the offset where the parser will start parsing
	 * @param key the key of the complete ArrayNode document  
	 * @param undefinedValues whether it allows or not undefined values.
	 * @return an ArrayNode representing a document
	 * @throws JsonParseException
	 */
	public ArrayNode parseArrayAt(String json, int offset, String key, boolean undefinedValues) throws JsonParseException {
		// The key names the root ArrayNode. The result is null when the text ends before the array
		// is complete, or when only whitespace follows offset.
		ArrayNode node = tryParseArray(json, offset, key, undefinedValues);
		reset();
		return node;
	}
	
	/**
	 * Innermost parse-array call
	 * 
	 * @param json the json string
	 * @param offset the offset where the parser will start parsing
	 * @param key the key of the complete ArrayNode document  
	 * @param undefinedValues whether it allows or not undefined values.
	 * @return an ArrayNode representing a document
	 * @throws JsonParseException
	 */
	private ArrayNode tryParseArray(String json, int offset, String key, boolean undefinedValues) throws JsonParseException {
		// Unlike its callers, this method does not reset afterwards, so parseValueAt can still
		// read the cursor where the array ended.
		reset();
		this.cursor = offset;
		this.input = json;
		cursor--;
		allowUndefinedValues = undefinedValues;
		
		ArrayNode arrayNode = null;
		try {
			arrayNode = parseArray(key);
			checkUnclosed();
		} catch (JsonParseException e) {
			// reached the end of the input: report no array
			if (isAtEnd()) {
				// Errors at the end of input become null, including 'Expecting a closing ]' thrown
				// by parseArray when the text ends right after '['.
				return null;
			}
			throw e;
		}
		return arrayNode;
	}

	/**
	 * Attempt to parse an array value at the given offset.
	 * 
	 * @param json the json string
	 * @param offset the offset where the parser will start parsing
	 * @param undefinedValues whether it allows or not undefined values.
	 * @return a pair of the stop index and the parsed ArrayNode
	 * @throws JsonParseException
	 */
	public Pair parseValueAt(String json, int offset, boolean undefinedValues) throws JsonParseException {
		reset();
		this.cursor = offset;
		this.input = json;
		cursor--;
		allowUndefinedValues = undefinedValues;

		ArrayNode node = null;
		try {
			// The root array gets an empty key; tryParseArray resets and reloads the same input
			// and offset itself.
			node = tryParseArray(json, offset, "", undefinedValues);
			checkUnclosed();
		} catch (JsonParseException e) {
			// reached the end of the input: report no value
			if (isAtEnd()) {
				return new Pair<>(-1, null);
			}
			throw e;
		}
		int stopIndex;
		// A null array covers both an unfinished array at the text end and a whitespace-only
		// remainder; both give stop index -1.
		if (node == null) {
			stopIndex = -1;
		}
		else {
			// Otherwise the cursor sits on the first significant character after the closing ']',
			// or at the end.
			stopIndex = cursor;
		}
		reset();
		return new Pair<>(stopIndex, node);
	}
	
	/**
	 * Parses a lone Timestamp(...) expression with a fresh parser. parseTimestamp skips the first
	 * nine characters without checking them, so the text must begin with the keyword;
	 * "Timestamp(5, 1)" gives seconds 5 and increment 1. Any exception, not only parse errors,
	 * yields null.
	 */
	public static BsonTimestamp parseTimestampText(String json) {
	    ShellJsonParser parser = new ShellJsonParser();
	    parser.cursor = 0;
        parser.input = json;
	    try {
	        return parser.parseTimestamp();
	    }
	    catch (Exception e) {
	        // swallow the exception
	        return null;
	    }
	}

	/**
	 * Reads one '{...}' element of a document array. A '[' or ',' separator under the cursor is
	 * stepped over, whitespace is skipped, a ']' ends the array with null, and anything else but
	 * '{' is an error. The new root is pushed, and parseUntilDepth runs until that root is popped
	 * again.
	 */
	private DocumentRoot parseObject() throws JsonParseException {
		// -1 occurs when the caller's offset was 0; clamping keeps charAt in range.
		if (cursor < 0) {
			// undo
			cursor = 0;
		}
		char nodeSign = input.charAt(cursor);
		if (nodeSign == '[') {
			advance();
		}
		// Both tests read the same saved character, so at most one separator is skipped.
		if (nodeSign == ',') {
			advance();
		}
		// skip whitespace if any
		skipWhitespace();
		if (isAtEnd()) {
			throw new JsonParseException("Expecting an opening '{'", cursor, currentLine + 1, cursor-lineStart + 1);
		}
		char openingBracket = input.charAt(cursor);
		if (openingBracket == ']') {
			return null;
		}
		if (openingBracket != '{') {
			throw new JsonParseException("Expecting an opening '{'", cursor, currentLine + 1, cursor-lineStart + 1);
		}
		// This is the stack size before the root is pushed; parseUntilDepth returns once the stack
		// is back to it, that is, after this root's '}'.
		int lastLevel = contextStack.size();

		DocumentRoot rootContainer = new DocumentRoot();
		contextStack.push(new PendingField(rootContainer, null));
		advance();
		parseUntilDepth(lastLevel);
		return rootContainer;
	}

	/**
	 * Main token loop shared by every container parser. Each pass skips whitespace and handles one
	 * token for the innermost open container: '}' or ']' closes it, ',' is counted, and anything
	 * else is a key/value pair or an array element. Nested '{' and '[' are only pushed by
	 * parseField, so this loop follows the nesting. The loop stops at the text end, leaving open
	 * containers for checkUnclosed, or once the stack drops to lastLevel.
	 */
	private void parseUntilDepth(int lastLevel) throws JsonParseException {
		for (;;) { 
			if (isAtEnd()) {
				break;
			}
			// skip whitespace if any
			skipWhitespace();
			if (isAtEnd()) {
				break;
			}
			// Checked after whitespace is skipped, so after the root closes the cursor sits on the
			// next significant character; callers use that position as their stop index.
			if (contextStack.size() <= lastLevel) {
				break;
			}
			char ch = input.charAt(cursor);
			if (ch == '}') {
				PendingField pf = contextStack.pop();
				pf.markDone();
				// The pop and markDone have already happened, so a '}' for a container that is not
				// an ArrayField fails with that container removed from the stack.
				if (!(pf.field instanceof ArrayField)) {
					throw new JsonParseException("Unexpected '}'", cursor, currentLine + 1, cursor-lineStart + 1);
				}
				DocumentNode finalNode;
				try {
					// The finished object is passed through ExtendedJsonParser.parse; any error it
					// raises is rethrown at the position of this '}'.
					finalNode = ExtendedJsonParser.parse((ArrayField)pf.field);
				} catch (JsonParseException e) {
					throw new JsonParseException(e.getMessage(), cursor, currentLine + 1, cursor-lineStart + 1);
				}
				// replace the value field with the actual node in the tree
				if (finalNode != null && pf.context != null) {
					if (pf.context instanceof ArrayField) {
						((ArrayField)pf.context).replaceField(pf.field, finalNode);
					}
					else if (pf.context instanceof ArrayNode) {
						((ArrayNode)pf.context).replaceAt(pf.field, finalNode);
					}
				}
				advance();
			}
			else if (ch == ']') {
				// A ']' must close an array; peekContext throws if nothing is open.
				if (!FieldType.ARRAY.equals(peekContext().field.getType())) {
					throw new JsonParseException("Unexpected ']'", cursor, currentLine + 1, cursor-lineStart + 1);
				}
				PendingField pf = contextStack.pop();
				pf.markDone();
				advance();
			}
			else if (ch == ',') {
				// endOffset counts commas and startOffset counts values in this container, and a
				// comma may not outnumber the values read. In {,"a":1} the first comma makes
				// endOffset 1 against a startOffset of 0, and in {"a":1,,"b":2} the second comma
				// makes 2 against 1; both throw.
				PendingField pf = peekContext();
				pf.endOffset++;
				if (pf.endOffset > pf.startOffset) {
					throw new JsonParseException("Extra comma", cursor, currentLine + 1, cursor-lineStart + 1);
				}
				advance();
			}
			else {
				PendingField pf = peekContext();
				FieldType fType = pf.field.getType();
				String key;
				if (FieldType.OBJECT.equals(fType) || FieldType.DOCUMENT.equals(fType)) {
					// A new value is allowed only when every earlier value was followed by a
					// comma. In {"a":1 "b":2} the second key raises startOffset to 2, while
					// endOffset + 1 is 1. After the check, parseKey reads the key and parseField
					// reads its value.
					pf.startOffset++;
					if (pf.startOffset > (pf.endOffset + 1)) {
						throw new JsonParseException("Unexpected character (missing a comma?)", cursor, currentLine + 1, cursor-lineStart + 1);
					}
					// parse the next key/value pair
					key = parseKey();
					((ArrayField)pf.field).addField(parseField(pf, key));
				}
				else if (FieldType.ARRAY.equals(fType)){
					pf.startOffset++;
					if (pf.startOffset > (pf.endOffset + 1)) {
						throw new JsonParseException("Unexpected character (missing a comma?)", cursor, currentLine + 1, cursor-lineStart + 1);
					}
					ArrayNode arrayNode = (ArrayNode)pf.field;
					// Array elements are keyed by their index as text: the first gets "0", the
					// next "1", and so on.
					arrayNode.append(parseField(pf, String.valueOf(arrayNode.getElements().size())));
				}
				else {
					throw new JsonParseException("Illegal state", cursor, currentLine + 1, cursor-lineStart + 1);
				}
			}
		}
	}

	/**
	 * Same shape as parseDocumentBody, but for a '[' root named by key. Whitespace is skipped only
	 * when the cursor is not already on '[', and a whitespace-only remainder gives null.
	 */
	private ArrayNode parseArray(String key) throws JsonParseException {
		if (cursor < 0) {
			// undo
			cursor = 0;
		}
		char nodeSign = input.charAt(cursor);
		if (nodeSign != '[') {
			// skip whitespace if any
			skipWhitespace();
		}
		if (isAtEnd()) {
			return null;
		}
		char openingBracket = input.charAt(cursor);
		if (openingBracket != '[') {
			throw new JsonParseException("Expecting an opening '['", cursor, currentLine + 1, cursor-lineStart + 1);
		}
		int lastLevel = contextStack.size();
		ArrayNode rootContainer = new ArrayNode(key);
		contextStack.push(new PendingField(rootContainer, null));
		advance();
		// the input ends right after the opening '['
		if (isAtEnd()) {
			// The only caller, tryParseArray, sees the cursor at the end and turns this error into
			// a null result.
			throw new JsonParseException("Expecting a closing ']'", cursor, currentLine + 1, cursor-lineStart + 1);
		}
		parseUntilDepth(lastLevel);
		return rootContainer;
	}

	/**
	 * Parses one '{...}' from the cursor, skipping leading whitespace. It handles the whole input
	 * for parseDocument and the nested objects inside Timestamp, DBRef and Code arguments. Since
	 * lastLevel is the stack size at entry, a nested call returns as soon as its own object
	 * closes, with the cursor on the next significant character.
	 */
	private DocumentRoot parseDocumentBody() throws JsonParseException {
		if (cursor < 0) {
			// undo
			cursor = 0;
		}
		char nodeSign = input.charAt(cursor);
		if (nodeSign != '{') {
			// skip whitespace if any
			skipWhitespace();
		}
		if (isAtEnd()) {
			return null;
		}
		char openingBracket = input.charAt(cursor);
		if (openingBracket != '{') {
			throw new JsonParseException("Expecting an opening '{'", cursor, currentLine + 1, cursor-lineStart + 1);
		}
		int lastLevel = contextStack.size();
		DocumentRoot rootContainer = new DocumentRoot();
		contextStack.push(new PendingField(rootContainer, null));
		advance();
		// Input that ends right after '{' is reported here, before the loop runs.
		if (isAtEnd()) {
			throw new JsonParseException("Expecting a closing '}'", cursor, currentLine + 1, cursor-lineStart + 1);
		}
		parseUntilDepth(lastLevel);
		return rootContainer;
	}
	
	/**
	 * @param pf
	 * @param key
	 * @throws JsonParseException
	 */
	private DocumentNode parseField(PendingField pf, String key) throws JsonParseException {
		// skip whitespace if any
		skipWhitespace();
		// Reads the value that follows a key or stands as an array element. For '{' or '[' it only
		// pushes an empty placeholder, with the current container as context, and returns it for
		// the loop to fill. A leading new keyword, as in new Date(...), is dropped before
		// parseValue.
		if (isAtEnd()) {
			throw new JsonParseException("Failed to parse field with key '" + key + "'", cursor, currentLine + 1, cursor-lineStart + 1);
		}
		// The value's start is saved, so a missing value is reported where it should have begun,
		// not where scanning stopped.
		final int valueOffset = cursor;
		final int lineNumber = currentLine;
		final int beginningColumn = lineStart;
		char valueStartChar = input.charAt(cursor);
		DocumentNode traversedValue = null;
		// An ArrayField is pushed for either kind of object; the '}' branch later decides through
		// ExtendedJsonParser what it becomes.
		if (valueStartChar == '{') {
			// document or object (it doesn't matter yet)
			advance();
			ArrayField nestedField = new ArrayField(pf.field, key);
			contextStack.push(new PendingField(nestedField, (ContainerNode) pf.field));
			traversedValue = nestedField;
		}
		else if (valueStartChar == '['){
			advance();
			ArrayNode nestedArray = new ArrayNode(key);
			contextStack.push(new PendingField(nestedArray, (ContainerNode) pf.field));
			traversedValue = nestedArray;
		}
		else if (input.startsWith("new", cursor)){
			cursor+="new".length();
			// skip the 'new' keyword
			skipWhitespace();
			if (isAtEnd()) {
				throw new JsonParseException("Unexpected end of JSON text", input.length(), currentLine + 1, cursor-lineStart + 1);
			}
			traversedValue = parseValue(pf, key);
		}
		else {
			// parse simple leaf value
			traversedValue = parseValue(pf, key);
		}
		// parseValue gives null when no form matches the text at the cursor.
		if (traversedValue == null) {
			throw new JsonParseException("Key without a value detected", valueOffset, lineNumber + 1, valueOffset-beginningColumn + 1);

		}
		// skip whitespace if any
		skipWhitespace();
		// Trailing whitespace is consumed so that the loop next meets the ',' or the closing
		// bracket.
		return traversedValue;
	}
	
	/**
	 * Chooses a value form by testing, in a fixed order, what the text at the cursor starts with;
	 * the first match wins. Keyword helpers are entered with the cursor still on their keyword,
	 * skip it themselves, and leave the cursor after the value. The result is null if nothing
	 * matches.
	 */
	private DocumentNode parseValue(PendingField pf, String key) throws JsonParseException {
		char valueStartCharacter = input.charAt(cursor);
		DocumentNode traversedValue = null;
		// A lower-cased window of up to 20 characters for the TRUE, FALSE, NULL, NAN and infinity
		// tests below. These match in any letter case of the input as long as the FieldType values
		// are lower case.
		String lowercase = input.substring(cursor, Math.min(input.length(), cursor+20)).toLowerCase();
		// text field
		if (valueStartCharacter == '"' || valueStartCharacter == '\'' || valueStartCharacter == '`') {
			traversedValue = new DocumentNode(pf.field, key, FieldType.STRING, parseStringValue());
		}
		// known JSON raw primitive values 
		else if (input.startsWith(FieldType.NUMBER_INT.getValue(), cursor)) {
			traversedValue = new DocumentNode(pf.field, key, FieldType.NUMBER_INT, parseNumberInt());
		}
		else if (input.startsWith(FieldType.NUMBER_LONG.getValue(), cursor)) {
			traversedValue = new DocumentNode(pf.field, key, FieldType.NUMBER_LONG, parseNumberLong());
		}
		else if (input.startsWith(FieldType.NUMBER_DECIMAL.getValue(), cursor)) {
			traversedValue = new DocumentNode(pf.field, key, FieldType.NUMBER_DECIMAL, parseNumberDecimal());
		}
		else if (input.startsWith(FieldType.NUMBER_DECIMAL.getDescription(), cursor)) {
			traversedValue = new DocumentNode(pf.field, key, FieldType.NUMBER_DECIMAL, parseDecimalFunction());
		}
		else if (input.startsWith("Long", cursor)) {
			traversedValue = new DocumentNode(pf.field, key, FieldType.NUMBER_LONG, parseLongFunction());
		}
		else if (input.startsWith(FieldType.OBJECT_ID.getValue(), cursor)) {
			traversedValue = new DocumentNode(pf.field, key, FieldType.OBJECT_ID, parseObjectId());
		}
		else if (input.startsWith(FieldType.ISODATE.getValue(), cursor)) {
			traversedValue = new DocumentNode(pf.field, key, FieldType.DATE, parseIsoDate());
		}
		else if (input.startsWith(FieldType.DATE.getValue(), cursor)) {
			traversedValue = new DocumentNode(pf.field, key, FieldType.DATE, parseDate());
		}
		else if (input.startsWith(FieldType.LUUID.getValue(), cursor)) {
			traversedValue = new DocumentNode(pf.field, key, FieldType.BINARY, parseLuuid());
		}
		else if (input.startsWith(FieldType.CSUUID.getValue(), cursor)) {
			traversedValue = new DocumentNode(pf.field, key, FieldType.BINARY, parseCsuuid());
		}
		else if (input.startsWith(FieldType.JUUID.getValue(), cursor)) {
			traversedValue = new DocumentNode(pf.field, key, FieldType.BINARY, parseJuuid());
		}
		else if (input.startsWith(FieldType.PYUUID.getValue(), cursor)) {
			traversedValue = new DocumentNode(pf.field, key, FieldType.BINARY, parsePyuuid());
		}
		else if (input.startsWith(FieldType.UUID.getValue(), cursor)) {
			traversedValue = new DocumentNode(pf.field, key, FieldType.BINARY, parseUuid());
		}
		else if (lowercase.startsWith(FieldType.TRUE.getValue())) {
			cursor+=FieldType.TRUE.getValue().length();
			traversedValue = new DocumentNode(pf.field, key, FieldType.BOOLEAN, true);
		}
		else if (lowercase.startsWith(FieldType.FALSE.getValue())) {
			cursor+=FieldType.FALSE.getValue().length();
			traversedValue = new DocumentNode(pf.field, key, FieldType.BOOLEAN, false);
		}
		else if (lowercase.startsWith(FieldType.NULL.getValue())) {
			cursor+=FieldType.NULL.getValue().length();
			traversedValue = new DocumentNode(pf.field, key, FieldType.NULL, null);
		}
		else if (lowercase.startsWith(FieldType.NAN.getValue())) {
			cursor+=FieldType.NAN.getValue().length();
			traversedValue = new DocumentNode(pf.field, key, FieldType.NUMBER, Double.NaN);
		}
		else if (lowercase.startsWith(FieldType.INFINITY.getValue())) {
			cursor+=FieldType.INFINITY.getValue().length();
			traversedValue = new DocumentNode(pf.field, key, FieldType.NUMBER, Double.POSITIVE_INFINITY);
		}
		else if (lowercase.startsWith(FieldType.PLUS_INFINITY.getValue())) {
            cursor+=FieldType.PLUS_INFINITY.getValue().length();
            traversedValue = new DocumentNode(pf.field, key, FieldType.NUMBER, Double.POSITIVE_INFINITY);
        }
		else if (lowercase.startsWith(FieldType.MINUS_INFINITY.getValue())) {
		    cursor+=FieldType.MINUS_INFINITY.getValue().length();
            traversedValue = new DocumentNode(pf.field, key, FieldType.NUMBER, Double.NEGATIVE_INFINITY);
		}
		else if (input.startsWith(FieldType.MIN_KEY_BRACE.getValue(), cursor)) {
			cursor+=FieldType.MIN_KEY_BRACE.getValue().length();
			traversedValue = new DocumentNode(pf.field, key, FieldType.MIN_KEY, new MinKey());
		}
		else if (input.startsWith(FieldType.MIN_KEY.getValue(), cursor)) {
			cursor+=FieldType.MIN_KEY.getValue().length();
			traversedValue = new DocumentNode(pf.field, key, FieldType.MIN_KEY, new MinKey());
		}
		else if (input.startsWith(FieldType.MAX_KEY_BRACE.getValue(), cursor)) {
			cursor+=FieldType.MAX_KEY_BRACE.getValue().length();
			traversedValue = new DocumentNode(pf.field, key, FieldType.MAX_KEY, new MaxKey());
		}
		else if (input.startsWith(FieldType.MAX_KEY.getValue(), cursor)) {
			cursor+=FieldType.MAX_KEY.getValue().length();
			traversedValue = new DocumentNode(pf.field, key, FieldType.MAX_KEY, new MaxKey());
		}
		else if (input.startsWith(FieldType.FUNCTION.getValue(), cursor)) {
			traversedValue = new DocumentNode(pf.field, key, FieldType.CODE, new Code(parseFunction()));
		}
		else if (input.startsWith(FieldType.TIMESTAMP.getValue(), cursor)) {
			traversedValue = new DocumentNode(pf.field, key, FieldType.TIMESTAMP, parseTimestamp());
		}
		else if (input.startsWith(FieldType.SYMBOL.getValue(), cursor)) {
			traversedValue = new DocumentNode(pf.field, key, FieldType.SYMBOL, parseSymbol());
		}
		else if (input.startsWith(FieldType.DBREF.getValue(), cursor)) {
			traversedValue = new DocumentNode(pf.field, key, FieldType.DBREF, parseDbRef());
		}
		else if (input.startsWith(FieldType.BINARY.getValue(), cursor)) {
			traversedValue = new DocumentNode(pf.field, key, FieldType.BINARY, parseBinData());
		}
        else if (input.startsWith(FieldType.BINARY.getDescription(), cursor)) {
            traversedValue = new DocumentNode(pf.field, key, FieldType.BINARY, parseBinaryBuffer());
        }
		else if (input.startsWith(FieldType.HEXADECIMAL.getValue(), cursor)) {
			traversedValue = new DocumentNode(pf.field, key, FieldType.BINARY, parseHexData());
		}
		else if (input.startsWith("MD5", cursor)) {
			traversedValue = new DocumentNode(pf.field, key, FieldType.BINARY, parseMd5());
		}
		else if (input.startsWith(FieldType.UNDEFINED.getValue(), cursor)) {
			cursor+=FieldType.UNDEFINED.getValue().length();
			traversedValue = new DocumentNode(pf.field, key, FieldType.UNDEFINED, new BsonUndefined());
		}
		else if (input.startsWith(FieldType.CODEWSCOPE.getValue(), cursor)) {
		    try {
		        // The scope is read with parseDocumentBody, whose values can reach parseValue
		        // again for nested scopes; a StackOverflowError from deep nesting becomes a parse
		        // error at the current position.
		        traversedValue = new DocumentNode(pf.field, key, FieldType.CODE_WITH_SCOPE, parseCodeWithScope());
		    }
		    catch (StackOverflowError e) {
		        throw new JsonParseException("Scope too complex", cursor, currentLine + 1, cursor-lineStart + 1);
		    }
		}
		else if (input.startsWith(FieldType.CODE.getDescription(), cursor)) {
            try {
                CodeValue codeValue = parseCodeValue();
                // A CodeValue that reports code maps to CODE; otherwise it maps to
                // CODE_WITH_SCOPE.
                FieldType type = codeValue.hasCode() ? FieldType.CODE : FieldType.CODE_WITH_SCOPE;
                traversedValue = new DocumentNode(pf.field, key, type, codeValue.getValue());
            }
            catch (StackOverflowError e) {
                throw new JsonParseException("Scope too complex", cursor, currentLine + 1, cursor-lineStart + 1);
            }
        }
		else if (valueStartCharacter == '/') {
			traversedValue = new DocumentNode(pf.field, key, FieldType.REGEX, parseRegex());
		}
		// standard JSON numeric input
		else if (input.startsWith(FieldType.NUMBER_INT.getDescription(), cursor)) {
			traversedValue = new DocumentNode(pf.field, key, FieldType.NUMBER_INT, parseIntFunction());
		}
		else if (isNumberChar(valueStartCharacter)) {
			Object val;
			FieldType type;
			if (typedNumbers) {
                val = parseTypedNumber();
                
                if (val instanceof Integer) {
                    type = FieldType.NUMBER_INT; 
                }
                else if (val instanceof Long) {
                    type = FieldType.NUMBER_LONG;
                }
                else if (val instanceof Double) {
                    type = FieldType.NUMBER;
                }
                else if (val instanceof Decimal128) {
                    type = FieldType.NUMBER_DECIMAL;
                }
                else {
                    // any other numeric type
                    type = FieldType.NUMBER;
                }
            }
			else {
			    val = parseNumber();
			    
			    if (val instanceof Long) {
			        type = FieldType.NUMBER_LONG;			        
			    }
			    else {
			        // don't know what it is so we regard it as a number
                    type = FieldType.NUMBER;
			    }
			}
			
			traversedValue = new DocumentNode(pf.field, key, type, val);
		}
		// hashtag
		else if (valueStartCharacter == '#') {
		    // In strict mode, the expanded container returned by parseHashtag is reparented under
		    // this container and renamed to the key. Otherwise the value is a STRING holding the
		    // hashtag text, '#' included.
		    Pair pair = parseHashtag();
		    if (strictHashtags) {
		        traversedValue = (DocumentNode) pair.getValue();
		        traversedValue.setParent(pf.field);
		        traversedValue.setName(key);
		    }
		    else if (null != pair) {
		        traversedValue = new DocumentNode(pf.field, key, FieldType.STRING, pair.getFirst());
		    }
		}
		// A null result means no branch matched; parseField turns that into 'Key without a value
		// detected', and parseDbRef into its own id error.
		return traversedValue;
	}
	
	/**
	 * Runs once after a top-level parse. With the stack empty, any non-blank text from the cursor
	 * onward is an orphan, such as the x in {"a":1} x, where the loop left the cursor; a cursor of
	 * -1 or past the end has nothing left to check. Open containers are then reported by
	 * checkUnclosed.
	 */
	private void checkTrailing() throws JsonParseException {
		if (contextStack.isEmpty()) {
			// if the cursor is still inside the input then we have some trailing tokens in the JSON input
			if (cursor < 0 || cursor >= input.length()) {
				return;
			}
			String extraText = input.substring(cursor);
			if (!StringUtils.isBlank(extraText)) {
				throw new JsonParseException("Orphan character detected", cursor, currentLine + 1, cursor-lineStart + 1);
			}
		}
		checkUnclosed();
	}

	/**
	 * Does nothing when every container was closed. Otherwise the error names the bracket that the
	 * innermost open container still needs.
	 */
	private void checkUnclosed() throws JsonParseException {
		if (contextStack.isEmpty()) {
			return;
		}
		FieldType fType = peekContext().field.getType();
		if (FieldType.OBJECT.equals(fType) || FieldType.DOCUMENT.equals(fType)) {
			throw new JsonParseException("Expecting a closing '}'", cursor, currentLine + 1, cursor-lineStart + 1);
		}
		else if (FieldType.ARRAY.equals(fType)) {
			throw new JsonParseException("Expecting a closing ']'", cursor, currentLine + 1, cursor-lineStart + 1);
		}
		// Any other container type gets a generic error.
		throw new JsonParseException("Could not extract values", cursor, currentLine + 1, cursor-lineStart + 1);
	}

	private PendingField peekContext() throws JsonParseException {
		if (contextStack.isEmpty()) {
			throw new JsonParseException("Orphan character", cursor, currentLine + 1, cursor-lineStart + 1);
		}
		return contextStack.peek();
	}
	
	/**
	 * Returns the scanner to idle: empty stack, no input, cursor -1, line counters at zero,
	 * string-scanning flags cleared and expectingKey set. strictHashtags, typedNumbers,
	 * allowUndefinedValues and the hashtags set are left as they are.
	 */
	private void reset() {
		contextStack.clear();
		quoteChar = '\0';
		escaping = false;
		insideString = false;
		expectingKey = true;
		input = null;
		cursor = -1;
		currentLine = 0;
		lineStart = 0;
	}

	/**
	 * ObjectId() with no argument generates a new id. A single quoted 24-digit hex argument is
	 * parsed into an ObjectId, and anything else is an error; argument errors are reported at the
	 * position just after '('.
	 */
	private ObjectId parseObjectId() throws JsonParseException {
		cursor+= "ObjectId".length();
		skipWhitespace();
		if (isAtEnd() || input.charAt(cursor) != '(') {
			throw new JsonParseException("Expecting a '(' for ObjectId", cursor, currentLine + 1, cursor-lineStart + 1);
		}
		advance();
		final int valueOffset = cursor;
		final int lineNumber = currentLine;
		final int beginningColumn = lineStart;
		List<JsonToken> parameters = parseArguments();
		if (parameters.isEmpty()) {
			return new ObjectId();
		}
		if (parameters.size() > 1) {
			throw new JsonParseException("Too many parameters", cursor-1, currentLine + 1, cursor-lineStart + 1);
		}
		
		// Quoting is checked first, so an unquoted ObjectId(5f1d7a2b9c8e4a0012345678) fails even
		// though its digits would match.
		if (!parameters.get(0).quoted) {
			throw new JsonParseException("Illegal ObjectId: argument should be a String", valueOffset, lineNumber + 1, valueOffset-beginningColumn + 1);
		}
		String objId = parameters.get(0).value;
		if (!objectIdPattern.matcher(objId).matches()) {
			throw new JsonParseException("Illegal ObjectId: argument must be a 24 character hexadecimal string", valueOffset, lineNumber + 1, valueOffset-beginningColumn + 1);
		}
		else {
			return new ObjectId(objId);
		}
	}
	
    /**
     * LUUID(...) takes exactly one argument; its bytes are decoded by hexCodec and stored
     * unchanged with the legacy UUID subtype. A wrong length and a decoding failure give the same
     * message, reported at the argument start.
     */
    private Binary parseLuuid() throws JsonParseException {
        cursor+= "LUUID".length();
        skipWhitespace();
        if (isAtEnd() || input.charAt(cursor) != '(') {
            throw new JsonParseException("Missing opening '(')", cursor, currentLine + 1, cursor-lineStart + 1);
        }
        advance();
        // prevent white space
        skipWhitespace();
        final int valueOffset = cursor;
        final int lineNumber = currentLine;
        final int beginningColumn = lineStart;
        List<JsonToken> parameters = parseArguments();
        if (parameters.size() != 1) {
            throw new JsonParseException("Illegal number of arguments for LUUID", cursor-1, currentLine + 1, cursor-lineStart + 1);
        }
        
        String uuidHex = parameters.get(0).value;
        // 32 hex digits or the 36-character dashed 8-4-4-4-12 form; other lengths are rejected
        // before any decoding.
        if (uuidHex.length() != 32 && uuidHex.length() != 36) {
            throw new JsonParseException("LUUID must be 32-digit hex", valueOffset, lineNumber + 1, valueOffset-beginningColumn + 1);
        }
        else {
            try {
                return new Binary(BsonBinarySubType.UUID_LEGACY, hexCodec.decode(uuidHex));
            } catch (IllegalArgumentException e) {
                throw new JsonParseException("LUUID must be 32-digit hex", valueOffset, lineNumber + 1, valueOffset-beginningColumn + 1);
            }
        }
    }
	
	/**
	 * Same checks as LUUID, but the decoded bytes are reordered in place by
	 * UuidBytes.reorderCSharp before being stored with the legacy subtype.
	 */
	private Binary parseCsuuid() throws JsonParseException {
		cursor+= "CSUUID".length();
		skipWhitespace();
		if (isAtEnd() || input.charAt(cursor) != '(') {
			throw new JsonParseException("Missing opening '(')", cursor, currentLine + 1, cursor-lineStart + 1);
		}
		advance();
		// prevent white space
		skipWhitespace();
		final int valueOffset = cursor;
		final int lineNumber = currentLine;
		final int beginningColumn = lineStart;
		List<JsonToken> parameters = parseArguments();
		if (parameters.size() != 1) {
			throw new JsonParseException("Illegal number of arguments for CSUUID", cursor-1, currentLine + 1, cursor-lineStart + 1);
		}
		
		String uuidHex = parameters.get(0).value;
		if (uuidHex.length() != 32 && uuidHex.length() != 36) {
			throw new JsonParseException("CSUUID must be 32-digit hex", valueOffset, lineNumber + 1, valueOffset-beginningColumn + 1);
		}
		else {
			try {
				byte[] bytes = hexCodec.decode(uuidHex);
				UuidBytes.reorderCSharp(bytes);
				return new Binary(BsonBinarySubType.UUID_LEGACY, bytes);
			} catch (IllegalArgumentException e) {
				throw new JsonParseException("CSUUID must be 32-digit hex", valueOffset, lineNumber + 1, valueOffset-beginningColumn + 1);
			}
		}
	}
	
	/**
	 * Same checks as LUUID, but the bytes are reordered in place by UuidBytes.reorderJava before
	 * being stored with the legacy subtype.
	 */
	private Binary parseJuuid() throws JsonParseException {
		cursor+= "JUUID".length();
		skipWhitespace();
		if (isAtEnd() || input.charAt(cursor) != '(') {
			throw new JsonParseException("Missing opening '(')", cursor, currentLine + 1, cursor-lineStart + 1);
		}
		advance();
		// prevent white space
		skipWhitespace();
		final int valueOffset = cursor;
		final int lineNumber = currentLine;
		final int beginningColumn = lineStart;
		List<JsonToken> parameters = parseArguments();
		if (parameters.size() != 1) {
			throw new JsonParseException("Illegal number of arguments for JUUID", cursor-1, currentLine + 1, cursor-lineStart + 1);
		}
		
		String uuidHex = parameters.get(0).value;
		if (uuidHex.length() != 32 && uuidHex.length() != 36) {
			throw new JsonParseException("JUUID must be 32-digit hex", valueOffset, lineNumber + 1, valueOffset-beginningColumn + 1);
		}
		else {
			try {
				byte[] bytes = hexCodec.decode(uuidHex);
				UuidBytes.reorderJava(bytes);
				return new Binary(BsonBinarySubType.UUID_LEGACY, bytes);
			} catch (IllegalArgumentException e) {
				throw new JsonParseException("JUUID must be 32-digit hex", valueOffset, lineNumber + 1, valueOffset-beginningColumn + 1);
			}
		}
	}
	
	/**
	 * Same checks as LUUID, but the bytes are reordered in place by UuidBytes.reorderPython before
	 * being stored with the legacy subtype.
	 */
	private Binary parsePyuuid() throws JsonParseException {
		cursor+= "PYUUID".length();
		skipWhitespace();
		if (isAtEnd() || input.charAt(cursor) != '(') {
			throw new JsonParseException("Missing opening '(')", cursor, currentLine + 1, cursor-lineStart + 1);
		}
		advance();
		// prevent white space
		skipWhitespace();
		final int valueOffset = cursor;
		final int lineNumber = currentLine;
		final int beginningColumn = lineStart;
		List<JsonToken> parameters = parseArguments();
		if (parameters.size() != 1) {
			throw new JsonParseException("Illegal number of arguments for PYUUID", cursor-1, currentLine + 1, cursor-lineStart + 1);
		}
		
		String uuidHex = parameters.get(0).value;
		if (uuidHex.length() != 32 && uuidHex.length() != 36) {
			throw new JsonParseException("PYUUID must be 32-digit hex", valueOffset, lineNumber + 1, valueOffset-beginningColumn + 1);
		}
		else {
			try {
				byte[] bytes = hexCodec.decode(uuidHex);
				UuidBytes.reorderPython(bytes);
				return new Binary(BsonBinarySubType.UUID_LEGACY, bytes);
			} catch (IllegalArgumentException e) {
				throw new JsonParseException("PYUUID must be 32-digit hex", valueOffset, lineNumber + 1, valueOffset-beginningColumn + 1);
			}
		}
	}
	
	/**
	 * UUID(...) results use the standard UUID subtype, with no byte reordering.
	 */
	private Binary parseUuid() throws JsonParseException {
		cursor+= "UUID".length();
		skipWhitespace();
		if (isAtEnd() || input.charAt(cursor) != '(') {
			throw new JsonParseException("Missing opening '(')", cursor, currentLine + 1, cursor-lineStart + 1);
		}
		advance();
		// prevent white space
		skipWhitespace();
		final int valueOffset = cursor;
		final int lineNumber = currentLine;
		final int beginningColumn = lineStart;
		List<JsonToken> parameters = parseArguments();
		String uuidHex;
		if (parameters.isEmpty()) {
			// With no argument, a random UUID is generated; its 36-character string form takes the
			// dashed branch below.
			uuidHex = UUID.randomUUID().toString();
		}
		else {
			if (parameters.size() != 1) {
				throw new JsonParseException("Illegal number of arguments for UUID", cursor-1, currentLine + 1, cursor-lineStart + 1);
			}
			else {
				uuidHex = parameters.get(0).value;
			}
		}
		// 32- and 36-character text are decoded the same way by hexCodec; only the accepted length
		// differs between the branches.
		if (uuidHex.length() == 32) {
			try {
				return new Binary(BsonBinarySubType.UUID_STANDARD, hexCodec.decode(uuidHex));
			} catch (IllegalArgumentException e) {
				throw new JsonParseException("UUID must be 32-digit hex", valueOffset, lineNumber + 1, valueOffset-beginningColumn + 1);
			}
		}
		else if (uuidHex.length() == 36) {
			try {
				return new Binary(BsonBinarySubType.UUID_STANDARD, hexCodec.decode(uuidHex));
			} catch (IllegalArgumentException e) {
				throw new JsonParseException("UUID must be 32-digit hex", valueOffset, lineNumber + 1, valueOffset-beginningColumn + 1);
			}
		}
		else {
			throw new JsonParseException("UUID must be 32-digit hex", valueOffset, lineNumber + 1, valueOffset-beginningColumn + 1);
		}
	}
	
	/**
	 * Accepts Timestamp(), Timestamp(s), Timestamp(s, i) and Timestamp({t: s, i: i}). An empty
	 * call gives a default BsonTimestamp, and a single argument sets the increment to 0.
	 */
	private BsonTimestamp parseTimestamp() throws JsonParseException {
		cursor += "Timestamp".length();
		skipWhitespace();
		if (isAtEnd() || input.charAt(cursor) != '(') {
			throw new JsonParseException("Expecting a '(' for Timestamp", cursor, currentLine + 1, cursor-lineStart + 1);
		}
		advance();
		skipWhitespace();
		if (isAtEnd()) {
			throw new JsonParseException("Expecting 2 parameters for Timestamp", cursor, currentLine + 1, cursor-lineStart + 1);
		}
		
		int seconds;
		int increment;
		
		// Document form, e.g. Timestamp({t: 5, i: 1}): both fields must be numbers and are
		// truncated with intValue. parseDocumentBody leaves the cursor on the next significant
		// character, or at the end of the text, so ')' can be checked without skipping.
		if (input.charAt(cursor) == '{') {
			DocumentRoot nested = parseDocumentBody();
			// Both t and i must hold Number values; {t: "5", i: 1} fails because "5" is a string.
			if (nested == null || !(nested.getFieldValue("t") instanceof Number) || !(nested.getFieldValue("i") instanceof Number)) {
				throw new JsonParseException("Invalid timestamp document parameter. Expecting 2 field document parameter for Timestamp", cursor, currentLine + 1, cursor-lineStart + 1);
			}
			seconds = ((Number)nested.getChild("t").getValue()).intValue();
			increment = ((Number)nested.getChild("i").getValue()).intValue();
			if (isAtEnd() || input.charAt(cursor) != ')') {
				throw new JsonParseException("Expecting a ')' for  Timestamp", cursor, currentLine + 1, cursor-lineStart + 1);
			}
			advance();
		}
		else {
			List<JsonToken> parameters = parseArguments();
			if (parameters.isEmpty()) {
				return new BsonTimestamp();
			}
			if (parameters.size() > 2) {
				throw new JsonParseException("Too many parameters", cursor - 1, currentLine + 1, cursor - lineStart + 1);
			}
			try {
				// Integer.parseInt takes only plain decimal integers within int range, so 5.0 or
				// 3000000000 give 'Bad number'.
				seconds = Integer.parseInt(parameters.get(0).value);
			}
			catch (NumberFormatException e) {
				throw new JsonParseException("Bad number for Timestamp", cursor - 1, currentLine + 1, cursor - lineStart + 1);
			}
			
			if (parameters.size() == 1) {
				return new BsonTimestamp(seconds, 0);
			}
			
			try {
				increment = Integer.parseInt(parameters.get(1).value);
			}
			catch (NumberFormatException e) {
				throw new JsonParseException("Bad number for the inc component of the Timestamp", cursor - 1, currentLine + 1, cursor - lineStart + 1);
			}
		}
		
		return new BsonTimestamp(seconds, increment);		
	}
	
	/**
	 * Symbol("text") accepts only a double-quoted argument, unlike plain string values, and that
	 * argument must be followed by ')'.
	 */
	private Symbol parseSymbol() throws JsonParseException {
		cursor += "Symbol".length();
		skipWhitespace();
		if (isAtEnd() || input.charAt(cursor) != '(') {
			throw new JsonParseException("Expecting a '(' for Symbol", cursor, currentLine + 1, cursor-lineStart + 1);
		}
		advance();
		// The position just after '(' is saved, so input that ends there is reported at that point
		// instead of at the text end.
		int pos = cursor;
		int line = currentLine;
		int offset = lineStart;
		skipWhitespace();
		if (isAtEnd()) {
			throw new JsonParseException("Unterminated Symbol", pos, line + 1, pos-offset+1);
		}
		if (input.charAt(cursor) != '"') {
			throw new JsonParseException("Missing opening \" for Symbol", cursor, currentLine + 1, cursor-lineStart + 1);
		}
		String symbol = parseQuotedString();
		skipWhitespace();
		if (isAtEnd() || input.charAt(cursor) != ')') {
			throw new JsonParseException("Missing closing ')' for Symbol", cursor, currentLine + 1, cursor-lineStart + 1);
		}
		advance();
		return new Symbol(symbol);
	}

	/**
	 * DBRef(collection, id[, db]). The collection must be quoted. The id may be a document,
	 * converted to an org.bson Document, or any single value that parseValue accepts; arrays are
	 * refused. The optional third argument is a quoted database name or an unquoted null, and
	 * whether a name was given picks the two- or three-argument DBRef constructor.
	 */
	private DBRef parseDbRef() throws JsonParseException {
		cursor += "DBRef".length();
		skipWhitespace();
		if (isAtEnd() || input.charAt(cursor) != '(') {
			throw new JsonParseException("Missing opening '(' of DBRef", cursor, currentLine + 1, cursor-lineStart + 1);
		}
		advance();
		JsonToken token = null;
		token = parseArgument();
		if (!token.quoted) {
			throw new JsonParseException("DBRef 1st parameter must be a string", cursor, currentLine + 1, cursor-lineStart + 1);
		}
		String collection = token.value;
		skipWhitespace();
		if (isAtEnd()) {
			throw new JsonParseException("Unexpected end of JSON text", cursor, currentLine + 1, cursor-lineStart + 1);
		}
		if (input.charAt(cursor) != ',') {
			throw new JsonParseException("Missing id field in DBRef", cursor, currentLine + 1, cursor-lineStart + 1);
		}
		advance();
		skipWhitespace();
		if (isAtEnd()) {
			throw new JsonParseException("Expecting id value for DBRef", cursor, currentLine + 1, cursor-lineStart + 1);
		}
		Object id = null;
		char cFirst = input.charAt(cursor);
		// A ']' is refused here as well as '[', since neither can begin a usable id.
		if (cFirst == '[' || cFirst == ']') {
			throw new JsonParseException("The id value cannot be an array", cursor, currentLine + 1, cursor-lineStart + 1);
		} else if (cFirst == '{') {
			int pos = cursor;
			int line = currentLine;
			int offset = lineStart;
			try {
				DocumentRoot nestedDocument = parseDocumentBody();
				if (nestedDocument == null) {
					id = new ArrayField("");
				} else {
					// Top-level fields are rebuilt by name, type and value into a fresh container,
					// with OBJECT fields becoming ArrayField and ARRAY fields becoming ArrayNode,
					// before DocumentConverter turns the container into the id Document.
					ArrayField rootCopy = new ArrayField("");
					for (DocumentNode field : nestedDocument.getChildren()) {
						DocumentNode fieldCopy;
						if (FieldType.OBJECT.equals(field.getType())) {
							fieldCopy = new ArrayField(field.getName());
							fieldCopy.setValue(field.getValue());
						} else if (FieldType.ARRAY.equals(field.getType())) {
							fieldCopy = new ArrayNode(field.getName());
							fieldCopy.setValue(field.getValue());
						} else {
							fieldCopy = new DocumentNode(field.getName(), field.getType(), field.getValue());
						}
						rootCopy.addField(fieldCopy);
					}
					id = DocumentConverter.toDocument(rootCopy);
				}
			}
			catch (StackOverflowError e) {
				throw new JsonParseException("id object is too complex", pos, line + 1, pos-offset+1);
			}
		}
		else {
			// parseValue gets a PendingField with no container, and only the node's value is kept.
			// When that value is null, as for a null literal, the id test below fails and the call
			// ends with 'DBRef needs 2 or 3 arguments'.
			DocumentNode node = parseValue(new PendingField(null, null), "");
			if (node == null) {
				throw new JsonParseException("Expecting id value for DBRef", cursor, currentLine + 1, cursor-lineStart + 1);
			}
			id = node.getValue();
		}
		if (collection != null && id != null) {
			String db = null;
			// skip whitespace if any
			skipWhitespace();
			if (isAtEnd()) {
				throw new JsonParseException("Unterminated DBRef", cursor, currentLine + 1, cursor-lineStart + 1);
			}
			char next = input.charAt(cursor);
			if (next == ',') {
				advance();
				skipWhitespace();
				if (isAtEnd()) {
					throw new JsonParseException("Expecting database name for DBRef", cursor, currentLine + 1, cursor-lineStart + 1);
				}
				JsonToken strOrNull = parseArgument();
				// An unquoted null leaves db null, which selects the two-argument constructor; any
				// other unquoted token is an error.
				if (strOrNull.quoted || !"null".equals(strOrNull.value)) {
					if (!strOrNull.quoted) {
						throw new JsonParseException("DBRef 3rd parameter must be a string", cursor, currentLine + 1, cursor-lineStart + 1);
					}
					db = strOrNull.value;
				}
				else {
					db = null;
				}
				// skip whitespace if any
				skipWhitespace();
				if (isAtEnd()) {
					throw new JsonParseException("Unterminated DBRef", cursor, currentLine + 1, cursor-lineStart + 1);
				}
				next = input.charAt(cursor);
			}
			// After the id, or after the database name, only ')' may follow.
			if (next != ')') {
				throw new JsonParseException("Unexpected character (expecting closing ')' of DBRef. DBRef needs 2 or 3 arguments", cursor, currentLine
						+ 1, cursor-lineStart + 1);
			}
			DBRef value = null;
			if (db == null) {
				value = new DBRef(collection, id);
			}
			else {
				value = new DBRef(db, collection, id);
			}
			advance();
			return value;
		}
		else {
			throw new JsonParseException("DBRef needs 2 or 3 arguments", cursor, currentLine + 1, cursor-lineStart + 1);
		}
	}
	
	/**
	 * Handles three Binary forms. Binary() gives an empty value with subtype 0.
	 * Binary(Buffer.from(data, "hex"|"base64"), subtype) requires the subtype.
	 * Binary.createFromHexString(data[, subtype]) and Binary.createFromBase64(data[, subtype])
	 * default the subtype to 0.
	 */
	private Binary parseBinaryBuffer() throws JsonParseException {
	    
	    cursor += "Binary".length();
	    skipWhitespace();
	    if (isAtEnd()) {
	        throw new JsonParseException("Unexpected end of input", cursor, currentLine + 1, cursor-lineStart + 1);
	    }
	    if (input.charAt(cursor) == '(') {
	        advance();
	        skipWhitespace();
	        
	        if (isAtEnd()) {
                throw new JsonParseException("Missing Buffer of Binary", cursor, currentLine + 1, cursor-lineStart + 1);
            }
	        
	        if (input.charAt(cursor) == ')') {
	            advance();
	            return new Binary(BsonBinarySubType.BINARY, new byte[0]);
	        }
	        
	        if (!input.startsWith("Buffer.from", cursor)) {
	            throw new JsonParseException("Missing Buffer of Binary", cursor, currentLine + 1, cursor-lineStart + 1);
	        }
	        cursor += "Buffer.from".length();

	        skipWhitespace();
	        if (isAtEnd() || input.charAt(cursor) != '(') {
	            throw new JsonParseException("Missing opening '(' of Buffer.from", cursor, currentLine + 1, cursor-lineStart + 1);
	        }
	        advance();
	        skipWhitespace();
	        List<JsonToken> args = parseArguments();
	        if (args.size() != 2) {
	            throw new JsonParseException("Expected to get 2 Binary arguments", cursor, currentLine + 1, cursor-lineStart + 1);
	        }
	        // Both Buffer.from arguments must be quoted, as in Buffer.from("0a1b", "hex").
	        if (args.stream().anyMatch(x -> !x.quoted)) {
	            throw new JsonParseException("Expected Buffer.from arguments as String", cursor, currentLine + 1, cursor-lineStart + 1);
	        }
	        
	        byte[] data;
	        String hex = args.get(0).value;
	        if ("hex".equalsIgnoreCase(args.get(1).value)) {
	            try {
	                // The text is upper-cased first because Guava's base16 decodes upper-case
	                // digits only; "0a1b" becomes the bytes 0x0A and 0x1B.
	                data = BaseEncoding.base16().decode(hex.toUpperCase(Locale.ENGLISH));
	            }
	            catch (Exception e) {
	                throw new JsonParseException("Buffer.from: invalid hexadecimal binary data", cursor, currentLine + 1, cursor-lineStart + 1);
	            }
	        }
	        else if ("base64".equalsIgnoreCase(args.get(1).value)) {
                try {
                    // This is java.util.Base64's basic decoder, so characters outside the standard
                    // alphabet, such as '-', make decoding fail.
                    data = Base64.getDecoder().decode(hex);
                }
                catch (Exception e) {
                    throw new JsonParseException("Buffer.from: invalid binary data. It must be a base64 String", cursor, currentLine + 1, cursor-lineStart + 1);
                }
            }
	        else {
	            throw new JsonParseException("Unexpected binary representation. Expected hex or base64", cursor, currentLine + 1, cursor-lineStart + 1);
	        }
	        
            // step over
            skipWhitespace();
            // The ',' before the subtype must follow the Buffer.from call.
            if (isAtEnd() || input.charAt(cursor) != ',') {
                throw new JsonParseException("Missing comma after first argument of Binary", cursor, currentLine + 1, cursor-lineStart + 1);
            }
            advance();
            skipWhitespace();
            
            JsonToken value = parseArgument();
            if (value.quoted) {
                throw new JsonParseException("Binary: second argument must be numeric and signals the binary type", cursor, currentLine + 1, cursor-lineStart + 1);
            }
            
            byte subType;
            try {
                // The range error is a JsonParseException, so it passes the NumberFormatException
                // handler unchanged. The cast keeps the low 8 bits: 128 becomes byte -128, bit
                // pattern 0x80.
                int subTypeNumber = Integer.parseInt(value.value);
                if (subTypeNumber < 0 || subTypeNumber > 255) {
                    throw new JsonParseException("Binary: second argument (subtype) must be a Number between 0 and 255 inclusive", cursor, currentLine + 1, cursor-lineStart + 1);
                }
                subType = (byte) subTypeNumber;
            }
            catch (NumberFormatException e) {
                throw new JsonParseException("Binary: second argument must be numeric and signals the binary type", cursor, currentLine + 1, cursor-lineStart + 1);
            }
            
            // step over
            skipWhitespace();
            if (isAtEnd() || input.charAt(cursor) != ')') {
                throw new JsonParseException("Missing closing ')' of Binary", cursor, currentLine + 1, cursor-lineStart + 1);
            }
            advance();
            
            return new Binary(subType, data);
	    }
	    else if (input.charAt(cursor) == '.') {
	        /*
	         * The Binary field is of the form 
	         * Binary.createFromBase64(SObxvTqyTR2nJkHNHZebAw==, 3) where 3 corresponds to
	         * BinarySubType.
	         */

	        advance();
	        skipWhitespace();
	        if (isAtEnd()) {
	            throw new JsonParseException("Missing function call on Binary", cursor, currentLine + 1, cursor-lineStart + 1);
	        }
	        String function = null;
	        // Only these two function names are accepted after 'Binary.'; the matched name is then
	        // skipped by its length.
	        if (input.startsWith("createFromHexString", cursor)) {
	            function = "createFromHexString";
	        }
	        else if (input.startsWith("createFromBase64", cursor)) {
                function = "createFromBase64";
            }
	        else {
	            throw new JsonParseException("Expecting 'createFromHexString' or 'createFromBase64'", cursor, currentLine + 1, cursor-lineStart + 1);
	        }
	        
	        cursor+=function.length();
            // step over
            skipWhitespace();
	        if (isAtEnd() || input.charAt(cursor) != '(') {
	            throw new JsonParseException("Missing opening '('", cursor, currentLine + 1, cursor-lineStart + 1);
	        }
	        advance();
	        // parse the arguments by their type
	        // go over spaces
	        skipWhitespace();
	        List<JsonToken> args = parseArguments();
	        // Only the first argument is required; a subtype is read only when exactly two
	        // arguments were given.
	        if (args.size() < 1) {
	            throw new JsonParseException("Missing arguments", cursor, currentLine + 1, cursor-lineStart + 1);
	        }
	        if (!args.get(0).quoted) {
	            throw new JsonParseException("Expected first function argument to be a string", cursor, currentLine + 1, cursor-lineStart + 1);
	        }
	        byte[] data;
	        String hex = args.get(0).value;
	        if ("createFromHexString".equalsIgnoreCase(function)) {
	            try {
	                data = BaseEncoding.base16().decode(hex.toUpperCase(Locale.ENGLISH));
	            }
	            catch (Exception e) {
	                throw new JsonParseException("createFromHexString: invalid hexadecimal binary data", cursor, currentLine + 1, cursor-lineStart + 1);
	            }
	        }
	        else if ("createFromBase64".equalsIgnoreCase(function)) {
	            try {
	                data = Base64.getDecoder().decode(hex);
	            }
	            catch (Exception e) {
	                throw new JsonParseException("createFromBase64: invalid binary data. It must be a base64 String", cursor, currentLine + 1, cursor-lineStart + 1);
	            }
            }
	        else {
	            throw new JsonParseException("Unexpected function call", cursor, currentLine + 1, cursor-lineStart + 1);
	        }
	        byte subType = 0;
	        if (args.size() == 2) {
	            if (args.get(1).quoted) {
	                throw new JsonParseException("Binary: second argument must be numeric and signals the binary type", cursor, currentLine + 1, cursor-lineStart + 1);
	            }
	            try {
	                int subTypeNumber = Integer.parseInt(args.get(1).value);
	                if (subTypeNumber < 0 || subTypeNumber > 255) {
	                    throw new JsonParseException("Binary: second argument (subtype) must be a Number between 0 and 255 inclusive", cursor, currentLine + 1, cursor-lineStart + 1);
	                }
	                subType = (byte) subTypeNumber;
	            }
	            catch (NumberFormatException e) {
	                throw new JsonParseException("Binary: second argument must be numeric and signals the binary type", cursor, currentLine + 1, cursor-lineStart + 1);
	            }
	        }
	        return new Binary(subType, data);
	    }
	    else {
	        throw new JsonParseException("Expected '(' or '.'", cursor, currentLine + 1, cursor-lineStart + 1);
	    }

	}
	
	/**
	 * BinData(subtype, data): the subtype comes first and must be an integer from 0 to 255. The
	 * data is decoded as Base64 when quoted and as hexadecimal when not. The closing ')' is
	 * checked before decoding, so syntax errors are reported ahead of data errors.
	 */
	private Binary parseBinData() throws JsonParseException {
		cursor += "BinData".length();
		skipWhitespace();
		if (isAtEnd() || input.charAt(cursor) != '(') {
			throw new JsonParseException("Missing opening '(' of BinData", cursor, currentLine + 1, cursor-lineStart + 1);
		}
		advance();
		int pos = cursor;
		int line = currentLine;
		int offset = lineStart;
		JsonToken value = parseArgument();
		skipWhitespace();
        // The ',' is required before the subtype is validated, and the cursor stays on it until
        // the advance() after the subtype check.
        if (isAtEnd() || input.charAt(cursor) != ',') {
            throw new JsonParseException("BinData: expecting second argument", cursor, currentLine + 1, cursor-lineStart + 1);
        }
        
		byte subType;
		try {
			int subTypeNumber = Integer.parseInt(value.value);
			if (subTypeNumber < 0 || subTypeNumber > 255) {
				throw new JsonParseException("BinData: first argument (subtype) must be a Number between 0 and 255 inclusive", pos, line + 1, pos-offset+1);
			}
			subType = (byte) subTypeNumber;
		}
		catch (NumberFormatException e) {
			throw new JsonParseException("BinData: first argument must be numeric and signals the binary type", pos, line + 1, pos-offset+1);
		}
		
		advance();
		skipWhitespace();
		if (isAtEnd()) {
			throw new JsonParseException("BinData: expecting second argument", cursor, currentLine + 1, cursor-lineStart + 1);
		}
		pos = cursor;
		line = currentLine;
		offset = lineStart;
		value = parseArgument();
		
		String text = value.value;
		
		skipWhitespace();
		
		if (isAtEnd()) {
			throw new JsonParseException("BinData: unexpected end of JSON text", cursor, currentLine + 1, cursor-lineStart + 1);
		}
		
		if (input.charAt(cursor) != ')') {
			throw new JsonParseException("BinData: expecting closing ')'", cursor, currentLine + 1, cursor-lineStart + 1);
		}
		
		advance();

		byte[] data;
		// An unquoted token is handed to base16 exactly as written; a quoted one goes to the
		// Base64 decoder.
		if (!value.quoted) {
			try {
				data = BaseEncoding.base16().decode(text);
			}
			catch (Exception e) {
				throw new JsonParseException("BinData: invalid hexadecimal binary data", pos, line + 1, pos-offset+1);
			}			
		}
		else {
			try {				
				data = Base64.getDecoder().decode(text);
			}
			catch (Exception e) {
				throw new JsonParseException("BinData: invalid binary data. It must be a base64 String", pos, line + 1, pos-offset+1);
			}
		}
		return new Binary(subType, data);
	}
	
	/**
	 * HexData(subtype, "hex") has the same argument layout and checks as BinData, but the data
	 * must be a quoted hexadecimal string.
	 */
	private Binary parseHexData() throws JsonParseException {
		cursor += "HexData".length();
		skipWhitespace();
		if (isAtEnd() || input.charAt(cursor) != '(') {
			throw new JsonParseException("Missing opening '(' of HexData", cursor, currentLine + 1, cursor-lineStart + 1);
		}
		advance();
		int pos = cursor;
		int line = currentLine;
		int offset = lineStart;
		JsonToken value = parseArgument();
		skipWhitespace();
		if (isAtEnd() || input.charAt(cursor) != ',') {
			throw new JsonParseException("HexData: expecting second argument", cursor, currentLine + 1, cursor-lineStart + 1);
		}
		byte subType;
		try {
			int subTypeNumber = Integer.parseInt(value.value);
			if (subTypeNumber < 0 || subTypeNumber > 255) {
				throw new JsonParseException("HexData: first argument (subtype) must be a Number between 0 and 255 inclusive", pos, line + 1, pos-offset+1);
			}
			subType = (byte) subTypeNumber;
		}
		catch (NumberFormatException e) {
			throw new JsonParseException("HexData: first argument (subtype) must be a Number between 0 and 255 inclusive", pos, line + 1, pos-offset+1);
		}
		
		advance();
		skipWhitespace();
		if (isAtEnd()) {
			throw new JsonParseException("HexData: expecting second argument", cursor, currentLine + 1, cursor-lineStart + 1);
		}
		pos = cursor;
		line = currentLine;
		offset = lineStart;
		value = parseArgument();
		
		String text = value.value;

		skipWhitespace();
		
		if (isAtEnd()) {
			throw new JsonParseException("HexData: unexpected end of JSON text", cursor, currentLine + 1, cursor-lineStart + 1);
		}
		
		if (input.charAt(cursor) != ')') {
			throw new JsonParseException("HexData: expecting closing ')'", cursor, currentLine + 1, cursor-lineStart + 1);
		}
		
		advance();
		
		byte[] data;
		// The quoted text is upper-cased for Guava's base16 decoder before decoding.
		if (value.quoted) {
			try {				
				String hex = text.toUpperCase();
				data = BaseEncoding.base16().decode(hex);
			}
			catch (Exception e) {
				throw new JsonParseException("HexData: invalid hex data", pos, line + 1, pos-offset+1);
			}
		}
		else {
			throw new JsonParseException("HexData: hex value must be given as string", pos, line + 1, pos-offset+1);
		}
		return new Binary(subType, data);
	}

	/**
	 * MD5("hex"): the quoted argument is decoded as hexadecimal, with no length check, and stored
	 * with the MD5 binary subtype. The data is decoded before the closing ')' is checked.
	 */
	private Binary parseMd5() throws JsonParseException {
		cursor += "MD5".length();
		if (isAtEnd() || input.charAt(cursor) != '(') {
			throw new JsonParseException("Missing opening '(' of MD5", cursor, currentLine + 1, cursor-lineStart + 1);
		}
		advance();
		skipWhitespace();
		if (isAtEnd()) {
			throw new JsonParseException("Missing argument", cursor, currentLine + 1, cursor-lineStart + 1);
		}
		JsonToken p = parseArgument();
		if (!p.quoted) {
			throw new JsonParseException("Argument of MD5 must be of type hexadecimal string", cursor, currentLine + 1, cursor-lineStart + 1);
		}
		byte[] data;

		try {				
			String hex = p.value;
			data = BaseEncoding.base16().decode(hex.toUpperCase(Locale.ENGLISH));
		}
		catch (IllegalArgumentException e) {
			throw new JsonParseException("Argument of MD5 must be of type hexadecimal string", cursor, currentLine + 1, cursor-lineStart + 1);
		}

		skipWhitespace();
		if (isAtEnd() || input.charAt(cursor) != ')') {
			throw new JsonParseException("Missing closing ')' of MD5", cursor, currentLine + 1, cursor-lineStart + 1);
		}
		advance();

		return new Binary(BsonBinarySubType.MD5, data);
	}
	
	/**
	 * Code(), Code(code) or Code(code, {scope}). An empty call gives empty code and one argument
	 * gives plain Code. A second argument must be a '{...}' document and yields CodeWithScope,
	 * with the scope converted to an org.bson Document.
	 */
	private CodeValue parseCodeValue() throws JsonParseException {
        cursor += "Code".length();
        skipWhitespace();
        if (isAtEnd() || input.charAt(cursor) != '(') {
            throw new JsonParseException("Missing opening '(' of Code", cursor, currentLine + 1, cursor-lineStart + 1);
        }
        advance();
        skipWhitespace();
        if (isAtEnd()) {
            throw new JsonParseException("Missing argument", cursor, currentLine + 1, cursor-lineStart + 1);
        }
        // An empty call returns before any argument is read.
        if (input.charAt(cursor) == ')') {
            advance();
            return new CodeValue(new Code(""));
        }
        JsonToken p = parseArgument();
        skipWhitespace();
        
        char nextChar = input.charAt(cursor);
        
        if (nextChar == ')') {
            advance();
            return new CodeValue(new Code(p.value));
        }
        if (nextChar != ',') {
            throw new JsonParseException("Missing comma after first argument of Code", cursor, currentLine + 1, cursor-lineStart + 1);
        }
        advance();
        skipWhitespace();
        if (isAtEnd() || input.charAt(cursor) != '{') {
            throw new JsonParseException("Second argument of Code must be a document", cursor, currentLine + 1, cursor-lineStart + 1);
        }
        
        DocumentRoot scope = null;
        try {
            scope = parseDocumentBody();
        }
        catch (JsonParseException e) {
            // Any error inside the scope is replaced by this message at the position where parsing
            // stopped.
            throw new JsonParseException("Scope must be a JSON object", cursor, currentLine + 1, cursor-lineStart + 1);
        }
        
        if (scope == null) {
            throw new JsonParseException("Scope must be a JSON object", cursor, currentLine + 1, cursor-lineStart + 1);
        }
        
        skipWhitespace();
        if (isAtEnd() || input.charAt(cursor) != ')') {
            throw new JsonParseException("Missing closing ')' of Code", cursor, currentLine + 1, cursor-lineStart + 1);
        }
        advance();
        
        Document scopeDoc = DocumentConverter.toDocument(scope);
        
        return new CodeValue(new CodeWithScope(p.value, scopeDoc));
	    

	}
	
	/**
	 * CodeWScope(function ...[, {scope}]): the first argument must begin with function and is read
	 * by parseFunction. When no scope follows, or parseDocumentBody returns null for it, an empty
	 * Document is used. Scope errors are reported at the position where the scope begins.
	 */
	private CodeWithScope parseCodeWithScope() throws JsonParseException {
		cursor += "CodeWScope".length();
		skipWhitespace();
		if (isAtEnd() || input.charAt(cursor) != '(') {
			throw new JsonParseException("Missing opening '(' of CodeWScope", cursor, currentLine + 1, cursor-lineStart + 1);
		}
		advance();
		skipWhitespace();
		if (isAtEnd() || !input.startsWith("function", cursor)) {
			throw new JsonParseException("Missing function declaration of CodeWScope", cursor, currentLine + 1, cursor-lineStart + 1);
		}
		String function = parseFunction();
		skipWhitespace();
		if (isAtEnd()) {
			throw new JsonParseException("Missing scope for CodeWScope", cursor, currentLine + 1, cursor-lineStart + 1);
		}
        char nextChar = input.charAt(cursor);
        if (nextChar != ',') {
            // A ')' right after the function ends the call with an empty scope.
            if (nextChar == ')') {
                advance();
                return new CodeWithScope(function, new Document());
            }
            throw new JsonParseException("Missing scope for CodeWScope", cursor, currentLine + 1, cursor-lineStart + 1);
        }
		advance();
        
        DocumentRoot scope = null;
        int pos = cursor;
        int line = currentLine;
        int offset = lineStart;
        try {
            scope = parseDocumentBody();
        }
        catch (JsonParseException e) {
            throw new JsonParseException("Scope must be a JSON object", pos, line + 1, pos-offset+1);
        }
        
        Document scopeDoc;
        if (scope == null) {
            scopeDoc = new Document();
        }
        else {
            scopeDoc = DocumentConverter.toDocument(scope);
        }

        skipWhitespace();
        if (isAtEnd() || input.charAt(cursor) != ')') {
            throw new JsonParseException("Missing closing ')' of CodeWScope", cursor, currentLine + 1, cursor-lineStart + 1);
        }
        advance();
		return new CodeWithScope(function, scopeDoc);
	}

	/**
	 * Parses a /pattern/options literal. The pattern runs to the first '/' preceded by an even
	 * number of backslashes. The pattern is converted by IdValidator.toJavaPattern and compiled
	 * with the Java flags the options map to, so an invalid pattern is reported at the opening
	 * '/'. The stored pattern is the compiled Pattern's text, which is the converted form.
	 */
	private BsonRegularExpression parseRegex() throws JsonParseException {
		int pos = cursor;
		int line = currentLine;
		int offset = lineStart;
		if (input.charAt(cursor) != '/') {
			throw new JsonParseException("Regex must start with a '/'", cursor, currentLine + 1, cursor-lineStart + 1);
		}
		cursor++;
		if (isAtEnd()) {
			throw new JsonParseException("Missing closing '/' for regex", cursor,currentLine + 1, cursor-lineStart + 1);
		}
		int patternStart = cursor;
		int patternEnd = -1;
		for (;;) {
			patternEnd = this.input.indexOf('/', patternStart);
			if (patternEnd == -1) {
				throw new JsonParseException("Missing closing '/' for regex", cursor, currentLine + 1, cursor-lineStart + 1);
			}
			else {
				// check whether the '/' was escaped
				int revSearchOffset = 0;
				// Counts the backslashes just before the candidate '/'. In /a\/b/ the middle slash
				// has one (odd, so escaped, and the search goes on), while the last slash has
				// none. In /a\\/ the final slash has two (even), so it closes the pattern. The
				// count stops at the opening '/'.
				while (input.charAt(patternEnd - revSearchOffset - 1) == '\\') {
					revSearchOffset++;
				}
				if (revSearchOffset % 2 == 0) {
					break;
				}
				patternStart = patternEnd + 1;
			}
		}

		String patternWithBackslashes = input.substring(cursor, patternEnd);
		String pattern = patternWithBackslashes;
		
		moveTo(patternEnd + 1);
		// now parse the optional flags
		int flags = 0;
		StringBuilder obscurePattern = new StringBuilder();
		// Letters after the closing '/' are options. Each one is kept in the options string, and
		// those that RegexFlags.flagOf maps to a nonzero bit are also ORed into the Java flags.
		// For /ab/ix followed by ',', the options are "ix" and reading stops at the ','.
		while (!isAtEnd()) {
			char flag = input.charAt(cursor);
			int f = RegexFlags.flagOf(flag);
			if (f != 0) {
				flags = flags | f;
				obscurePattern.append(flag);
				advance();
				continue;
			}
			else if (flag == 'g' || isLetter(flag)) {
				obscurePattern.append(flag);
				advance();
				continue;
			}
			else if (isLineBreak(flag)) {
				this.currentLine++;
				this.lineStart = this.cursor + 1;
			}
			break;
		}
		
		Pattern p = null;
		try {
			// The pattern is compiled to validate it; a PatternSyntaxException's description is
			// added to the message.
			p = Pattern.compile(IdValidator.toJavaPattern(pattern), flags);
		}
		catch (PatternSyntaxException | StringIndexOutOfBoundsException e) {
			throw new JsonParseException("The provided pattern is not valid: " + (e instanceof PatternSyntaxException ? ((PatternSyntaxException)e).getDescription() : ""), pos, line + 1, pos-offset+1);
		}
		catch (IllegalArgumentException e) {
			throw new JsonParseException("Could not compile regex", pos, line + 1, pos-offset+1);
		}
		
		// The options string keeps every letter read, including those without a Java flag.
		return new BsonRegularExpression(p.pattern(), obscurePattern.toString());
	}

	/**
	 * Builds the table from the application settings on each call; because it is protected, a
	 * subclass can supply other definitions.
	 */
	protected HashtagTable createHashtagTable() {
        return new HashtagTable(AppSettings.getInstance().getHashtagDefinitions());
    }
	
	/**
	 * Reads '#' followed by letters, characters isNumberChar accepts, and '_'. It looks the
	 * hashtag up in a fresh table, records it, and parses the expansion as a whole document. The
	 * result pairs the hashtag text, '#' included, with a container holding the expansion's
	 * top-level fields. An unknown hashtag fails in both modes; only strict mode names it in the
	 * message.
	 */
	private Pair parseHashtag() throws JsonParseException {
        HashtagTable info = createHashtagTable();
        int hashtagOffset = cursor;
        int line = currentLine;
        int offset = lineStart;
        // skip '#'
        cursor++;
        while (!isAtEnd()) {
            char chr = input.charAt(cursor);
            if (isLetter(chr) || isNumberChar(chr) || chr == '_') {
                cursor++;
            } else {
                break;
            }
        }
        // For "#recent," the hashtag is "#recent" and the cursor stops on the ','.
        String hashtag = input.substring(hashtagOffset, cursor);
        String expanded = info.expand(hashtag);
        if (expanded == null && strictHashtags == false) {
            throw new JsonParseException("Unrecognized / incorrect hashtag", hashtagOffset , line + 1, hashtagOffset-offset+1);
        }
        else if (expanded == null && strictHashtags) {
            throw new JsonParseException("Unrecognized / incorrect hashtag - " + hashtag, hashtagOffset , line + 1, hashtagOffset-offset+1);
        }
        // The hashtag is added before its expansion is parsed, so it stays recorded even when the
        // expansion fails to parse.
        hashtags.add(hashtag);

        // also we need to parse it
        DocumentRoot doc = new ShellJsonParser().parseDocumentSimple(expanded, false);
        // The expansion is parsed by a separate parser (strict hashtags, untyped numbers), so this
        // instance's cursor and stack are untouched, and hashtags inside the expansion go into
        // that parser's set. The expansion text must be a complete '{...}' document.
        ArrayField copy = new ArrayField("");
        for (DocumentNode child : doc.getChildren()) {
            copy.addField(child);
        }
        return Pair.create(hashtag, copy);
    }
}
