/*
 * Compares two MongoDB collections and syncs them on request. runSync scans each side into a map
 * from match key to _ids, sorts every key into a one-to-one pair, a side-only set or a group, then
 * loads the pairs in batches and keeps those the loader marks as not identical. sync takes such a
 * SyncRun and copies or deletes documents by _id through write, which adds successes and failures
 * to the run. The volatile flags are shared with pauseAll and cancel, which other threads may
 * call; begin resets them at the start of each run, so a pause or cancel set earlier is dropped.
 */
package app.sync;

import static com.mongodb.client.model.Filters.eq;

import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.LongSupplier;

import org.bson.Document;

import com.mongodb.MongoException;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Projections;

import app.compare.CollectionConfig;
import app.compare.CompareMode;
import app.compare.ComparisonConfigData;
import app.compare.DocumentPairLoader;
import app.compare.FieldMatch;
import app.compare.FieldMatchList;
import app.compare.KeyValueMap;
import app.compare.SyncRun;
import app.docs.compare.ui.DocPair;
import app.utils.document.DiffState;
import app.utils.document.DocumentNode;
import t3.data.docs.model.ComparisonPair;
import t3.utils.bson.DocumentConverter;
import t3.utils.bson.ShellJsonParser;
import t3.utils.compare.ComparisonSide;
import t3.utils.parsing.JsonParseException;

/**
 * Compares two collections: reads the match keys of both in batches, pairs the documents that
 * share a key, compares each pair, and carries out the chosen sync steps on the server.
 */
public class CollectionSync implements SyncController {
    /**
     * Sentinel for a path step that does not exist, kept apart from a stored null so keyOf can
     * tell a missing field from a null one.
     */
    private static final Object MISSING = new Object();

    /**
     * Copy-on-write, so reading the list while SyncTask adds or removes itself on another thread
     * does not throw ConcurrentModificationException.
     */
    private final List<SyncTask> tasks = new CopyOnWriteArrayList<>();
    /**
     * Volatile so a pause or cancel set on another thread is seen by the scan and batch loops.
     */
    private volatile boolean running;
    private volatile boolean paused;
    private volatile boolean cancelled;

    /**
     * One document on each side with a key makes a pair; a key found on one side only makes its
     * documents side-only; any other key is a group of several documents.
     */
    @Override
    public SyncRun runSync(ComparisonConfigData options, MongoClient sourceClient, MongoClient targetClient) {
        begin();
        SyncRun run = new SyncRun(options);
        run.setStartTime(Instant.now());
        try {
            CollectionConfig source = options.getSourceConfig();
            CollectionConfig target = options.getTargetConfig();
            // The source is scanned before the target; a pause during the source scan leaves
            // paused set, so the target scan reads nothing.
            Map<Object, List<Object>> sourceKeys = scan(options, source, collection(sourceClient, source));
            Map<Object, List<Object>> targetKeys = scan(options, target, collection(targetClient, target));
            // Counts every _id under every key, so several documents sharing one key each count.
            run.setSourceDocs(sourceKeys.values().stream().mapToLong(List::size).sum());
            run.setTargetDocs(targetKeys.values().stream().mapToLong(List::size).sum());
            // Source keys come first in scan order, then keys only the target has; this fixes the
            // order of pairs, side-only ids and groups.
            Set<Object> keys = new LinkedHashSet<>(sourceKeys.keySet());
            keys.addAll(targetKeys.keySet());
            List<ComparisonPair> pairs = new ArrayList<>();
            Set<Object> sourceOnly = new LinkedHashSet<>();
            Set<Object> targetOnly = new LinkedHashSet<>();
            List<KeyValueMap> groups = new ArrayList<>();
            for (Object key : keys) {
                List<Object> s = sourceKeys.getOrDefault(key, List.of());
                List<Object> t = targetKeys.getOrDefault(key, List.of());
                // A key always comes from at least one side, so both lists are never empty.
                // Example: key A with [1] and [7] is a pair; key B with [2, 3] and none goes to
                // sourceOnly; key C with [4, 5] and [8] becomes a group.
                if (s.size() == 1 && t.size() == 1) {
                    // Each pair starts IDENTICAL; compare keeps only the pairs whose state
                    // comparePair has changed.
                    pairs.add(new ComparisonPair(DiffState.IDENTICAL, source, target, s.get(0), t.get(0)));
                } else if (t.isEmpty()) {
                    sourceOnly.addAll(s);
                } else if (s.isEmpty()) {
                    targetOnly.addAll(t);
                } else {
                    // A match-field key is already a Document; an _id key is wrapped as {_id: key}
                    // so every group has a document key.
                    KeyValueMap group = new KeyValueMap(key instanceof Document d ? d : new Document("_id", key));
                    group.getSourceSet().addAll(s);
                    group.getTargetSet().addAll(t);
                    groups.add(group);
                }
            }
            // Covers all pairs, identical or not; describe subtracts the differing ones.
            run.setMatchedCount(pairs.size());
            run.setDifferences(compare(options, pairs, sourceClient, targetClient));
            run.setSourceOnly(sourceOnly);
            run.setTargetOnly(targetOnly);
            run.setMatches(groups);
            // A pause during scan or comparison leaves the run unfinished, and describe then adds
            // "(paused)".
            run.setFinished(!paused);
        } finally {
            // Also runs when a CancellationException propagates, clearing running and stamping the
            // end time.
            finish(run);
        }
        return run;
    }

