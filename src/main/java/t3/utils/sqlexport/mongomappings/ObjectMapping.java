package t3.utils.sqlexport.mongomappings;

import java.util.List;

import t3.utils.sqlexport.schema.SchemaField;

/**
 * A mapping that other mappings are children of.
 */
public abstract class ObjectMapping extends FieldMapping {

    public ObjectMapping(SchemaField column) {
        super(column);
    }

    public ObjectMapping(ObjectMapping source) {
        super(source);
    }

    public abstract boolean contains(FieldMapping child);

    /**
     * The schema fields that children map.
     */
    public abstract List getChildColumns();

    /**
     * True when each child value makes a row of its own.
     */
    public abstract boolean isRepeating();
}
