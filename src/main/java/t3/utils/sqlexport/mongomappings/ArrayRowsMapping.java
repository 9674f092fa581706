/*
 * Maps an array field so that each element becomes its own row, tagged with its position in an
 * integer index column. The array's schema lists element types, and buildChildren creates one
 * child mapping per type, while registerChild, unregisterChild and loadFromMap keep
 * childNamesByType, a lookup from element type to child name, in step with the children. During
 * conversion each element's type is resolved and looked up in that map, and the matching child
 * converts it. The element's position and the relationship cells are merged into the child's cells
 * and appended as one row. resolveSqlColumn must run before conversion, because convertElements
 * reads indexColumn.
 */
package t3.utils.sqlexport.mongomappings;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import t3.sqlnosql.tosql.SqlType;
import t3.sqlnosql.tosql.SqlTypeInfo;
import t3.sqlnosql.tosql.SqlValue;
import t3.utils.IdValidator;
import app.utils.document.ArrayNode;
import app.utils.document.DocumentNode;
import app.utils.document.FieldType;
import t3.utils.sqlexport.schema.SchemaArray;
import t3.utils.sqlexport.schema.SchemaField;
import t3.utils.sqlexport.schema.SchemaObject;
import t3.utils.sqlexport.schema.SchemaScalarType;
import t3.utils.sqlexport.schema.SchemaType;
import t3.utils.sqlexport.tables.SqlCellValue;
import t3.utils.sqlexport.tables.SqlColumn;
import t3.utils.sqlexport.tables.SqlResult;

public class ArrayRowsMapping extends ContainerMapping {
    /**
     * Name asked for the index column; copyStateFrom sets it to "INDEX" when the source is null or
     * another kind of mapping.
     */
    private String requestedIndexColumnName;
    /**
     * Set only by resolveSqlColumn, so it stays null until columns have been collected.
     */
    private SqlColumn indexColumn;

    /**
     * Keyed by element schema type, valued by the child's column name, which convertElements
     * splits on dots and resolves with findByPath; a second child of the same type overwrites the
     * first entry.
     */
    Map<SchemaType, String> childNamesByType;

    public ArrayRowsMapping(SchemaField column) {
        super(column);
        childNamesByType = new HashMap<>();
    }

    /**
     * Only the index column name is copied; the type lookup starts empty here and is filled again
     * only through registerChild or loadFromMap.
     */
    public ArrayRowsMapping(ArrayRowsMapping source) {
        super(source);
        requestedIndexColumnName = source.requestedIndexColumnName;
        childNamesByType = new HashMap<>();
    }

    public ArrayRowsMapping copy() {
        return new ArrayRowsMapping(this);
    }

    @Override
    public List getChildColumns() {
        SchemaField column = getColumn();
        SchemaArray arrayType = (SchemaArray)column.getType();
        // Each element type becomes a child column named by its field type string and flagged as
        // multiple; sorting by name makes the order independent of the order of types in the
        // schema.
        return arrayType.getTypes().stream()
                .map(type -> new SchemaField(column, typeNameOf(type), type, true))
                .sorted(Comparator.comparing(SchemaField::getName))
                .collect(Collectors.toList());
    }

    @Override
    public void buildChildren(ObjectMode objectMode) {
        createChildMappings(objectMode);
    }

    protected void copyIndexSettingsFrom(ArrayRowsMapping source) {
        requestedIndexColumnName = source.requestedIndexColumnName;
    }

    /**
     * clearBindings passes null, which also lands in the else branch and restores the default
     * name.
     */
    @Override
    protected void copyStateFrom(FieldMapping source) {
        if (source instanceof ArrayRowsMapping) {
            copyIndexSettingsFrom((ArrayRowsMapping) source);
        } else {
            // Default name of the index column
            requestedIndexColumnName = "INDEX";
        }
    }

    public String getRequestedIndexColumnName() {
        return requestedIndexColumnName;
    }