    /**
     * Carries out the choices of the sync dialog from one side to the other: copies the differing
     * documents over their counterparts, copies the documents that have no match, removes the
     * other side's documents that have no match. Counts the documents written and the failures.
     */
    public SyncRun sync(SyncRun run, ComparisonSide from, boolean copyDiffering, boolean copyUnmatched, boolean removeUnmatched,
            boolean retainId, MongoClient sourceClient, MongoClient targetClient) {
        // Unlike the scans, the loops below never check paused; only cancellation, inside write,
        // stops them.
        begin();
        try {
            boolean fromSource = from == ComparisonSide.SOURCE;
            MongoCollection<Document> source = collection(sourceClient, run.getConfig().getSourceConfig());
            MongoCollection<Document> target = collection(targetClient, run.getConfig().getTargetConfig());
            // Documents are read from the chosen side and written to the other.
            MongoCollection<Document> fromCollection = fromSource ? source : target;
            MongoCollection<Document> toCollection = fromSource ? target : source;
            if (copyDiffering) {
                // Each differing document is read again at sync time, so later changes on the from
                // side are copied; a document gone since counts as zero written.
                for (ComparisonPair pair : (List<ComparisonPair>) run.getDifferences()) {
                    Document doc = fromCollection.find(eq("_id", fromSource ? pair.getSourceKey() : pair.getTargetKey())).first();
                    // The counterpart's _id, so copy overwrites that document rather than adding a
                    // new one.
                    Object toId = fromSource ? pair.getTargetKey() : pair.getSourceKey();
                    write(run, () -> doc == null ? 0 : copy(toCollection, doc, toId, retainId));
                }
            }
            if (copyUnmatched) {
                // A null toId makes copy insert these as new documents.
                for (Object id : fromSource ? run.getSourceOnly() : run.getTargetOnly()) {
                    Document doc = fromCollection.find(eq("_id", id)).first();
                    write(run, () -> doc == null ? 0 : copy(toCollection, doc, null, retainId));
                }
            }
            if (removeUnmatched) {
                // Deletes from the written side the ids only that side had; each adds its deleted
                // count, 0 or 1.
                for (Object id : fromSource ? run.getTargetOnly() : run.getSourceOnly()) {
                    write(run, () -> toCollection.deleteOne(eq("_id", id)).getDeletedCount());
                }
            }
        } finally {
            finish(run);
        }
        return run;
    }

    /**
     * Writes a copy of the document over the one with the id, or adds it when there is none. A
     * replaced document keeps its own _id when retainId is set, else takes the copy's.
     */
    public static long copy(MongoCollection<Document> to, Document doc, Object toId, boolean retainId) {
        // No counterpart: the copy is inserted and counts 1.
        if (toId == null) {
            to.insertOne(new Document(doc));
        } else if (retainId || toId.equals(doc.get("_id"))) {
            Document replacement = new Document(doc);
            replacement.put("_id", toId);
            // Counts only a changed document, so replacing with identical content adds 0.
            return to.replaceOne(eq("_id", toId), replacement).getModifiedCount();
        } else {
            // To take the copy's _id, the counterpart is deleted and the copy inserted; counts 1.
            to.deleteOne(eq("_id", toId));
            to.insertOne(new Document(doc));
        }
        return 1;
    }

    /** The fields the comparison leaves out: the ignored ones, or all but the compared ones. */
    public static FieldMatchList exclusions(ComparisonConfigData options) {
        if (options.getCompareMode() == CompareMode.IGNORE_FIELDS) {
            return options.getIgnoredFields();
        }
        // Any other mode gets an empty list, so no field is left out.
        return options.getCompareMode() == CompareMode.SPECIFIC_FIELDS ? new UncomparedFields(options.getComparisonFields())
                : new FieldMatchList();
    }

