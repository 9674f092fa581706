package t3.utils;

/**
 * How a field is written into a query text.
 */
public enum FieldFormat {
    /** The value in shell syntax. */
    FIELD_VALUE_ONLY,
    /** "dotted.path": value */
    FIELD_WITH_FULL_PATHNAME
}
