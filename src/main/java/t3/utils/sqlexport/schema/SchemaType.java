/*
 * Root of the schema types: wraps a FieldType that alone decides equality and hashing.
 */
package t3.utils.sqlexport.schema;

import app.utils.document.FieldType;

public abstract class SchemaType {
    private final FieldType fieldType;

    public SchemaType(FieldType fieldType) {
        this.fieldType = fieldType;
    }
    
    public FieldType getFieldType() {
        return fieldType;
    }

    @Override
    public String toString() {
        return fieldType.toEnumString();
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof SchemaType)) {
            return false;
        }
        SchemaType type = (SchemaType) other;
        return this.fieldType == type.fieldType;
    }

    @Override
    public int hashCode() {
        return fieldType.hashCode();
    }
}
