package app.utils.docsview;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.BiConsumer;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Updates;

import org.bson.BsonType;
import org.bson.Document;
import org.bson.conversions.Bson;
import org.pmw.tinylog.Logger;

import app.utils.document.ArrayField;
import app.utils.document.ArrayNode;
import app.utils.document.DocumentNode;
import app.utils.document.DocumentRoot;
import app.utils.document.FieldType;
import t3.security.actions.ActionOptions;
import t3.utils.ConversionMode;
import t3.utils.bson.DocumentConverter;
import t3.utils.bson.ShellJsonParser;
import t3.utils.connman.Connection;
import t3.utils.format.FormatterFactory;
import t3.utils.parsing.JsonParseException;
import t3.utils.tasks.callback.AsyncCallback;
import t3.utils.text.TextRenderer;

/**
 * Changes the documents of a view's collection on the server: field edits by $rename, $set,
 * $push, $pop, $unset and $pull over a scope of documents, and the replacement of a whole
 * document by its _id. Each change runs as the view's operation in the background; its callback
 * then reports to the view on the UI thread.
 */
class DocumentService {

    final DocumentsViewBase view;

    DocumentService(DocumentsViewBase view) {
        this.view = view;
    }

    /** The read-only lock of the view's connection. */
    boolean isReadOnly() {
        return view.getConnection().isReadOnly();
    }

    MongoCollection<Document> getCollection(Connection connection, String database, String collection) {
        return connection.getClient().getDatabase(database).getCollection(collection);
    }

    boolean renameField(Connection connection, String database, String collection, ErrorReporter report, DocumentNode field,
            String columnId, String name, DocumentScope scope, ActionOptions options) {
        String path = field.getParent() instanceof DocumentRoot ? name : field.getParent().getPath() + "." + name;
        return update(connection, database, collection, report, "Rename Field", field, scope, null,
                List.of(Updates.rename(field.getPath(), path)), false, options);
    }

    /** Returns the path of the new field, or null when the change was not started. */
    String addField(Connection connection, String database, String collection, ErrorReporter report, ArrayField object,
            String columnId, FieldType type, String name, Object value, DocumentScope scope) {
        String path = object instanceof DocumentRoot ? name : object.getPath() + "." + name;
        return update(connection, database, collection, report, "Add Field", object, scope, null, List.of(Updates.set(path, value)), false,
                DocumentActionFactory.updateOptions(connection, database, collection)) ? path : null;
    }

    boolean addElement(Connection connection, String database, String collection, ErrorReporter report, ArrayNode array,
            FieldType type, Object value, ActionOptions options) {
        return update(connection, database, collection, report, "Add Element", array, DocumentScope.CURRENT_DOCUMENT, null,
                List.of(Updates.push(array.getPath(), value)), false, options);
    }

    /**
     * Sets the field to the value (null for null, else shell syntax). An array value is padded
     * with nulls to minSize and cut to maxSize where they are above 0.
     */
    boolean changeField(Connection connection, String database, String collection, ErrorReporter report, DocumentNode node,
            String value, int minSize, int maxSize, ActionOptions options) {
        Object parsed;
        try {
            parsed = value == null ? null
                    : DocumentConverter.toValue(new ShellJsonParser().parseDocumentSimple("{v:" + value + "\n}", false).getChild("v"));
        } catch (JsonParseException e) {
            report.report("Change Field", e);
            return false;
        }
        if (parsed instanceof List) {
            List<Object> list = new ArrayList<>((List<?>) parsed);
            while (list.size() < minSize) {
                list.add(null);
            }
            parsed = maxSize > 0 && list.size() > maxSize ? list.subList(0, maxSize) : list;
        }
        return update(connection, database, collection, report, "Change Field", node, DocumentScope.CURRENT_DOCUMENT, null,
                List.of(Updates.set(node.getPath(), parsed)), false, options);
    }

    /** Removes the first or the last element. */
    boolean removeElement(Connection connection, String database, String collection, ErrorReporter report, ArrayNode array,
            boolean last, String name, ActionOptions options) {
        return update(connection, database, collection, report, "Remove Element", array, DocumentScope.CURRENT_DOCUMENT, null,
                List.of(last ? Updates.popLast(array.getPath()) : Updates.popFirst(array.getPath())), false, options);
    }

    /** Removes the element with this index: it is unset to null, then the nulls are pulled. */
    boolean removeElement(Connection connection, String database, String collection, ErrorReporter report, ArrayNode array,
            String name, ActionOptions options) {
        return update(connection, database, collection, report, "Remove Element", array, DocumentScope.CURRENT_DOCUMENT, null,
                List.of(Updates.unset(array.getPath() + "." + name), Updates.pull(array.getPath(), null)), false, options);
    }

