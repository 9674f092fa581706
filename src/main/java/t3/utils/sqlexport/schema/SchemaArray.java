/*
 * Models an array in the export schema: a container of named fields that also keeps a set of
 * distinct element kinds, fed by addField and addTypes.
 */
package t3.utils.sqlexport.schema;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import app.utils.document.FieldType;

public class SchemaArray extends SchemaContainerType {

    /**
     * Element kinds; SchemaType equality compares only the FieldType, so two different
     * SchemaObject values count once here.
     */
    private Set<SchemaType> types;

    public SchemaArray() {
        this(Collections.emptySet());
    }

    public SchemaArray(Set<SchemaType> types) {
        super(FieldType.ARRAY);
        this.types = new HashSet<>(types);
    }

    @Override
    public void addField(SchemaField field) {
        super.addField(field);
        SchemaType type = field.getType();
        types.add(type);
    }

    public Set<SchemaType> getTypes() {
        return types;
    }

    public void addTypes(Set<SchemaType> types) {
        this.types.addAll(types);
    }

    public static SchemaArray create() {
        return new SchemaArray();
    }

    @Override
    public String toString() {
        return "Array";
    }
    
}
