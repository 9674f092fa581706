/*
 * Which documents an operation covers, optionally narrowed by whether a field is present.
 */
package app.utils.docsview;

public enum DocumentScope {
    CURRENT_DOCUMENT, RESULT_SET, RESULT_SET_WITH_FIELD_PRESENT, RESULT_SET_WITH_FIELD_NOT_PRESENT, ALL_DOCUMENTS, ALL_DOCUMENTS_WITH_FIELD_PRESENT, ALL_DOCUMENTS_WITH_FIELD_NOT_PRESENT
}
