/*
 * Reads documents from a source's text and imports them into a MongoDB collection as a background
 * task. readDocuments loads the whole text through openReader and parses it either as one array or
 * as one document per non-blank line. It then converts the parsed trees to BSON documents.
 * importInto wraps this in a task: it first applies the collection-wide part of the
 * DuplicateHandling policy, then inserts documents one at a time, reporting progress and stopping
 * early on cancellation.
 */
package app.utils.export;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bson.Document;
import org.bson.types.ObjectId;

import com.google.common.io.CharStreams;
import com.mongodb.ErrorCategory;
import com.mongodb.MongoWriteException;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.ReplaceOptions;

import app.eldanex.gui.TaskRunner;
import app.utils.document.DocumentRoot;
import t3.utils.bson.DocumentConverter;
import t3.utils.bson.ShellJsonParser;
import t3.utils.operations.OperationItem;
import t3.utils.parsing.JsonParseException;

/**
 * Where imported documents come from: a JSON array, or a document per line.
 */
public abstract class ImportSource implements ReadableSource {

    public abstract String getDisplayName();

    public abstract String getType();

    public abstract Map toMap();

    public List<Document> readDocuments() throws IOException, JsonParseException {
        String text;
        // The whole text is read into memory before parsing, and try-with-resources closes the
        // reader even when reading fails.
        try (Reader reader = openReader()) {
            text = CharStreams.toString(reader);
        }
        // Numbers keep their types (a plain 1 is an int): parseDocument sets this per call, the
        // array parse keeps what is set.
        ShellJsonParser parser = new ShellJsonParser() {
            {
                // The anonymous subclass's initializer sets the flag before any parse call runs.
                typedNumbers = true;
            }
        };
        List<DocumentRoot> roots = new ArrayList<>();
        // Array input goes to the bulk parse. Anything else is split on any line break, so each
        // non-blank line is parsed as a document on its own.
        if (parser.isArrayInput(text)) {
            roots.addAll(parser.parseDocuments(text.strip(), false));
        } else {
            for (String line : text.split("\\R")) {
                if (!line.isBlank()) {
                    roots.add(parser.parseDocument(line, false, false, true));
                }
            }
        }
        return roots.stream().map(DocumentConverter::toDocument).toList();
    }

    /**
     * The task that imports the documents into the collection, treating documents whose _id is
     * there already as the policy says.
     */
    public TaskRunner.Task importInto(MongoCollection<Document> target, DuplicateHandling handling) {
        return new TaskRunner.Task() {
            @Override
            public String getName() {
                return "Import of " + getDisplayName() + " into " + target.getNamespace();
            }

            @Override
            public void run(OperationItem operation) throws Exception {
                // All documents are parsed before the collection is touched, so a parse error
                // leaves the target as it was, even under the drop and clear policies.
                List<Document> documents = readDocuments();
                if (handling == DuplicateHandling.DROP_EXISTING_COLLECTION) {
                    target.drop();
                } else if (handling == DuplicateHandling.CLEAR_EXISTING_COLLECTION) {
                    target.deleteMany(new Document());
                }
                int done = 0;
                int skipped = 0;
                for (Document document : documents) {
                    if (operation.isCancelled()) {
                        return;
                    }
                    if (handling == DuplicateHandling.ALWAYS_INSERT_WITH_NEW_ID) {
                        // Each document gets a fresh ObjectId, which replaces any _id it already
                        // had.
                        document.put("_id", new ObjectId());
                    }
                    if (handling == DuplicateHandling.OVERWRITE_EXISTING && document.containsKey("_id")) {
                        // The upsert replaces the document with the same _id, or inserts one when
                        // none exists; documents without an _id take the insert path below.
                        target.replaceOne(Filters.eq("_id", document.get("_id")), document, new ReplaceOptions().upsert(true));
                    } else {
                        try {
                            target.insertOne(document);
                        } catch (MongoWriteException e) {
                            // Only duplicate-key write errors are handled here; any other write
                            // error ends the task.
                            if (e.getError().getCategory() != ErrorCategory.DUPLICATE_KEY) {
                                throw e;
                            }
                            switch (handling) {
                                case SKIP -> skipped++;
                                // append overwrites the clashing _id with a new ObjectId, and the
                                // insert is tried once more.
                                case INSERT_WITH_NEW_ID_ON_CLASH -> target.insertOne(document.append("_id", new ObjectId()));
                                // Any other policy rethrows, so a clash ends the import, and the
                                // documents already written stay in the collection.
                                default -> throw e;
                            }
                        }
                    }
                    // done also counts skipped documents, so progress reaches 100; for example,
                    // the 3rd of 4 gives 3 * 100 / 4 = 75. An empty list never enters the loop, so
                    // this division never sees zero.
                    operation.setProgress(++done * 100 / documents.size());
                }
                // A cancelled run returns from inside the loop, so this summary is logged only
                // when every document was handled.
                operation.log("Imported " + (done - skipped) + " documents, skipped " + skipped);
            }
        };
    }
}