    /**
     * Notifies after storing so bound ancestors see the new name; setRequestedIndexColumnNameField
     * stores it without notifying.
     */
    public void setRequestedIndexColumnName(String value) {
        setRequestedIndexColumnNameField(value);
        notifyChanged();
    }

    protected void setRequestedIndexColumnNameField(String requestedIndexColumnName) {
        this.requestedIndexColumnName = requestedIndexColumnName;
    }

    @Override
    protected void resolveSqlColumn(List modified) {
        // The index column is always resolved as INT32 in the relationship's table, before the
        // children add their own columns to modified.
        indexColumn = getSqlTable()
                .resolveColumn(requestedIndexColumnName,
                        SqlType.INT32,
                        new SqlTypeInfo(SqlType.INT32));
        for (FieldMapping mapping : getChildren()) {
            mapping.collectColumns(modified);
        }
    }

    @Override
    protected SqlResult convertElements(SqlRecordSession session, DocumentNode node) {
        // Collects one appended row per converted element; stays empty if nothing converts.
        SqlResult result = SqlResult.empty();

        // A null or undefined array yields no rows, and an array of the wrong type yields none as
        // well, with a warning only if warnOnTypeMismatch is set.
        if (isNullOrUndefined(node)) {
            return result;//No documents/rows returned
        } else if (!checkTypeOrSkip(session, node)) {
            return result;
        }
        ArrayNode arrayNode = (ArrayNode)node;
        List<DocumentNode> elements = arrayNode.getElements();
        for (int i = 0; i < elements.size(); i++) {
            // Relationship cells are computed from the whole array node on each pass, before the
            // element is checked for null.
            SqlResult elementResult = convertViaRelationship(session, node);
            DocumentNode element = elements.get(i);
            // Skipped null elements still use up their position, so [a, null, b] gives rows with
            // index values 0 and 2.
            if (element == null) {
                session.getLogger().debug("Element at index " + i + " is 'null'. Skipping it.");
                continue;
            }
            // The resolved type must equal a key in childNamesByType for the element to find its
            // child mapping.
            SchemaType elementType = SchemaField.resolveValue(getParent().getColumn(), element, false, false);
            String childName = childNamesByType.get(elementType);
            FieldMapping mapping = null;
            if (childName != null) {
                String[] path = IdValidator.split(childName, "\\.");
                mapping = findByPath(path);
            }
            // An element whose type has no registered child is dropped with a warning, e.g. a
            // string inside an array whose schema lists only numbers.
            if (mapping == null) {
                FieldType type = elementType.getFieldType();
                session.getLogger().warn("Element at index " + i + " has unexpected type '" + type + "'. Skipping it.");
                continue;//Other type than defined in the type set.
            }
            SqlResult childResult = mapping.processSession(session, element);
            // The index value is the loop position i, typed with the resolved index column's SQL
            // type.
            SqlType indexType = indexColumn.getSqlType();
            SqlValue indexValue = new SqlValue(indexType, i);
            SqlCellValue indexCellValue = SqlCellValue.of(indexValue, indexColumn);
            // Child cells, the index cell and the relationship cells are merged into one row
            // before it is appended.
            childResult = childResult.merge(SqlResult.of(indexCellValue));
            elementResult = elementResult.merge(childResult);
            result = result.appendRows(elementResult);
        }
        return result;
    }

    @Override
    public boolean isRepeating() {
        return true;
    }

    @Override
    public FieldMapping createDefaultChild() {
        // The default child is a NUMBER scalar with a generated name; its parent is set here, but
        // it only enters childNamesByType once it passes through registerChild.
        String name = nextName("field");
        SchemaField dummyField = new SchemaField(null, name, SchemaScalarType.NUMBER);
        FieldMapping child = FieldMapping.createFor(dummyField);
        child.setParent(this);
        return child;
    }

    @Override
    protected boolean registerChild(FieldMapping rawChild, FieldMapping after) {
        // The type lookup changes only when the base class accepted the child.
        if (!super.registerChild(rawChild, after)) return false;
        SchemaField column = rawChild.getColumn();
        SchemaType type = column.getType();
        String fieldName = column.getName();
        childNamesByType.put(type, fieldName);
        return true;
    }

