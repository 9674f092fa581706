/*
 * Base type for transformations that each rewrite one document and report the documents they
 * produce, grouped by collection. Subclasses implement apply, describe themselves and add their
 * own keys to toMap. The static fromMap reads the type key and dispatches to the matching subclass
 * factory. reset clears per-run state in stateful subclasses, and copy builds a separate instance.
 */
package t3.eldanex.gui.transform;

import java.util.HashMap;
import java.util.Map;

import t3.eldanex.gui.pipeline.CollectionInfo;
import t3.eldanex.gui.pipeline.OperationLogger;
import app.utils.document.DocumentRoot;

public abstract class Operation {
    private OperationType operationType;
    private CollectionInfo targetCollection;

    public Operation(OperationType operationType, CollectionInfo targetCollection) {
        this.operationType = operationType;
        this.targetCollection = targetCollection;
    }

    public OperationType getOperationType() {
        return operationType;
    }

    public CollectionInfo getTargetCollection() {
        return targetCollection;
    }

    public abstract String getDescription();
    public DocumentsByCollection applyWithoutLogging(DocumentRoot document, DocumentRoot original) {
        // Passes a logger that discards every message, for internal calls such as
        // ExtractArrayOperation converting elements.
        return this.apply(document, original, (message) -> {});
    }

    /**
     * Applies changes to DocumentRoot object.
     * @param document the document
     * @param original the unmodified original document
     * @param logger receives messages about fields that could not be handled
     * @return documents which were generated. Useful for splitting.
     */
    public abstract DocumentsByCollection apply(DocumentRoot document, DocumentRoot original, OperationLogger logger);

    /**
     * Does nothing by default; subclasses with counters override it.
     */
    public void reset() {}

    /**
     * Holds the keys common to all operations, and subclasses add theirs to the returned map.
     */
    public Map toMap() {
        Map map = new HashMap();
        map.put("type", operationType.toString());
        map.put("targetCollectionInfo", this.targetCollection.toMap());
        return map;
    }

    public static Operation fromMap(Map map) {
        CollectionInfo targetInfo = CollectionInfo.fromMap((Map)map.get("targetCollectionInfo"));
        // valueOf throws IllegalArgumentException for an unknown type name; each of the five
        // constants has a case, so the trailing return null is there for the compiler.
        switch(OperationType.valueOf((String) map.get("type"))) {
            case ADD:
                return AddFieldOperation.fromMap(targetInfo, map);
            case CHANGE_TYPE:
                return ChangeTypeOperation.fromMap(targetInfo, map);
            case EXTRACT_ARRAY:
                return ExtractArrayOperation.fromMap(targetInfo, map);
            case INSERT_RELATIONSHIP:
                return InsertRelationshipOperation.fromMap(targetInfo, map);
            case UNWIND:
                return UnwindOperation.fromMap(targetInfo, map);
        }
        return null;
    }

    public abstract Operation copy();

    /**
     * Operations that link to another collection override this and getRelatedCollection.
     */
    public boolean hasRelatedCollection() {
        return false;
    }

    public CollectionInfo getRelatedCollection() {
        return null;
    }

    @Override
    public String toString() {
        return this.targetCollection.getName() + " - " + this.operationType + ": ";
    }
}
