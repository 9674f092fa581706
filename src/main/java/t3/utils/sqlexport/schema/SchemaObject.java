/*
 * Object schema type: a container tagged OBJECT whose fields are kept by name in insertion order.
 */
package t3.utils.sqlexport.schema;

import java.util.Collections;
import java.util.List;

import app.utils.document.FieldType;

public class SchemaObject extends SchemaContainerType {

    public SchemaObject() {
        this(Collections.emptyList());
    }

    public SchemaObject(List<SchemaField> fields) {
        super(FieldType.OBJECT, fields);
    }

    public static SchemaObject create() {
        return new SchemaObject();
    }

    @Override
    public String toString() {
        // Fixed label; the fields are not listed.
        return "Object";
    }

}
