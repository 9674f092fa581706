/*
 * Adds an integer link field named fieldName at the root of each document, taking its value from a
 * counter held in the operation. With automatic increment, each document gets the next number.
 * Otherwise the counter only moves when incrementCounter is called, which UnwindOperation does
 * once per unwound source document so all its copies share one value. reset sets the counter back
 * to zero, and the settings round-trip through toMap and fromMap.
 */
package t3.eldanex.gui.transform;

import java.util.Map;

import t3.eldanex.gui.pipeline.CollectionInfo;
import t3.eldanex.gui.pipeline.OperationLogger;
import app.utils.document.DocumentNode;
import app.utils.document.DocumentRoot;
import app.utils.document.FieldType;

public class InsertRelationshipOperation extends Operation {
    private String fieldName;
    private final CollectionInfo relatedCollection;
    /**
     * Value given to the next document; shared by all apply calls on this instance.
     */
    private int incrementalValue = 0;
    private boolean automaticIncremental;

    public InsertRelationshipOperation(String fieldName, CollectionInfo targetCollection, CollectionInfo relatedCollection) {
        // Defaults to automatic increment.
        this(fieldName,targetCollection,relatedCollection, true);
    }

    public InsertRelationshipOperation(String fieldName, CollectionInfo targetCollection, CollectionInfo relatedCollection, boolean automaticIncremental) {
        super(OperationType.INSERT_RELATIONSHIP, targetCollection);
        this.fieldName = fieldName;
        this.relatedCollection = relatedCollection;
        this.automaticIncremental = automaticIncremental;
    }

    public InsertRelationshipOperation duplicate() {
        // The counter is not copied, so the duplicate starts at 0.
        return new InsertRelationshipOperation(this.fieldName, this.getTargetCollection().copy(), this.relatedCollection.copy(), this.automaticIncremental);
    }

    @Override
    public DocumentsByCollection apply(DocumentRoot document, DocumentRoot original, OperationLogger logger) {
        DocumentsByCollection result = new DocumentsByCollection();
        DocumentNode field = new DocumentNode(fieldName, FieldType.NUMBER_INT);
        // The value is read before incrementing, so the first document gets 0, the second 1, and
        // so on.
        field.setValue(incrementalValue);
        if (this.automaticIncremental) {
            incrementCounter();
        }
        // The field goes on the document root, not under any nested path.
        document.addField(field);
        result.addDocument(this.getTargetCollection(), document);
        return result;
    }

    @Override
    public String getDescription() {
        return "Related " + this.getTargetCollection().getName() + " with " + this.relatedCollection.getName();
    }

    @Override
    public Map toMap() {
        Map map = super.toMap();
        map.put("fieldName", this.fieldName);
        map.put("relatedCollectionInfo", this.relatedCollection.toMap());
        map.put("automaticIncremental", this.automaticIncremental);
        return map;
    }

    public static InsertRelationshipOperation fromMap(CollectionInfo targetCollection, Map map) {
        String field = (String)map.get("fieldName");
        CollectionInfo relatedInfo = CollectionInfo.fromMap((Map) map.get("relatedCollectionInfo"));
        // Cast to a primitive: a missing automaticIncremental entry throws NullPointerException on
        // unboxing.
        boolean automaticIncremental = (boolean)map.get("automaticIncremental");
        return new InsertRelationshipOperation(field, targetCollection, relatedInfo, automaticIncremental);
    }

    @Override
    public void reset() {
        this.incrementalValue = 0;
    }

    /**
     * Advances the counter by one; UnwindOperation calls this for non-automatic instances.
     */
    public void incrementCounter() {
        this.incrementalValue++;
    }

    public boolean isAutomaticIncremental() {
        return automaticIncremental;
    }

    @Override
    public boolean hasRelatedCollection() {
        return true;
    }

    @Override
    public CollectionInfo getRelatedCollection() {
        return relatedCollection;
    }

    @Override
    public String toString() {
        return super.toString() + relatedCollection.getName();
    }

    @Override
    public Operation copy() {
        return duplicate();
    }
}
