/*
 * Rebuilds an export source from the map its toMap wrote, looking the connection up again by its
 * stored id. The source type is passed in separately, and the switch has one case for each
 * SourceType, so a new constant needs its own case here.
 */
package t3.utils.export.source;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import t3.utils.connman.Connection;
import t3.utils.connman.ConnectionManager;
import t3.utils.export.sources.CollectionSource;
import t3.utils.export.sources.ItemsSource;
import t3.utils.export.sources.SelectedDocumentsSource;

/**
 * Makes export sources from the maps their toMap wrote.
 */
public final class SourceFactory {

    private SourceFactory() {
    }

    public static ExportSource create(SourceType type, Map map) {
        String id = (String) map.get("connectionId");
        // A null id, as toMap writes for a source without a connection, gives a null connection
        // and no lookup.
        Connection connection = id == null ? null : ConnectionManager.getInstance().getConnection(UUID.fromString(id));
        String database = (String) map.get("database");
        String collection = (String) map.get("collection");
        return switch (type) {
            case COLLECTION -> new CollectionSource(connection, database, collection);
            case ITEMS -> new ItemsSource((String) map.get("name"), (List) map.get("items"), connection, (String) map.get("query"), database, collection);
            case SELECTED_DOCUMENTS -> new SelectedDocumentsSource((List) map.get("items"), (String) map.get("query"), database, collection);
        };
    }
}
