package t3.utils.sqlexport.mongomappings;

import java.util.Map;

import app.utils.document.DocumentNode;
import t3.utils.sqlexport.tables.SqlResult;
import t3.utils.sqlexport.schema.SchemaField;

/**
 * The mapping of an object field: its fields go into columns of the parent's row (embedded), or of
 * a row of a table of its own (linked).
 */
public class ObjectFieldMapping extends ContainerMapping {

    public ObjectFieldMapping(SchemaField column) {
        super(column);
    }

    public ObjectFieldMapping(ObjectFieldMapping source) {
        super(source);
    }

    /**
     * A missing object, or a value of another type, leaves the embedded columns null and makes no
     * linked row.
     */
    @Override
    protected SqlResult convertElements(SqlRecordSession session, DocumentNode node) {
        boolean present = !isNullOrUndefined(node) && checkTypeOrSkip(session, node);
        if (!present && !(getRelationship() instanceof EmbedRelationship)) {
            return SqlResult.empty();
        }
        SqlResult result = convertViaRelationship(session, node);
        for (FieldMapping child : getChildren()) {
            result.merge(child.processSession(session, present ? node.getChild(child.getColumn().getName()) : null));
        }
        return result;
    }

    @Override
    protected Map toMap() {
        Map result = super.toMap();
        result.put("type", MongoMappingType.OBJECT.name());
        return result;
    }

    public static ObjectFieldMapping fromMap(ObjectMapping parent, Map source) {
        ObjectFieldMapping result = new ObjectFieldMapping(columnFromMap(parent, source));
        result.setParent(parent);
        result.loadFromMap(source);
        return result;
    }

    @Override
    public FieldMapping copyNode() {
        return new ObjectFieldMapping(this);
    }
}
