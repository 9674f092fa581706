/*
 * Builds a schema tree from analysed DocumentNode trees and represents one named field in it. The
 * static builders pick a FieldType for a node, either its own type or the first kind in its
 * FieldTypeStats type counts. buildValueOfType maps that kind to a shared scalar constant or to a
 * new SchemaObject or SchemaArray whose children it builds recursively. Each field keeps a parent
 * link for dotted paths and a list of types whose first entry is its primary type.
 */
package t3.utils.sqlexport.schema;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import t3.utils.analysis.FieldTypeStats;
import app.utils.document.DocumentNode;
import app.utils.document.FieldType;

public class SchemaField {
    private final SchemaField parent;
    private final String name;
    /**
     * Candidate types in order; getType returns the first, and an empty list is reported as
     * UNKNOWN.
     */
    private final List<SchemaType> values = new ArrayList<>();
    /**
     * Set only through the constructors; every static builder here uses a constructor that leaves
     * it false.
     */
    private final boolean multiple;

    public SchemaField(
        SchemaField parent,
        String name,
        List<SchemaType> values) {

        this(parent, name, values, false);
    }

    public SchemaField(
        SchemaField parent,
        String name,
        SchemaType type) {

        this(parent, name, type, false);
    }

    public SchemaField(
        SchemaField parent,
        String name,
        List<SchemaType> types,
        boolean multiple) {

        this(parent, name, multiple);
        this.values.clear();
        this.values.addAll(types);
    }

    public SchemaField(
        SchemaField parent,
        String name,
        SchemaType type,
        boolean multiple) {

        this(parent, name, multiple);
        this.values.clear();
        this.values.add(type);
    }

    private SchemaField(
        SchemaField parent,
        String name,
        boolean multiple) {

        this.parent = parent;
        this.name = name;
        this.multiple = multiple;
    }

    public SchemaField getParent() {
        return parent;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        // Joins the path node names with dots, for example "a.b"; a root field yields an empty
        // string.
        return getPathNodes().stream().map(SchemaField::getName).collect(Collectors.joining("."));
    }

    /**
     * Walks from this field up to, but not including, the ancestor with no parent, adding each at
     * the front so the deque runs root-side first. Example: for b under root > a > b the result is
     * [a, b]; the root itself gives an empty deque.
     */
    public Deque<SchemaField> getPathNodes() {
        Deque<SchemaField> nodes = new LinkedList<>();
        SchemaField node = this;
        while (node.getParent() != null) {
            nodes.addFirst(node);
            node = node.getParent();
        }
        return nodes;
    }

    public SchemaType getType() {
        if (!values.isEmpty()) {
            return values.get(0);
        }
        return SchemaScalarType.UNKNOWN;
    }

    public List<SchemaType> getTypeList() {
        if (values.isEmpty()) {
            // A new immutable one-element list; otherwise the internal list itself is returned.
            return List.of(SchemaScalarType.UNKNOWN);
        }
        return values;
    }

    public boolean isBound() {
        // Expects a non-null parent whose primary type is a SchemaContainerType; true only when
        // this exact instance is among that container's fields.
        return((SchemaContainerType) parent.getType()).containsField(this);
    }

    public boolean isMultiple() {
        return multiple;
    }

    @Override
    public String toString() {
        return getPath();
    }

    public static SchemaField createField(DocumentNode node, boolean includeNull) {
        // The result has no parent, so its children's paths start with their own names.
        return buildField(null, node, includeNull);
    }

    public static SchemaField buildField(SchemaField parent, DocumentNode node, boolean includeNull) {
        // includeNull is passed on as resolveValue's multiple flag. When it is true, the type
        // comes from the node's type counts instead of getType.
        return buildTypedField(parent, node, includeNull, false);
    }

    /**
     * Always exactly one type; includeNull reaches resolveValue as its multiple argument.
     */
    public static SchemaField buildTypedField(SchemaField parent, DocumentNode node, boolean includeNull, boolean distinctTypes) {
        SchemaType value = resolveValue(parent, node, includeNull, distinctTypes);
        return new SchemaField(parent, node.getName(), value);
    }

