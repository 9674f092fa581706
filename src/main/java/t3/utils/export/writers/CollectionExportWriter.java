/*
 * Copies each source's documents into a MongoDB collection that the options choose for that
 * source, in the copy mode the options hold. begin resolves the target and prepares it. write
 * buffers documents, and end inserts whatever is still buffered, so it must run after the last
 * write of each source.
 */
package t3.utils.export.writers;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;

import app.utils.export.CopyMode;
import t3.utils.export.source.ExportSource;
import t3.utils.export.ui.wizard.options.ExportFormat;

/**
 * Copies the documents into a collection, as the copy mode says: appended, replacing the target,
 * or into a new collection.
 */
public class CollectionExportWriter extends ExportWriter {
    private static final int BATCH = 1000;

    private final ExportFormat options;
    private final List<Document> batch = new ArrayList<>();
    private MongoCollection<Document> target;

    public CollectionExportWriter(ExportFormat options) {
        this.options = options;
    }

    @Override
    public void begin(ExportSource source) {
        MongoDatabase database = options.targetDatabase(source);
        String name = options.targetName(source);
        // Lists the collection names of the target database and checks for the target name.
        boolean exists = database.listCollectionNames().into(new ArrayList<>()).contains(name);
        if (options.copyMode == CopyMode.CREATE_NEW_TARGET && exists) {
            // In create-new mode an existing target fails the source before any document is
            // written.
            throw new IllegalStateException("Collection " + database.getName() + "." + name + " already exists");
        }
        target = database.getCollection(name);
        if (options.copyMode == CopyMode.REPLACE_TARGET) {
            target.drop();
            // After the drop the collection counts as absent, so it is created again empty.
            exists = false;
        }
        if (!exists) {
            // The collection is created explicitly, so a source with no documents still leaves an
            // empty target.
            database.createCollection(name);
        }
    }

    @Override
    public void write(Document document) {
        batch.add(document);
        if (batch.size() == BATCH) {
            // A full batch is inserted at once; 2500 documents become inserts of 1000 and 1000
            // here and 500 in end.
            end();
        }
    }

    @Override
    public void end() {
        if (!batch.isEmpty()) {
            target.insertMany(batch);
            batch.clear();
        }
    }
}
