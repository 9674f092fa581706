/*
 * A fixed set of shared scalar schema types, one per listed FieldType. The private constructor
 * makes these constants the only instances, so the builders reuse them rather than allocating new
 * values.
 */
package t3.utils.sqlexport.schema;

import app.utils.document.FieldType;

public class SchemaScalarType extends SchemaType {

    /**
     * Returned by SchemaField.getType and getTypeList when a field holds no types.
     */
    public static final SchemaScalarType UNKNOWN = new SchemaScalarType(FieldType.UNKNOWN);
    /**
     * Default result of SchemaField.buildValueOfType for kinds without their own case, including
     * NULL unless distinct types are requested.
     */
    public static final SchemaScalarType MIXED = new SchemaScalarType(FieldType.MIXED);
    /**
     * Produced when a node's own type is UNDEFINED; skippedTypes keeps it out of counted-type
     * lists.
     */
    public static final SchemaScalarType UNDEFINED = new SchemaScalarType(FieldType.UNDEFINED);
    public static final SchemaScalarType OBJECT_ID = new SchemaScalarType(FieldType.OBJECT_ID);
    public static final SchemaScalarType DBREF = new SchemaScalarType(FieldType.DBREF);
    public static final SchemaScalarType STRING = new SchemaScalarType(FieldType.STRING);
    public static final SchemaScalarType NUMBER = new SchemaScalarType(FieldType.NUMBER);
    public static final SchemaScalarType NUMBER_INT = new SchemaScalarType(FieldType.NUMBER_INT);
    public static final SchemaScalarType NUMBER_LONG = new SchemaScalarType(FieldType.NUMBER_LONG);
    public static final SchemaScalarType NUMBER_DECIMAL = new SchemaScalarType(FieldType.NUMBER_DECIMAL);
    public static final SchemaScalarType BOOLEAN = new SchemaScalarType(FieldType.BOOLEAN);
    public static final SchemaScalarType DATE = new SchemaScalarType(FieldType.DATE);
    public static final SchemaScalarType TIMESTAMP = new SchemaScalarType(FieldType.TIMESTAMP);
    public static final SchemaScalarType CODE = new SchemaScalarType(FieldType.CODE);
    public static final SchemaScalarType CODE_WITH_SCOPE = new SchemaScalarType(FieldType.CODE_WITH_SCOPE);
    public static final SchemaScalarType REGEX = new SchemaScalarType(FieldType.REGEX);
    public static final SchemaScalarType BINARY = new SchemaScalarType(FieldType.BINARY);
    public static final SchemaScalarType SYMBOL = new SchemaScalarType(FieldType.SYMBOL);
    public static final SchemaScalarType MIN_KEY = new SchemaScalarType(FieldType.MIN_KEY);
    public static final SchemaScalarType MAX_KEY = new SchemaScalarType(FieldType.MAX_KEY);
    /**
     * Produced by buildValueOfType only for NULL when distinctTypes is set.
     */
    public static final SchemaScalarType NULL = new SchemaScalarType(FieldType.NULL);

    @Override
    public String toString() {
        // Uses FieldType.toString instead of the toEnumString form used by SchemaType.toString.
        return getFieldType().toString();
    }

    private SchemaScalarType(FieldType fieldType) {
        super(fieldType);
    }
}