    /**
     * In the multiple branch buildValues receives includeNull as its own multiple flag, so one
     * entry per counted type results only when both flags are true; otherwise the list holds a
     * single type.
     */
    public static SchemaField buildFieldList(SchemaField parent, DocumentNode node, boolean includeNull, boolean multiple, boolean distinctTypes) {
        List<SchemaType> values;
        if (multiple) {
            values = buildValues(parent, node, includeNull, distinctTypes);
        } else {
            values = new ArrayList<>();
            values.add(resolveValue(parent, node, includeNull, distinctTypes));
        }
        return new SchemaField(parent, node.getName(), values);
    }

    public static SchemaType buildValueOf(DocumentNode node, boolean includeNull) {
        return resolveValue(null, node, includeNull, false);
    }

    public static SchemaType buildValue(DocumentNode node, boolean includeNull, boolean distinctTypes) {
        return resolveValue(null, node, includeNull, distinctTypes);
    }

    private static final Set<FieldType> skippedTypes = new HashSet<>(Arrays.asList(FieldType.NULL, FieldType.UNDEFINED, FieldType.UNKNOWN, FieldType.MULTIPLE, FieldType.COLLECTION));

    /**
     * With multiple false the node's own type is used; with it true, the first counted kind
     * passing typeFilter(distinctTypes), or UNKNOWN when none pass, which buildValueOfType turns
     * into MIXED. Example: counts {NULL, STRING} with distinctTypes false drop NULL and give
     * STRING.
     */
    public static SchemaType resolveValue(SchemaField parent, DocumentNode node, boolean multiple, boolean distinctTypes) {
        FieldType fieldType = node.getType();

        if (multiple) {
            fieldType = firstTypeOf(node, distinctTypes);
        }

        return buildValueOfType(parent, node, fieldType, multiple, distinctTypes);
    }

    /**
     * Each counted kind that passes the filter is built with includeNull true; the list is empty
     * if every kind is filtered out.
     */
    public static List<SchemaType> buildValues(SchemaField parent, DocumentNode node, boolean multiple, boolean distinctTypes) {
        List<SchemaType> values = new ArrayList<>();

        if (multiple) {
            for (FieldType fieldType : typesOf(node, distinctTypes)) {
                SchemaType value = buildValueOfType(parent, node, fieldType, true, distinctTypes);
                values.add(value);
            }
        } else {
            SchemaType value = buildValueOfType(parent, node, node.getType(), false, distinctTypes);
            values.add(value);
        }
        return values;
    }

