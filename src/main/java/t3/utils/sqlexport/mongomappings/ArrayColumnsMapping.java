/*
 * Maps an array field to a fixed number of columns in the parent's row. There is one
 * PrimitiveMapping child per position, named "0", "1" and so on, and each child gets the element
 * at its index, or null when the array is shorter. Elements past the child count cause a warning
 * and are not written. The relationship result is produced first, and each child's result is
 * merged into it.
 */
package t3.utils.sqlexport.mongomappings;

import java.util.List;
import java.util.Map;
import java.util.Set;

import app.utils.document.ArrayNode;
import app.utils.document.DocumentNode;
import t3.utils.sqlexport.tables.SqlResult;
import t3.utils.sqlexport.schema.SchemaArray;
import t3.utils.sqlexport.schema.SchemaField;
import t3.utils.sqlexport.schema.SchemaScalarType;
import t3.utils.sqlexport.schema.SchemaType;

/**
 * The elements of an array field go into columns of the parent's row, one per position up to a
 * count; elements past it are left out with a warning.
 */
public class ArrayColumnsMapping extends ContainerMapping {

    /**
     * One child per position, of the array's element type if it has one, else of any type.
     */
    public ArrayColumnsMapping(SchemaField column, int count) {
        super(column);
        Set<SchemaType> types = ((SchemaArray) column.getType()).getTypes();
        // A single element type is kept. No type or several types fall back to MIXED, so an array
        // of ints and strings gets MIXED columns.
        SchemaType type = types.size() == 1 ? types.iterator().next() : SchemaScalarType.MIXED;
        for (int i = 0; i < count; i++) {
            addChild(new PrimitiveMapping(new SchemaField(column, String.valueOf(i), type, true)));
        }
    }

    public ArrayColumnsMapping(ArrayColumnsMapping source) {
        super(source);
    }

    @Override
    protected SqlResult convertElements(SqlRecordSession session, DocumentNode node) {
        SqlResult result = convertViaRelationship(session, node);
        // A null or undefined node, or one that checkTypeOrSkip rejects, counts as an empty array,
        // so every child still gets null.
        List<DocumentNode> elements = !isNullOrUndefined(node) && checkTypeOrSkip(session, node) ? ((ArrayNode) node).getElements() : List.of();
        List<FieldMapping> columns = getChildren();
        if (elements.size() > columns.size()) {
            // For example, 5 elements with 3 columns writes elements 0 to 2 and warns once.
            session.getLogger().warn("Array has " + elements.size() + " elements, " + columns.size() + " columns. Skipping the rest.");
        }
        for (int i = 0; i < columns.size(); i++) {
            result.merge(columns.get(i).processSession(session, i < elements.size() ? elements.get(i) : null));
        }
        return result;
    }

    @Override
    protected Map toMap() {
        Map result = super.toMap();
        result.put("type", MongoMappingType.ARRAY_ELEMENTS_TO_COLUMNS.name());
        return result;
    }

    public static ArrayColumnsMapping fromMap(ObjectMapping parent, Map source) {
        // The mapping is created with no position children. The parent is set, and then
        // loadFromMap applies the stored map.
        ArrayColumnsMapping result = new ArrayColumnsMapping(columnFromMap(parent, source), 0);
        result.setParent(parent);
        result.loadFromMap(source);
        return result;
    }

    @Override
    public FieldMapping copyNode() {
        return new ArrayColumnsMapping(this);
    }
}
