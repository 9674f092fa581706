/*
 * Exports every document of one server collection, reached through the source's connection. Each
 * call to documents runs a new find, and count takes the server's estimated document count for the
 * progress.
 */
package t3.utils.export.sources;

import org.bson.Document;

import com.mongodb.client.MongoCollection;

import app.utils.export.ExportSettings;
import t3.utils.connman.Connection;
import t3.utils.export.source.ExportSource;
import t3.utils.export.source.SourceType;

/**
 * All documents of a collection on the server.
 */
public class CollectionSource extends ExportSource {

    public CollectionSource(Connection connection, String database, String collection) {
        super(connection, database, collection);
    }

    public MongoCollection<Document> getCollection() {
        return connection.getClient().getDatabase(database).getCollection(collection);
    }

    @Override
    public SourceType getType() {
        return SourceType.COLLECTION;
    }

    @Override
    public Iterable<Document> documents() {
        // Whether the cursor may time out comes from a new ExportSettings, read on each call.
        return getCollection().find().noCursorTimeout(new ExportSettings().disableCursorTimeout);
    }

    @Override
    public long count() {
        return getCollection().estimatedDocumentCount();
    }

    @Override
    public boolean isValid() {
        // The connection is required as well, because getCollection goes through it.
        return connection != null && super.isValid();
    }
}
