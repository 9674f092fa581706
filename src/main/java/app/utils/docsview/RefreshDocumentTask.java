/*
 * Applies a JSON edit to one document and then reads that document back from MongoDB. execute
 * first calls the owning DocumentService's applyUpdate. Only when at least one document was
 * updated does it fetch the document by _id with the given projection and convert it to a
 * DocumentRoot. It then places the root in resultHolder for the caller.
 */
package app.utils.docsview;

import com.mongodb.client.MongoCollection;

import java.util.function.BiConsumer;

import org.bson.Document;
import org.pmw.tinylog.Logger;

class RefreshDocumentTask extends BaseTask {

    final t3.utils.connman.Connection connection;
    final String databaseName;
    final String collectionName;
    final app.utils.document.DocumentRoot idField;
    final app.utils.document.DocumentRoot jsonField;
    final BiConsumer updateCallback;
    final t3.security.actions.ActionOptions options;
    final Document projection;
    /**
     * Out-parameter shared with the caller: execute writes the refreshed root to index 0 and
     * leaves the array untouched when nothing was updated.
     */
    final app.utils.document.DocumentRoot[] resultHolder;
    final DocumentService owner;

    RefreshDocumentTask(DocumentService documentService, t3.utils.connman.Connection connection, String databaseName,
                        String collectionName, app.utils.document.DocumentRoot idField, app.utils.document.DocumentRoot jsonField,
                        BiConsumer updateCallback, t3.security.actions.ActionOptions options,
                        Document projection, app.utils.document.DocumentRoot[] resultHolder) {
        super(documentService);
        this.owner = documentService;
        this.connection = connection;
        this.databaseName = databaseName;
        this.collectionName = collectionName;
        this.idField = idField;
        this.jsonField = jsonField;
        this.updateCallback = updateCallback;
        this.options = options;
        this.projection = projection;
        this.resultHolder = resultHolder;
    }

    @Override
    public void execute() {
        updatedCount = owner.applyUpdate(connection, databaseName, collectionName,
            idField, jsonField, updateCallback, options);
        // A count below 1 ends the task without a re-read, so resultHolder keeps whatever it held.
        if (updatedCount < 1)
            return;

        MongoCollection<Document> collection = owner.getCollection(connection, databaseName, collectionName);
        t3.utils.text.TextRenderer converter = new t3.utils.text.TextRenderer();
        Object objectIdValue = idField.resolve(converter);
        Document refreshedMongoDoc = collection
            .find(new Document("_id", objectIdValue))
            .projection(projection)
            .first();
        // A missing document after a successful update counts as an error: it is logged and the
        // task fails with IllegalStateException.
        if (refreshedMongoDoc == null ) {
            Logger.error("Failed to refresh document after JSON update");
            throw new IllegalStateException("Failed to refresh document");
        }
        app.utils.document.DocumentRoot dNode = t3.utils.bson.DocumentConverter.convert(refreshedMongoDoc);
        // The new root copies its name from idField and its key from the name of idField's keyed
        // child.
        dNode.setName(idField.getName());
        dNode.setKey( idField.getKeyedChild().getName());
        resultHolder[0] = dNode;
    }

}
