/*
 * Holds the documents selected in a view, like ItemsSource but with an empty name and no
 * connection, and reports its own source type.
 */
package t3.utils.export.sources;

import java.util.List;

import t3.utils.export.source.SourceType;

/**
 * The documents selected in a view.
 */
public class SelectedDocumentsSource extends ItemsSource {

    public SelectedDocumentsSource(List documents, String query, String database, String collection) {
        super("", documents, null, query, database, collection);
    }

    @Override
    public SourceType getType() {
        return SourceType.SELECTED_DOCUMENTS;
    }
}
