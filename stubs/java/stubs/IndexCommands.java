package stubs;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.List;

import de.bwaldvogel.mongo.MongoBackend;
import de.bwaldvogel.mongo.MongoCollection;
import de.bwaldvogel.mongo.backend.ArrayFilters;
import de.bwaldvogel.mongo.bson.Document;
import de.bwaldvogel.mongo.oplog.NoopOplog;
import de.bwaldvogel.mongo.wire.message.MongoMessage;

/**
 * Stand-in for the server's collMod command on indexes ({ collMod: coll, index: { name, hidden } }),
 * which mongo-java-server lacks: it sets or clears hidden in the stored index description; and for
 * dropIndexes by name, which mongo-java-server carries out on the index descriptions of that name
 * in every collection of the database: it gives the backend the key of the collection's own index
 * instead, which the backend drops in that collection only. Other messages go to the wrapped backend.
 */
final class IndexCommands {

    private IndexCommands() {
    }

    static MongoBackend wrap(MongoBackend backend) {
        return (MongoBackend) Proxy.newProxyInstance(MongoBackend.class.getClassLoader(), new Class<?>[] { MongoBackend.class }, (proxy, method, args) -> {
            if (method.getName().equals("handleMessage") && args[0] instanceof MongoMessage message
                    && message.getDocument().containsKey("collMod") && message.getDocument().get("index") instanceof Document index) {
                return collMod(backend, message.getDatabaseName(), (String) message.getDocument().get("collMod"), index);
            }
            if (method.getName().equals("handleMessage") && args[0] instanceof MongoMessage message
                    && message.getDocument().get("dropIndexes") instanceof String collection && message.getDocument().get("index") instanceof String name) {
                MongoCollection<?> indexes = backend.resolveDatabase(message.getDatabaseName()).resolveCollection("system.indexes", false);
                for (Document own : indexes == null ? List.<Document> of() : indexes.handleQuery(new Document("ns", message.getDatabaseName() + "." + collection).append("name", name))) {
                    message.getDocument().put("index", own.get("key"));
                }
            }
            try {
                return method.invoke(backend, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        });
    }

    private static Document collMod(MongoBackend backend, String database, String collection, Document index) {
        MongoCollection<?> indexes = backend.resolveDatabase(database).resolveCollection("system.indexes", false);
        boolean hidden = Boolean.TRUE.equals(index.get("hidden"));
        Document selector = new Document("ns", database + "." + collection).append("name", index.get("name"));
        Document update = new Document(hidden ? "$set" : "$unset", new Document("hidden", hidden ? true : ""));
        Document result = indexes == null ? new Document("n", 0)
                : indexes.updateDocuments(selector, update, ArrayFilters.empty(), false, false, NoopOplog.get());
        if (((Number) result.get("n")).intValue() == 0) {
            return new Document("ok", 0.0).append("errmsg", "cannot find index " + index.get("name") + " for ns " + selector.get("ns"))
                    .append("code", 27).append("codeName", "IndexNotFound");
        }
        return new Document("ok", 1.0);
    }
}