    /**
     * Sets the value in the documents of the scope. Without overwrite, documents whose parent of
     * the field is not an object are left out.
     */
    boolean editValue(Connection connection, String database, String collection, ErrorReporter report, DocumentNode node,
            String columnId, Object value, DocumentScope scope, boolean overwrite, FieldType type, ActionOptions options) {
        Bson parentIsObject = overwrite || node.getParent() == null || node.getParent() instanceof DocumentRoot ? null
                : Filters.type(node.getParent().getPath(), BsonType.DOCUMENT);
        return update(connection, database, collection, report, "Edit Value", node, scope, parentIsObject,
                List.of(Updates.set(node.getPath(), value)), true, options);
    }

    /** The document as the JSON editor shows it. */
    String loadDocument(DocumentRoot source, ConversionMode mode) {
        return FormatterFactory.createDefault().render(source);
    }

    /**
     * Replaces the source document by the edited JSON; the callback then gets the document as
     * the server has it in updated[0]. A syntax error is thrown before anything starts.
     */
    boolean updateDocument(Connection connection, String database, String collection, ErrorReporter report, DocumentRoot source,
            String json, Document before, AsyncCallback callback, DocumentRoot[] updated, ActionOptions options)
            throws JsonParseException {
        DocumentRoot edited = new ShellJsonParser().parseDocumentSimple(json, false);
        BiConsumer<Object, Document> log = (id, after) -> Logger.info("Document {} of {}.{} replaced; it was {}", id, database, collection,
                new TextRenderer().formatValue(before));
        RefreshDocumentTask task = new RefreshDocumentTask(this, connection, database, collection, source, edited, log, options, null, updated);
        return submit(report, "Update Document", () -> {
            task.execute();
            callback.setResult(task.updatedCount, true, updated[0]);
            return callback;
        }, callback);
    }

    /**
     * Replaces the document with the id of idField by jsonField and returns the number of
     * documents matched.
     */
    long applyUpdate(Connection connection, String database, String collection, DocumentRoot idField, DocumentRoot jsonField,
            BiConsumer updateCallback, ActionOptions options) {
        checkAllowed(options);
        Document replacement = DocumentConverter.toDocument(jsonField);
        long count = getCollection(connection, database, collection)
                .replaceOne(Filters.eq(idField.getKey(), idField.getKeyedValue()), replacement).getMatchedCount();
        updateCallback.accept(idField.getKeyedValue(), replacement);
        return count;
    }

    private static void checkAllowed(ActionOptions options) {
        if (!options.isAllowed()) {
            throw new IllegalStateException("You may not change the documents of this collection.");
        }
    }

    /**
     * Runs the updates in the documents of the scope. For the current document, the callback
     * gets the document as it is afterwards.
     */
    private boolean update(Connection connection, String database, String collection, ErrorReporter report, String title,
            DocumentNode node, DocumentScope scope, Bson extraFilter, List<Bson> updates, boolean valueUpdated, ActionOptions options) {
        MongoCollection<Document> target = getCollection(connection, database, collection);
        Bson filter = filterFor(scope, node, extraFilter);
        boolean single = scope == DocumentScope.CURRENT_DOCUMENT;
        String key = new TextRenderer().formatValue(node.getRootSource());
        AsyncCallback callback = new DocumentUpdateCallback(this, report, key, valueUpdated, node.getName(), node);
        BaseTask task = new BaseTask(this) {
            @Override
            void execute() {
                checkAllowed(options);
                for (Bson update : updates) {
                    updatedCount = single ? target.updateOne(filter, update).getModifiedCount()
                            : target.updateMany(filter, update).getModifiedCount();
                }
            }
        };
        return submit(report, title, () -> {
            task.execute();
            Document after = single && task.updatedCount > 0 ? target.find(filter).first() : null;
            callback.setResult(task.updatedCount, after != null, after == null ? null : DocumentConverter.convert(after));
            return callback;
        }, null);
    }

    private Bson filterFor(DocumentScope scope, DocumentNode node, Bson extraFilter) {
        Bson filter = switch (scope) {
            case CURRENT_DOCUMENT -> Filters.eq(node.getRoot().getKey(), node.getRootSource());
            case RESULT_SET, RESULT_SET_WITH_FIELD_PRESENT, RESULT_SET_WITH_FIELD_NOT_PRESENT -> view.getQuery().getFilter();
            default -> new Document();
        };
        if (scope.name().endsWith("_PRESENT") && !(node instanceof DocumentRoot)) {
            filter = Filters.and(filter, Filters.exists(node.getPath(), !scope.name().endsWith("_NOT_PRESENT")));
        }
        return extraFilter == null ? filter : Filters.and(filter, extraFilter);
    }

    /**
     * Runs the work as the view's operation and then its callback. A failure goes to the
     * failure callback when there is one, else it is reported.
     */
    private boolean submit(ErrorReporter report, String title, Callable<AsyncCallback> work, AsyncCallback failureCallback) {
        report.setStatus(title, title + "...");
        boolean started = view.runOperation(title, work, AsyncCallback::run, e -> {
            report.clearBusy();
            if (failureCallback != null) {
                failureCallback.setFailure(e);
                failureCallback.run();
            } else {
                report.report(title, e);
            }
        });
        if (!started) {
            report.clearBusy();
        }
        return started;
    }
}
