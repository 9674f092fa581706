/*
 * Each command is marked as in progress while it runs so that currentOp can list it, and collMod
 * and the validator listing sit on the backend. Each database is a CommandDatabase that adds
 * profiling and views and hands the other commands to the in-memory database.
 */
package stubs;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import de.bwaldvogel.mongo.backend.DatabaseResolver;
import de.bwaldvogel.mongo.backend.memory.MemoryDatabase;
import de.bwaldvogel.mongo.bson.Document;
import de.bwaldvogel.mongo.bson.ObjectId;
import de.bwaldvogel.mongo.exception.MongoServerError;
import de.bwaldvogel.mongo.oplog.Oplog;
import io.netty.channel.Channel;

/**
 * The stand-in's in-memory backend with the commands that mongo-java-server lacks, carried out
 * over its data: currentOp (the commands in progress), collMod (validator, level and action, shown
 * by listCollections over the create options), profile (the level; system.profile gets the
 * profiled commands), and views (create with viewOn and pipeline; find and aggregate on a view run
 * its pipeline on the source).
 */
class CommandBackend extends CollectionOptionsBackend {

    private record Operation(long opid, String database, String command, Document query, long start) {
    }

    private final Map<Long, Operation> inProgress = new ConcurrentHashMap<>();
    private final AtomicLong opIds = new AtomicLong();
    private final Map<String, Document> validators = new ConcurrentHashMap<>();

    @Override
    public Document handleCommand(Channel channel, String database, String command, Document query) {
        long opid = opIds.incrementAndGet();
        inProgress.put(opid, new Operation(opid, database, command, query, System.nanoTime()));
        try {
            return command.equalsIgnoreCase("currentOp") ? currentOp()
                    : command.equalsIgnoreCase("collMod") ? collMod(database, query)
                    : withValidators(database, command, query, super.handleCommand(channel, database, command, query));
        } finally {
            inProgress.remove(opid);
        }
    }

    /**
     * The validator, level and action are only stored and shown by listCollections; writes are
     * never checked against them, unlike MongoDB, which applies the validator to inserts and
     * updates.
     */
    private Document collMod(String database, Document query) {
        String ns = database + "." + query.get("collMod");
        if (resolveDatabase(database).resolveCollection((String) query.get("collMod"), false) == null) {
            throw new MongoServerError(26, "NamespaceNotFound", "ns does not exist: " + ns);
        }
        Document options = validators.computeIfAbsent(ns, n -> new Document());
        for (String key : List.of("validator", "validationLevel", "validationAction")) {
            options.putIfNotNull(key, query.get(key));
        }
        return new Document("ok", 1.0);
    }

    /** listCollections shows the validators among the options; drop forgets them. */
    private Document withValidators(String database, String command, Document query, Document result) {
        if (command.equalsIgnoreCase("drop")) {
            validators.remove(database + "." + query.get(command));
        }
        if (command.equalsIgnoreCase("listCollections")) {
            for (Object info : (List<?>) ((Document) result.get("cursor")).get("firstBatch")) {
                Document options = new Document((Document) ((Document) info).get("options"));
                options.putAll(validators.getOrDefault(database + "." + ((Document) info).get("name"), new Document()));
                ((Document) info).put("options", options);
            }
        }
        return result;
    }

    /** The commands in progress, this one among them. */
    private Document currentOp() {
        List<Document> operations = new ArrayList<>();
        for (Operation op : inProgress.values()) {
            operations.add(new Document("opid", op.opid()).append("active", true).append("op", "command")
                    .append("ns", op.database() + "." + (op.query().get(op.command()) instanceof String c ? c : "$cmd"))
                    .append("command", commandOf(op.query()))
                    .append("microsecs_running", (System.nanoTime() - op.start()) / 1000));
        }
        return new Document("inprog", operations).append("ok", 1.0);
    }

    @Override
    public MemoryDatabase openOrCreateDatabase(String name) {
        return new CommandDatabase(name, this);
    }

    /** The command without the driver's session and routing fields. */
    static Document commandOf(Document query) {
        Document command = query.clone();
        command.keySet().removeIf(key -> key.startsWith("$") || key.equals("lsid"));
        return command;
    }

