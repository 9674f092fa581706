/*
 * Exports documents already held in a list, such as those a view shows, so count is just the list
 * size. Each time documents is iterated, the items are converted: ArrayField nodes through
 * DocumentConverter, anything else as a Map. toMap adds the name, the items and the query to the
 * base keys, so SourceFactory can rebuild the source.
 */
package t3.utils.export.sources;

import java.util.List;
import java.util.Map;

import org.bson.Document;

import com.google.common.collect.Iterables;

import app.utils.document.ArrayField;
import t3.utils.bson.DocumentConverter;
import t3.utils.connman.Connection;
import t3.utils.export.source.ExportSource;
import t3.utils.export.source.SourceType;

/**
 * The documents a view shows (documents as nodes, or driver documents), found by a query on a
 * collection.
 */
public class ItemsSource extends ExportSource {
    private final String name;
    protected final List items;
    private final String query;

    public ItemsSource(String name, List items, Connection connection, String query, String database, String collection) {
        super(connection, database, collection);
        this.name = name;
        this.items = items;
        this.query = query;
    }

    @Override
    public SourceType getType() {
        return SourceType.ITEMS;
    }

    @Override
    public Iterable<Document> documents() {
        // Iterables.transform gives a lazy view, so the conversion runs again on every pass and
        // only while iterating.
        return Iterables.transform(items, item -> item instanceof ArrayField ? DocumentConverter.toDocument((ArrayField) item) : new Document((Map) item));
    }

    @Override
    public long count() {
        return items.size();
    }

    @Override
    public Map toMap() {
        Map map = super.toMap();
        map.put("name", name);
        map.put("items", items);
        map.put("query", query);
        return map;
    }
}
