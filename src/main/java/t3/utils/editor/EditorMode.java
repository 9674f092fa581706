package t3.utils.editor;

/**
 * The language that a code editor control edits.
 */
public enum EditorMode {
    /** JSON as the shell writes it (extended JSON, with ObjectId(...) and the like) */
    JAVA_JSON
}
