package app.utils.docsview;

/**
 * What a copy puts on the clipboard for the selected nodes.
 */
public enum CopyMode {
    /** The value as it reads, strings without quotes. */
    VALUE_AS_TEXT,
    /** The value in shell syntax. */
    VALUE,
    /** name: value */
    FIELD,
    /** The dotted path of the field. */
    FIELD_PATH,
    /** The creation time of an ObjectId. */
    OBJECT_ID_DATE
}
