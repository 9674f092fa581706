/*
 * Base for object and array schema types: holds child fields keyed by name in insertion order,
 * seeded from an optional list and grown through addField.
 */
package t3.utils.sqlexport.schema;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

import app.utils.document.FieldType;

public abstract class SchemaContainerType extends SchemaType {
    /**
     * A later field with an existing name replaces the earlier value but keeps that key's original
     * position.
     */
    private final LinkedHashMap<String,SchemaField> fieldsByName;

    public SchemaContainerType(FieldType fieldType) {
        this(fieldType, Collections.emptyList());
    }

    public SchemaContainerType(FieldType fieldType, List<SchemaField> fields) {
        super(fieldType);
        this.fieldsByName = indexByName(fields);
    }
    
    public List<SchemaField> getFields() {
        // Returns a read-only snapshot; fields added afterwards do not appear in it.
        return Collections.unmodifiableList(new LinkedList<>(fieldsByName.values()));
    }
    
    public SchemaField getField(String name) {
        // Null when no field has that name.
        return fieldsByName.get(name);
    }

    public boolean hasField(String name) {
        return fieldsByName.containsKey(name);
    }

    public boolean containsField(SchemaField field) {
        // Scans every value using SchemaField.equals, which SchemaField does not override, so this
        // tests for the same instance.
        return fieldsByName.containsValue(field);
    }

    public void addField(SchemaField field) {
        fieldsByName.put(field.getName(), field);
    }

    private static LinkedHashMap<String, SchemaField> indexByName(List<SchemaField> fields) {
        LinkedHashMap<String, SchemaField> fieldsByName;
        fieldsByName = new LinkedHashMap<>();
        for (SchemaField f : fields) {
            fieldsByName.put(f.getName(), f);
        }
        return fieldsByName;
    }
}