    /**
     * The one-line summary SyncTask logs. Example: 10 matched with 3 differing shows "Identical:
     * 7"; the written and failed counts appear only once a sync wrote or failed something.
     */
    public static String describe(SyncRun run) {
        long differing = run.getDifferences().size();
        return "Source documents: " + run.getSourceDocs() + ", target documents: " + run.getTargetDocs() + ". Identical: "
                + (run.getMatchedCount() - differing) + ", differing: " + differing + ", source only: " + run.getSourceOnly().size()
                + ", target only: " + run.getTargetOnly().size() + ", keys with several documents: " + run.getMatches().size()
                + (run.getModifiedCount() + run.getErrorCount() > 0
                        ? ". Written: " + run.getModifiedCount() + ", failed: " + run.getErrorCount() : "")
                + (run.isFinished() ? "" : " (paused)");
    }

    public static MongoCollection<Document> collection(MongoClient client, CollectionConfig config) {
        return client.getDatabase(config.getDatabaseName()).getCollection(config.getCollectionName());
    }

    /**
     * Maps each key to the _ids having it, in cursor order; the inclusion projection still returns
     * _id, which MongoDB includes by default.
     */
    private Map<Object, List<Object>> scan(ComparisonConfigData options, CollectionConfig config, MongoCollection<Document> collection) {
        List<String> fields = new ArrayList<>();
        for (FieldMatch match : options.getEffectiveMatchFields()) {
            fields.add(match.fieldName);
        }
        Map<Object, List<Object>> keys = new LinkedHashMap<>();
        try (MongoCursor<Document> cursor = collection.find(filter(config)).projection(Projections.include(fields))
                .batchSize(options.getBatchSize()).iterator()) {
            // A pause ends the scan and returns the keys read so far; cancellation throws instead.
            while (!paused && cursor.hasNext()) {
                checkCancelled();
                Document doc = cursor.next();
                keys.computeIfAbsent(keyOf(doc, options), k -> new ArrayList<>()).add(doc.get("_id"));
            }
        }
        return keys;
    }

    /** The _id, or the match fields' values; a null value counts as missing when the options say so. */
    private static Object keyOf(Document doc, ComparisonConfigData options) {
        // Matching on _id keys by the normalised _id alone.
        if (options.isMatchOnId()) {
            return normalise(doc.get("_id"), options);
        }
        Document key = new Document();
        for (FieldMatch match : options.getEffectiveMatchFields()) {
            Object value = doc;
            // Walks a dotted path; a missing step or a parent that is not a Document yields
            // MISSING. Example: "a.b" on {a: {c: 1}} gives MISSING, on {a: {b: null}} gives null,
            // and an array parent gives MISSING.
            for (String name : match.fieldName.split("\\.")) {
                value = value instanceof Document d && d.containsKey(name) ? d.get(name) : MISSING;
            }
            // Missing fields are left out of the key, and with treatNullAsMissing so are nulls, so
            // {a: null} and {} then key alike.
            if (value != MISSING && (value != null || !options.isTreatNullAsMissing())) {
                key.put(match.fieldName, normalise(value, options));
            }
        }
        return key;
    }

    /** With numbers equal across types, a whole number keys as a Long and any other as a Double. */
    private static Object normalise(Object value, ComparisonConfigData options) {
        if (options.isNumbersEqual() && value instanceof Number n) {
            // Example: Integer 5 and Double 5.0 both key as Long 5; 5.5 stays Double 5.5;
            // infinities and NaN stay Doubles.
            double d = n.doubleValue();
            return d == Math.rint(d) && !Double.isInfinite(d) ? (Object) n.longValue() : (Object) d;
        }
        return value;
    }