    /**
     * Scalar kinds map to the shared constants and OBJECT and ARRAY build new containers
     * recursively; other kinds give MIXED, except NULL, which gives SchemaScalarType.NULL when
     * distinctTypes is set.
     */
    public static SchemaType buildValueOfType(SchemaField parent, DocumentNode node, FieldType fieldType, boolean includeNull, boolean distinctTypes) {
        String fieldName = node.getName();
        // Fallback for kinds no case claims, such as MIXED or UNKNOWN.
        SchemaType value = SchemaScalarType.MIXED;
        
        switch (fieldType) {
            case OBJECT_ID -> 
                value = SchemaScalarType.OBJECT_ID;
            case DBREF -> 
                value = SchemaScalarType.DBREF;
            case STRING -> 
                value = SchemaScalarType.STRING;
            case NUMBER -> 
                value = SchemaScalarType.NUMBER;
            case NUMBER_INT -> 
                value = SchemaScalarType.NUMBER_INT;
            case NUMBER_LONG -> 
                value = SchemaScalarType.NUMBER_LONG;
            case NUMBER_DECIMAL -> 
                value = SchemaScalarType.NUMBER_DECIMAL;
            case BOOLEAN -> 
                value = SchemaScalarType.BOOLEAN;
            case DATE -> 
                value = SchemaScalarType.DATE;
            case TIMESTAMP -> 
                value = SchemaScalarType.TIMESTAMP;
            case CODE -> 
                value = SchemaScalarType.CODE;
            case CODE_WITH_SCOPE -> 
                value = SchemaScalarType.CODE_WITH_SCOPE;
            case REGEX -> 
                value = SchemaScalarType.REGEX;
            case BINARY -> 
                value = SchemaScalarType.BINARY;
            case SYMBOL -> 
                value = SchemaScalarType.SYMBOL;
            case MIN_KEY -> 
                value = SchemaScalarType.MIN_KEY;
            case MAX_KEY -> 
                value = SchemaScalarType.MAX_KEY;
            case UNDEFINED -> 
                value = SchemaScalarType.UNDEFINED;
            case OBJECT -> {
                SchemaObject object = new SchemaObject();
                // Parent handed to the children so their paths include this name; its type is this
                // same object, so isBound on a child finds it, though the caller wraps the
                // returned object in a separate field.
                SchemaField field = new SchemaField(parent, fieldName, object);
                node.getChildren().stream()
                    .filter(n -> {
                        Optional<FieldTypeStats> att = n.findAttribute(FieldTypeStats.class);
                        // Only children that were seen inside an object
                        if (att.isEmpty()) return false;
                        return att.get().containerTypes.containsKey(FieldType.OBJECT);
                    })
                    .map(n -> buildTypedField(field, n, includeNull, distinctTypes))
                    .forEach(object::addField);
                value = object;
            }
            case ARRAY -> {
                SchemaArray schemaArray = new SchemaArray();
                SchemaField field = new SchemaField(parent, fieldName, schemaArray);

                // Children seen inside arrays become named fields, and addField also records each
                // one's primary type in the array's type set.
                List<SchemaField> schemaChildren = node.getChildren().stream()
                    .filter(n -> {
                        Optional<FieldTypeStats> att = n.findAttribute(FieldTypeStats.class);
                        // Only children that were seen inside an array
                        if (att.isEmpty()) return false;
                        return att.get().containerTypes.containsKey(FieldType.ARRAY);
                    })
                    .map(n -> buildTypedField(field, n, includeNull, distinctTypes))
                    .toList();
                schemaChildren.forEach(schemaArray::addField);

                // Kinds already recorded through those fields, so they are not built again below.
                Set<FieldType> skip = schemaChildren.stream().map(SchemaField::getType).map(SchemaType::getFieldType).collect(Collectors.toSet());

                // Union of the kinds counted on every child, including children never seen inside
                // an array.
                Set<FieldType> types = node.getChildren().stream()
                    .flatMap(n -> getTypeMap(n).keySet().stream())
                    .collect(Collectors.toSet());

                // Each remaining kind passing typeFilter(distinctTypes) is built from a synthetic
                // child node named by its enum string. Example: field types {STRING} and counted
                // kinds {STRING, NUMBER_INT} build only NUMBER_INT here, leaving the array with
                // {STRING, NUMBER_INT}.
                Set<SchemaType> values = types.stream()
                    .filter(t -> !skip.contains(t))
                    .filter(typeFilter(distinctTypes))
                    .map(t -> new DocumentNode(node, t.toEnumString(), t))
                    .map(n -> buildValueOfType(field, n, n.getType(), includeNull, distinctTypes))
                    .collect(Collectors.toSet());
                schemaArray.addTypes(values);
                value = schemaArray;
            }
            default -> {
                if (distinctTypes) {
                    value = switch (fieldType) {
                        // NULL keeps its own scalar only when distinct types are requested;
                        // otherwise it falls back to MIXED.
                        case NULL -> SchemaScalarType.NULL;
                        default -> value;
                    };
                }
            }
        }
        return value;
    }

    /**
     * Admits NULL when the flag is set and rejects any other kind in skippedTypes; callers pass
     * distinctTypes as the flag.
     */
    private static Predicate<FieldType> typeFilter(boolean includeNull) {
        return t -> {
            if (includeNull && t == FieldType.NULL) {
                return true;
            }
            return !skippedTypes.contains(t);
        };
    }

    /**
     * First surviving kind in the type-count map's iteration order, or UNKNOWN when none survive.
     */
    private static FieldType firstTypeOf(DocumentNode node, boolean distinctTypes) {
        List<FieldType> list = typesOf(node, distinctTypes);
        FieldType type = FieldType.UNKNOWN;
        if (list.size() > 0) {
            type = list.get(0);
        }
        return type;
    }

    private static List<FieldType> typesOf(DocumentNode node, boolean distinctTypes) {
        return getTypeMap(node).keySet().stream()
            .filter(typeFilter(distinctTypes))
            .collect(Collectors.toList());
    }

    public static Map<FieldType, ?> getTypeMap(DocumentNode node) {
        // Reads typeCounts from the FieldTypeStats attribute, obtained through computeAttribute
        // with FieldTypeStats::new as the supplier; this class uses only its keys.
        return node.computeAttribute(FieldTypeStats.class, FieldTypeStats::new).typeCounts;
    }

}
