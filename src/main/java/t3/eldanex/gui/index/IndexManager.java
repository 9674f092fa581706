package t3.eldanex.gui.index;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;

import com.mongodb.MongoException;
import com.mongodb.client.MongoCollection;

import t3.utils.IndexException;
import t3.utils.bson.DocumentConverter;
import t3.utils.connman.Connection;

/**
 * Sends the index commands of a collection: list, create, drop, hide and unhide, edit, and the
 * clipboard text of copied indexes.
 */
public final class IndexManager {

    private IndexManager() {
    }

    private static MongoCollection<Document> collection(Connection connection, String database, String collection) {
        return connection.getClient().getDatabase(database).getCollection(collection);
    }

    /** The collection's indexes, as listIndexes gives them. */
    public static List<IndexDefinition> list(Connection connection, String database, String collection) {
        List<IndexDefinition> indexes = new ArrayList<>();
        for (Document info : collection(connection, database, collection).listIndexes()) {
            IndexDefinition index = new IndexDefinition();
            index.normalizeTextKeys(DocumentConverter.fromDocument(info));
            indexes.add(index);
        }
        return indexes;
    }

    public static void create(Connection connection, String database, String collection, IndexDefinition index) throws IndexException {
        collection(connection, database, collection).createIndex(DocumentConverter.toDocument(index.getKeys()), index.toIndexOptions());
    }

    public static void drop(Connection connection, String database, String collection, String name) {
        collection(connection, database, collection).dropIndex(name);
    }

    public static void setHidden(Connection connection, String database, String collection, String name, boolean hidden) {
        connection.getClient().getDatabase(database).runCommand(new Document("collMod", collection)
                .append("index", new Document("name", name).append("hidden", hidden)));
    }

    /**
     * Saves an edited index: nothing when it is unchanged, collMod when only hidden changed, else
     * drop and create (the original comes back if the new one is refused). Answers what it did.
     */
    public static IndexAction save(Connection connection, String database, String collection, IndexDefinition original,
            IndexDefinition edited) throws IndexException {
        if (edited.equals(original)) {
            return null;
        }
        if (edited.isDifferentFrom(original)) {
            setHidden(connection, database, collection, original.getName(), edited.isHidden());
            return IndexAction.HIDE_UN_HIDE;
        }
        edited.toIndexOptions();
        drop(connection, database, collection, original.getName());
        try {
            create(connection, database, collection, edited);
        } catch (MongoException e) {
            create(connection, database, collection, original);
            throw e;
        }
        return IndexAction.DROP_AND_RECREATE;
    }

    /** Clipboard text of copied indexes. */
    public static String toClipboardText(List<DataNode> nodes) {
        return new Document("indexes", nodes.stream().map(node -> new Document(node.toMap())).toList()).toJson();
    }

    /** The indexes of clipboard text, none if it holds no copied indexes. */
    public static List<IndexDefinition> fromClipboardText(String text) {
        try {
            return Document.parse(text).getList("indexes", Document.class).stream()
                    .map(map -> DataNode.fromMap(map).getIndexInfo()).toList();
        } catch (RuntimeException e) {
            return List.of();
        }
    }
}