    @Override
    public boolean acceptsChild(FieldMapping child) {
        return true;
    }

    @Override
    protected boolean unregisterChild(FieldMapping rawChild) {
        // Removes by type, so it also drops the entry of any other child registered under the same
        // type.
        if (!super.unregisterChild(rawChild)) return false;
        SchemaType type = rawChild.getColumn().getType();
        childNamesByType.remove(type);
        return true;
    }

    @Override
    public boolean canBeReplaced(FieldMapping child) {
        // Children mirror the schema's element types, so they can be neither replaced nor deleted.
        return false;
    }

    @Override
    public boolean canBeDeleted(FieldMapping child) {
        return false;
    }

    private String typeNameOf(SchemaType type) {
        return type.getFieldType().toString();
    }

    /**
     * Builds one child per element type: scalars get a PrimitiveMapping, objects an
     * ObjectFieldMapping, nested arrays another ArrayRowsMapping, and any other kind of type gets
     * none. Each child is added before its relationship is applied and before its own children are
     * built, so they are built under an attached parent.
     */
    private void createChildMappings(ObjectMode objectMode) {
        SchemaField column = getColumn();
        SchemaArray arrayType = (SchemaArray)column.getType();
        for(SchemaType type : arrayType.getTypes()) {
            String elementName = typeNameOf(type);
            if (type instanceof SchemaScalarType) {
                SchemaScalarType scalarType = (SchemaScalarType)type;
                SchemaField arrayElement = new SchemaField(column, elementName, scalarType, true);
                PrimitiveMapping mapping = new PrimitiveMapping(arrayElement);
                addChild(mapping);
                applyObjectMode(mapping, objectMode);
            } else if (type instanceof SchemaObject) {
                SchemaObject objectType = (SchemaObject)type;
                SchemaField arrayElement = new SchemaField(column, elementName, objectType, true);
                ObjectFieldMapping mapping = new ObjectFieldMapping(arrayElement);
                addChild(mapping);
                applyObjectMode(mapping, objectMode);
                mapping.buildChildren(objectMode);
            } else if (type instanceof SchemaArray) {
                SchemaArray nestedArrayType = (SchemaArray)type;
                SchemaField arrayElement = new SchemaField(column, elementName, nestedArrayType, true);
                ArrayRowsMapping mapping = new ArrayRowsMapping(arrayElement);
                addChild(mapping);
                applyObjectMode(mapping, objectMode);
                mapping.buildChildren(objectMode);
            }
        }
    }

    @Override
    public RecordFactory createRecordFactory() {
        return new ArrayRecordFactory(this);
    }

    @Override
    public Map toMap() {
        Map result = super.toMap();

        // This tag lets FieldMapping.createFromMap route the map back to fromMap.
        result.put("type", MongoMappingType.ARRAY_ELEMENTS_TO_ROWS.name());
        result.put("requestedIndexColumnName", this.requestedIndexColumnName);

        return result;
    }

    @Override
    protected void loadFromMap(Map source) {
        super.loadFromMap(source);

        // The lookup is rebuilt from the children restored by the base class, since it is not
        // stored in the map.
        requestedIndexColumnName = (String)source.get("requestedIndexColumnName");
        for(FieldMapping mapping : getChildren()) {
            SchemaType type = mapping.getColumn().getType();
            String fieldName = mapping.getColumn().getName();
            childNamesByType.put(type, fieldName);
        }
    }

    public static ArrayRowsMapping fromMap(ObjectMapping parent, Map source) {
        SchemaField column = columnFromMap(parent, source);
        // The parent is set before loading because loadFromMap reads getParent.
        ArrayRowsMapping result = new ArrayRowsMapping(column);
        result.setParent(parent);
        result.loadFromMap(source);
        return result;
    }

    @Override
    public FieldMapping copyNode() {
        return copy();
    }

    @Override
    public MappingNode copyTreeNode() {
        return copy();
    }
}