    private static final class CommandDatabase extends MemoryDatabase {

        private final Map<String, Document> views = new ConcurrentHashMap<>();
        private volatile int profileLevel;
        private volatile int slowMs = 100;

        CommandDatabase(String name, CommandBackend backend) {
            super(name, backend.getCursorRegistry());
        }

        @Override
        public Document handleCommand(Channel channel, String command, Document query, DatabaseResolver resolver, Oplog oplog) {
            long start = System.nanoTime();
            Document result = run(channel, command, query, resolver, oplog);
            long millis = (System.nanoTime() - start) / 1_000_000;
            String collection = query.get(command) instanceof String c ? c : null;
            if (collection != null && !collection.equals("system.profile") && (profileLevel == 2 || profileLevel == 1 && millis >= slowMs)) {
                // the in-memory collections key every document by _id
                resolveOrCreateCollection("system.profile").addDocument(new Document("_id", new ObjectId()).append("op", command)
                        .append("ns", databaseName + "." + collection).append("command", commandOf(query))
                        .append("millis", millis).append("ts", Instant.now()));
            }
            return result;
        }

        @SuppressWarnings("unchecked")
        private Document run(Channel channel, String command, Document query, DatabaseResolver resolver, Oplog oplog) {
            String name = query.get(command) instanceof String c ? c : null;
            switch (command.toLowerCase()) {
                case "profile" -> {
                    Document answer = new Document("was", profileLevel).append("slowms", slowMs).append("ok", 1.0);
                    int level = ((Number) query.get("profile")).intValue();
                    if (level >= 0) {
                        profileLevel = level;
                    }
                    if (query.get("slowms") instanceof Number ms) {
                        slowMs = ms.intValue();
                    }
                    return answer;
                }
                case "create" -> {
                    if (query.containsKey("viewOn")) {
                        if (views.containsKey(name) || resolveCollection(name, false) != null) {
                            throw new MongoServerError(48, "NamespaceExists", "Collection already exists. NS: " + databaseName + "." + name);
                        }
                        views.put(name, new Document("viewOn", query.get("viewOn")).append("pipeline", query.getOrDefault("pipeline", List.of())));
                        return new Document("ok", 1.0);
                    }
                }
                case "drop" -> {
                    if (views.remove(name) != null) {
                        return new Document("ns", databaseName + "." + name).append("ok", 1.0);
                    }
                }
                case "listcollections" -> {
                    Document result = super.handleCommand(channel, command, query, resolver, oplog);
                    List<Document> batch = (List<Document>) ((Document) result.get("cursor")).get("firstBatch");
                    views.forEach((view, options) -> batch.add(new Document("name", view).append("type", "view")
                            .append("options", options).append("info", new Document("readOnly", true))));
                    return result;
                }
                case "find", "aggregate" -> {
                    if (name != null && views.containsKey(name)) {
                        return run(channel, "aggregate", onView(views.get(name), command, query), resolver, oplog);
                    }
                }
            }
            // Writes under a view's name, such as insert or update, are not refused here and go on
            // to the in-memory database, unlike MongoDB, where views are read-only.
            return super.handleCommand(channel, command, query, resolver, oplog);
        }

        /** The aggregation on the view's source that answers a find or an aggregate on the view. */
        private static Document onView(Document view, String command, Document query) {
            List<Object> pipeline = new ArrayList<>((List<?>) view.get("pipeline"));
            if (command.equals("aggregate")) {
                pipeline.addAll((List<?>) query.get("pipeline"));
            } else {
                String[][] stages = {{"filter", "$match"}, {"sort", "$sort"}, {"skip", "$skip"}, {"limit", "$limit"}, {"projection", "$project"}};
                for (String[] stage : stages) {
                    Object value = query.get(stage[0]);
                    if (value instanceof Document d && !d.isEmpty() || value instanceof Number n && n.longValue() > 0) {
                        pipeline.add(new Document(stage[1], value));
                    }
                }
            }
            return new Document("aggregate", view.get("viewOn")).append("pipeline", pipeline).append("cursor", new Document());
        }
    }
}