    /** Loads the pairs' documents a batch at a time, compares each pair and answers the differing ones. */
    private List<ComparisonPair> compare(ComparisonConfigData options, List<ComparisonPair> pairs, MongoClient sourceClient,
            MongoClient targetClient) {
        DocumentPairLoader loader = new DocumentPairLoader(options);
        FieldMatchList excluded = exclusions(options);
        // A batch size of 0 or less would never advance start, so it is raised to 1.
        int batch = Math.max(1, options.getBatchSize());
        List<ComparisonPair> differing = new ArrayList<>();
        // Stops between batches on pause, returning the differing pairs found so far.
        for (int start = 0; start < pairs.size() && !paused; start += batch) {
            checkCancelled();
            List<ComparisonPair> slice = pairs.subList(start, Math.min(pairs.size(), start + batch));
            // One $in query per side and batch, each under that collection's filter.
            Map<Object, Document> sources = load(collection(sourceClient, options.getSourceConfig()), options.getSourceConfig(),
                    slice.stream().map(ComparisonPair::getSourceKey).toList());
            Map<Object, Document> targets = load(collection(targetClient, options.getTargetConfig()), options.getTargetConfig(),
                    slice.stream().map(ComparisonPair::getTargetKey).toList());
            for (ComparisonPair pair : slice) {
                // A document deleted or no longer matching the filter since the scan is absent
                // from its map, so null goes into the DocPair.
                loader.comparePair(new DocPair(sources.get(pair.getSourceKey()), targets.get(pair.getTargetKey())), pair, excluded);
                if (pair.getDiffState() != DiffState.IDENTICAL) {
                    differing.add(pair);
                }
            }
        }
        return differing;
    }

    private static Map<Object, Document> load(MongoCollection<Document> collection, CollectionConfig config, List<Object> ids) {
        Map<Object, Document> docs = new LinkedHashMap<>();
        // Keyed by _id so each pair can look its document up by its key.
        for (Document doc : collection.find(Filters.and(filter(config), Filters.in("_id", ids)))) {
            docs.put(doc.get("_id"), doc);
        }
        return docs;
    }

    private static Document filter(CollectionConfig config) {
        try {
            // Parsed anew on every call: once per scan and once per batch and side.
            return DocumentConverter.toDocument(new ShellJsonParser().parseDocumentSimple(config.getFilterQuery(), false));
        } catch (JsonParseException e) {
            throw new IllegalArgumentException("Filter of " + config.getCollectionName() + " is not valid: " + e.getMessage(), e);
        }
    }

    /**
     * Checks cancellation before each step. A MongoException counts one failure and keeps its
     * message, and the sync goes on; any other exception ends it.
     */
    private void write(SyncRun run, LongSupplier step) {
        checkCancelled();
        try {
            run.setModifiedCount(run.getModifiedCount() + step.getAsLong());
        } catch (MongoException e) {
            run.setErrorCount(run.getErrorCount() + 1);
            run.getMessages().add(e.getMessage());
        }
    }

    /**
     * Called at the start of runSync and sync, so state from a previous run never carries over.
     */
    private void begin() {
        running = true;
        paused = false;
        cancelled = false;
    }

    private void finish(SyncRun run) {
        running = false;
        run.setEndTime(Instant.now());
    }

    /**
     * Thread interruption counts as cancelling too, so interrupting the worker stops the run at
     * the next check.
     */
    private void checkCancelled() {
        if (cancelled || Thread.currentThread().isInterrupted()) {
            throw new CancellationException("Comparison cancelled");
        }
    }

    @Override
    public List getTasks() {
        return tasks;
    }

    @Override
    public void addTask(SyncTask task) {
        tasks.add(task);
    }

    @Override
    public void removeTask(SyncTask task) {
        tasks.remove(task);
    }

    /** Ends the key scans and comparisons after the current document or batch, keeping what they found. */
    @Override
    public void pauseAll() {
        paused = true;
    }

    @Override
    public void cancel() {
        // Takes effect at the next checkCancelled, as a CancellationException out of runSync or
        // sync.
        cancelled = true;
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    /**
     * In SPECIFIC_FIELDS mode, the fields that are neither compared, inside a compared field, nor
     * on the way to one.
     */
    private static class UncomparedFields extends FieldMatchList {
        private final FieldMatchList compared;

        UncomparedFields(FieldMatchList compared) {
            this.compared = compared;
        }

        @Override
        public boolean matchesField(DocumentNode field) {
            // Walks from the field up to, but not including, the root: a field that is, or lies
            // inside, a compared field is not excluded.
            for (DocumentNode node = field; node != null && !node.isRoot(); node = node.getParent()) {
                if (compared.matchesField(node)) {
                    return false;
                }
            }
            // Example: with a.b compared, a is kept because a.b lies below it, while a.c is
            // excluded.
            return field.getDescendants().stream().noneMatch(compared::matchesField);
        }

        /** A path alone cannot tell whether a compared field lies below it. */
        @Override
        public boolean matchesPath(String path) {
            // Returning false never excludes a field by path alone.
            return false;
        }
    }
}
