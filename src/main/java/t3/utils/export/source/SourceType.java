package t3.utils.export.source;

/**
 * The kinds of export source; the name is stored as the "type" of a source's map.
 */
public enum SourceType {
    COLLECTION, ITEMS, SELECTED_DOCUMENTS
}
