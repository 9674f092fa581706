/*
 * A top-level object schema that also looks up its _id field.
 */
package t3.utils.sqlexport.schema;

import java.util.Collections;
import java.util.List;

public class SchemaDocument extends SchemaObject {

    public static final String ID_KEY = "_id";

    public SchemaDocument() {
        super(Collections.emptyList());
    }

    public SchemaDocument(List fields) {
        super(fields);
    }

    public SchemaDocument(SchemaObject schemaType) {
        // Snapshots the source's field list; the SchemaField instances themselves are shared.
        super(schemaType.getFields());
    }

    public SchemaField getIdField() {
        // Null when no _id field exists.
        return getField(ID_KEY);
    }

}
