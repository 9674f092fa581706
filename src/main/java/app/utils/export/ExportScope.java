package app.utils.export;

/**
 * Export scopes, flagged by whether the export reads from exactly one collection.
 */
public enum ExportScope {
    SERVER(false),
    DATABASES(false),
    COLLECTIONS_FROM_DIFFERENT_DATABASES(false),
    MULTIPLE_COLLECTIONS_FROM_ONE_DATABASE(false),
    SINGLE_COLLECTION(true),
    CURRENT_QUERY_RESULT(true),
    SELECTED_DOCUMENTS(true);

    public final boolean isSingleCollection;

    ExportScope(final boolean isSingleCollection) {
        this.isSingleCollection = isSingleCollection;
    }
}
