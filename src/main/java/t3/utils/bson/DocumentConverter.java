package t3.utils.bson;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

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

import com.mongodb.DBRef;

import app.utils.document.ArrayField;
import app.utils.document.ArrayNode;
import app.utils.document.ContainerNode;
import app.utils.document.DocumentNode;
import app.utils.document.DocumentRoot;
import app.utils.document.FieldType;

/**
 * Converts between driver documents (org.bson.Document, List and the BSON value types) and the
 * document tree.
 */
public final class DocumentConverter {

	private DocumentConverter() {
	}

	/**
	 * Keys are the child names, taken in child order; a later child with the same name replaces
	 * the earlier value, since Document is a map.
	 */
	public static Document toDocument(ArrayField field) {
		Document result = new Document();
		for (DocumentNode child : field.getChildren()) {
			result.put(child.getName(), toValue(child));
		}
		return result;
	}

	/**
	 * Elements keep their order, and each goes through toValue, so nested arrays and objects are
	 * converted recursively.
	 */
	public static List<Object> convertArray(ArrayNode array) {
		List<Object> result = new ArrayList<>();
		for (DocumentNode element : array.getElements()) {
			result.add(toValue(element));
		}
		return result;
	}

	public static Document convertObject(ArrayField field) {
		return toDocument(field);
	}

	public static Document toObjectValue(ArrayField field) {
		return toDocument(field);
	}

	public static List<Object> toArrayValue(ArrayNode array) {
		return convertArray(array);
	}

	/**
	 * The value of a node: a Document for an object, a List for an array, else the node's value.
	 */
	public static Object toValue(DocumentNode node) {
		// ArrayNode is tested before ArrayField, so a node that matches both becomes a List.
		if (node instanceof ArrayNode) {
			return convertArray((ArrayNode) node);
		}
		if (node instanceof ArrayField) {
			return toDocument((ArrayField) node);
		}
		return node.getValue();
	}

	/**
	 * A root keyed by "_id", not marked modified.
	 */
	public static DocumentRoot fromDocument(Document document) {
		DocumentRoot root = new DocumentRoot("", "_id");
		addChildren(root, document);
		return root;
	}

	public static DocumentRoot toDocumentRoot(Document document) {
		return fromDocument(document);
	}

	public static DocumentRoot convert(Document document) {
		return fromDocument(document);
	}

	/**
	 * A node for a value: an ArrayField for a Map, an ArrayNode for a List, else a typed leaf.
	 */
	public static DocumentNode toNode(String name, Object value) {
		// The node is created first and its children are added afterwards, so a Map value yields
		// an ArrayField with one child per entry.
		DocumentNode node = createNode(name, value);
		addChildren(node, value);
		return node;
	}

	private static DocumentNode createNode(String name, Object value) {
		if (value instanceof Map) {
			return new ArrayField(name);
		}
		if (value instanceof List) {
			return new ArrayNode(name);
		}
		// Any other value becomes a leaf typed by typeOf; for example, an Integer 5 gives a
		// NUMBER_INT leaf holding 5.
		return new DocumentNode(name, typeOf(value), value);
	}

	/**
	 * Children are added to a node already in the tree, so they take over its root.
	 */
	private static void addChildren(DocumentNode parent, Object value) {
		if (value instanceof Map) {
			for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
				// String.valueOf turns each Map key into a name, so a null key gives the name
				// "null".
				add((ContainerNode) parent, String.valueOf(e.getKey()), e.getValue());
			}
		} else if (value instanceof List) {
			for (Object element : (List<?>) value) {
				// List elements are added with empty names.
				add((ContainerNode) parent, "", element);
			}
		}
	}

	private static void add(ContainerNode parent, String name, Object value) {
		DocumentNode node = createNode(name, value);
		// A DocumentRoot takes the node through insertField at its current size, which places it
		// after the existing fields; other containers use add.
		if (parent instanceof DocumentRoot) {
			((DocumentRoot) parent).insertField(parent.getSize(), node);
		} else {
			parent.add(node);
		}
		addChildren(node, value);
	}

	/**
	 * Branch order matters: CodeWithScope extends Code in the BSON library, so it is tested first,
	 * or it would be reported as CODE. For example, a Long gives NUMBER_LONG, a UUID gives BINARY,
	 * and a class that no branch matches, such as Character, gives UNKNOWN.
	 */
	public static FieldType typeOf(Object value) {
		if (value == null) {
			return FieldType.NULL;
		} else if (value instanceof String) {
			return FieldType.STRING;
		} else if (value instanceof Double || value instanceof Float) {
			return FieldType.NUMBER;
		} else if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
			return FieldType.NUMBER_INT;
		} else if (value instanceof Long) {
			return FieldType.NUMBER_LONG;
		} else if (value instanceof Decimal128 || value instanceof BigDecimal) {
			return FieldType.NUMBER_DECIMAL;
		} else if (value instanceof Boolean) {
			return FieldType.BOOLEAN;
		} else if (value instanceof Date) {
			return FieldType.DATE;
		} else if (value instanceof BsonTimestamp) {
			return FieldType.TIMESTAMP;
		} else if (value instanceof ObjectId) {
			return FieldType.OBJECT_ID;
		} else if (value instanceof DBRef) {
			return FieldType.DBREF;
		} else if (value instanceof Binary || value instanceof byte[] || value instanceof UUID) {
			return FieldType.BINARY;
		} else if (value instanceof BsonRegularExpression || value instanceof Pattern) {
			return FieldType.REGEX;
		} else if (value instanceof CodeWithScope) {
			return FieldType.CODE_WITH_SCOPE;
		} else if (value instanceof Code) {
			return FieldType.CODE;
		} else if (value instanceof Symbol) {
			return FieldType.SYMBOL;
		} else if (value instanceof MinKey) {
			return FieldType.MIN_KEY;
		} else if (value instanceof MaxKey) {
			return FieldType.MAX_KEY;
		} else if (value instanceof BsonUndefined) {
			return FieldType.UNDEFINED;
		} else if (value instanceof Map) {
			return FieldType.OBJECT;
		} else if (value instanceof List) {
			return FieldType.ARRAY;
		}
		return FieldType.UNKNOWN;
	}
}
