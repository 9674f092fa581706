/*
 * Splits one document into several copies: one per child of the node at fieldPath in the original
 * document, or a single copy for a leaf value. Each copy gets the nested operations applied in
 * list order. Included add operations are pointed at the current child so they can copy it into
 * that copy. Non-automatic relationship operations advance their counter once after all copies, so
 * every copy of one source document shares the same link value. Only the copies are returned.
 */
package t3.eldanex.gui.transform;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import t3.eldanex.gui.pipeline.CollectionInfo;
import t3.eldanex.gui.pipeline.OperationLogger;
import app.utils.document.DocumentNode;
import app.utils.document.DocumentRoot;
import app.utils.document.FieldType;

public class UnwindOperation extends Operation {
    /**
     * Nested operations run on every copy, and their state, such as counters and context
     * documents, persists across copies and documents.
     */
    List<Operation> operations;
    String fieldPath;

    public UnwindOperation(CollectionInfo targetCollection, String fieldPath, List<Operation> operations) {
        super(OperationType.UNWIND, targetCollection);
        this.fieldPath = fieldPath;
        this.operations = operations;
    }

    @Override
    public String getDescription() {
        return "Unwind " + fieldPath;
    }

    @Override
    public DocumentsByCollection apply(DocumentRoot document, DocumentRoot original, OperationLogger logger) {
        DocumentsByCollection result = new DocumentsByCollection();
        // Resolved in the original, so the children come from the input document, not from changes
        // made earlier in the pipeline.
        DocumentNode node = original.resolvePath(fieldPath);
        List<InsertRelationshipOperation> insertOps = new ArrayList<>();
        // Collect insertRelationship operations that are not automatically incremented;
        // their counters are advanced once after the whole unwind
        for (Operation op : operations) {
            if (op.getOperationType().equals(OperationType.INSERT_RELATIONSHIP)) {
                InsertRelationshipOperation insert = (InsertRelationshipOperation)op;
                if (!insert.isAutomaticIncremental()) {
                    insertOps.add(insert);
                }
            }
        }
        // If the path is missing, no copies are made and the result is empty, so the document is
        // not passed on.
        if (node != null) {
            if (node.getFieldType().equals(FieldType.OBJECT) || node.getFieldType().equals(FieldType.ARRAY)) {
                for (DocumentNode child : node.getChildren()) {
                    // Each child works on its own document obtained from copyDocument.
                    DocumentRoot copyRoot = document.copyDocument();
                    // The child is shallow-copied and renamed extractedValue; it serves only as
                    // context and is not itself added to the copy.
                    DocumentNode extracted = child.shallowCopy();
                    extracted.setName("extractedValue");
                    applyToDocument(extracted, copyRoot, original, logger);
                    result.addDocument(getTargetCollection(), copyRoot);
                }
            } else {
                DocumentRoot copyRoot = document.copyDocument();
                DocumentNode extracted = node.shallowCopy();
                extracted.setName("extractedValue");
                applyToDocument(extracted, copyRoot, original, logger);
                result.addDocument(getTargetCollection(), copyRoot);
            }
        }
        // Runs after all copies, e.g. a counter at 5 stays 5 for every copy of this document and
        // becomes 6 for the next.
        for (InsertRelationshipOperation insert : insertOps) {
            insert.incrementCounter();
        }
        return result;
    }

    /**
     * Sets context on included adds before applying each operation in order; only the changes made
     * to copyRoot count, not the documents the nested calls return.
     */
    private void applyToDocument(DocumentNode node, DocumentRoot copyRoot, DocumentRoot original, OperationLogger logger) {
        for (Operation op : operations) {
            if (op.getOperationType().equals(OperationType.ADD)) {
                AddFieldOperation add = (AddFieldOperation)op;
                if (add.isIncluded()) {
                    add.setContextDocument(node);
                }
            }
            op.apply(copyRoot, original, logger);
        }
    }

    @Override
    public void reset() {
        // Resets every nested operation so their counters restart together.
        operations.forEach(Operation::reset);
    }

    @Override
    public Map toMap() {
        Map map = super.toMap();
        map.put("fieldPath", this.fieldPath);
        // Nested operations are stored as their own maps, which fromMap turns back through
        // Operation.fromMap.
        map.put("operations", operations.stream().map(Operation::toMap).toList());
        return map;
    }

    public static UnwindOperation fromMap(CollectionInfo targetCollection, Map map) {
        List<Operation> operations = new ArrayList<>();
        for (Object op : (List) map.get("operations")) {
            operations.add(Operation.fromMap((Map) op));
        }
        return new UnwindOperation(targetCollection, (String) map.get("fieldPath"), operations);
    }

    @Override
    public Operation copy() {
        List<Operation> list = new ArrayList<>();
        for (Operation op : operations) {
            list.add(op.copy());
        }
        // Nested operations are copied one by one, while the target collection instance is shared
        // with this one.
        return new UnwindOperation(getTargetCollection(), fieldPath, list);
    }
}
