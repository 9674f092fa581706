/*
 * Runs as a background task that streams the source collection and passes each document through
 * apply. It converts the produced documents back to BSON and buffers them per target collection.
 * The buffer is flushed every BATCH source documents and once more at the end. The first flush for
 * a target drops that collection, so each run replaces it, and counts records how many documents
 * each target received for the closing log. apply is static, so the editor can preview the same
 * steps on a sample document.
 */
package t3.eldanex.gui.pipeline;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bson.Document;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;

import app.eldanex.gui.TaskRunner;
import app.utils.document.DocumentRoot;
import t3.eldanex.gui.transform.DocumentsByCollection;
import t3.eldanex.gui.transform.Operation;
import t3.utils.bson.DocumentConverter;
import t3.utils.connman.Connection;
import t3.utils.operations.OperationItem;

/**
 * Runs the reschema steps over every document of the source collection and writes what they
 * produce into the target collections, which it replaces.
 */
class PipelineRunner implements TaskRunner.Task {
    private static final int BATCH = 1000;
    private final Connection connection;
    private final CollectionInfo source;
    private final List<CollectionInfo> targets;
    private final List<Operation> operations;
    /**
     * Keeps insertion order, and a key's presence marks a target that has already been dropped in
     * this run.
     */
    private final Map<CollectionInfo, Long> counts = new LinkedHashMap<>();

    PipelineRunner(Connection connection, CollectionInfo source, List<CollectionInfo> targets, List<Operation> operations) {
        this.connection = connection;
        this.source = source;
        this.targets = targets;
        this.operations = operations;
    }

    @Override
    public String getName() {
        return "Reschema " + source;
    }

    /**
     * Applies the steps in order to one source document. Each step works on its target's document:
     * a target named as the source starts as a copy of the original and is always written; the
     * others start empty and are written when a step returns them. Every other document a step
     * returns (extracted, unwound) is written too.
     */
    static DocumentsByCollection apply(List<Operation> operations, List<CollectionInfo> targets, CollectionInfo source, DocumentRoot original, OperationLogger logger) {
        Map<CollectionInfo, DocumentRoot> documents = new LinkedHashMap<>();
        Set<CollectionInfo> kept = new LinkedHashSet<>();
        // Matching is by name only, so a target in another database that has the source's name,
        // such as the default db_reschema copy, starts from the source document.
        targets.stream().filter(target -> target.getName().equals(source.getName())).forEach(target -> {
            documents.put(target, original.copyDocument());
            kept.add(target);
        });
        DocumentsByCollection result = new DocumentsByCollection();
        for (Operation operation : operations) {
            // A target not yet seen starts as an empty document whose id field is _id.
            DocumentRoot document = documents.computeIfAbsent(operation.getTargetCollection(), target -> new DocumentRoot("", "_id"));
            operation.apply(document, original, logger).getEntries().forEach((target, produced) -> produced.forEach(d -> {
                // This compares identity, not equality: only the working document itself marks its
                // target as kept, and any other produced document is added to the result at once.
                if (d == document) {
                    kept.add(target);
                } else {
                    result.addDocument(target, d);
                }
            }));
        }
        // Kept working documents are added after the step outputs, so in a target's list the
        // documents the steps produced come before its working document.
        kept.forEach(target -> result.addDocument(target, documents.get(target)));
        return result;
    }

    @Override
    public void run(OperationItem operation) {
        MongoCollection<Document> collection = collection(source);
        // max(1, …) keeps the progress division from dividing by zero on an empty collection; for
        // example, 250 done of 1000 shows 25.
        long total = Math.max(1, collection.countDocuments()), done = 0;
        Map<CollectionInfo, List<Document>> pending = new LinkedHashMap<>();
        operations.forEach(Operation::reset);
        try (MongoCursor<Document> cursor = collection.find().iterator()) {
            // Cancelling stops reading, but what has been buffered is still written below.
            while (cursor.hasNext() && !operation.isCancelled()) {
                apply(operations, targets, source, DocumentConverter.fromDocument(cursor.next()), operation::log).getEntries()
                        .forEach((target, documents) -> documents.forEach(d -> pending.computeIfAbsent(target, t -> new ArrayList<>()).add(DocumentConverter.toDocument(d))));
                // At 1000, 2000 and so on, pending is flushed, so the buffer holds the output of
                // at most one batch of source documents.
                if (++done % BATCH == 0) {
                    write(pending);
                }
                operation.setProgress((int) (done * 100 / total));
            }
        }
        write(pending);
        counts.forEach((target, count) -> operation.log(count + " documents written to " + target));
    }

    private void write(Map<CollectionInfo, List<Document>> pending) {
        pending.forEach((target, documents) -> {
            // Guards against writing into the collection being read; equality covers name,
            // connection and database.
            if (target.equals(source)) {
                throw new IllegalStateException("The target " + target + " is the source collection");
            }
            if (!counts.containsKey(target)) {
                // The collection is dropped only on the first flush for this target in the run;
                // later batches append to it.
                collection(target).drop();
            }
            collection(target).insertMany(documents);
            counts.merge(target, (long) documents.size(), Long::sum);
        });
        pending.clear();
    }

    private MongoCollection<Document> collection(CollectionInfo info) {
        return connection.getClient().getDatabase(info.getLocation()).getCollection(info.getName());
    }
}
