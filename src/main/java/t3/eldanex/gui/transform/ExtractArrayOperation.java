/*
 * Moves the value at a field path out of a document into a separate foreign collection and links
 * the two with numeric keys. For an array, each element becomes its own document holding the
 * element as extractedValue plus a key field; any other value becomes one such document. Keys come
 * from keyIndex, a counter kept across apply calls that reset sets back to zero, so an instance
 * carries state through a run. uniqueForeignKeyName builds key field names that avoid clashing
 * with existing sibling names.
 */
package t3.eldanex.gui.transform;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import t3.eldanex.gui.pipeline.CollectionInfo;
import t3.eldanex.gui.pipeline.OperationLogger;
import app.utils.document.ArrayField;
import app.utils.document.ArrayNode;
import app.utils.document.DocumentNode;
import app.utils.document.DocumentRoot;
import app.utils.document.FieldType;

public class ExtractArrayOperation extends Operation {
    private final CollectionInfo foreignCollection;
    private final String field;
    /**
     * When true, the array stays in place, each element is converted to an integer, and each
     * extracted document gets its own key. When false, the array is removed and the parent gets
     * one key shared by all documents extracted in that call.
     */
    private final boolean foreignKeyInParent;

    /**
     * Next key to hand out; it grows across documents so keys stay distinct until reset.
     */
    private int keyIndex = 0;
    /**
     * Next suffix tried by uniqueForeignKeyName; set back to 1 after each call.
     */
    private int suffixCounter = 1;

    public ExtractArrayOperation(CollectionInfo targetCollection, CollectionInfo foreignCollection, String field, boolean foreignKeyInParent) {
        super(OperationType.EXTRACT_ARRAY, targetCollection);
        this.foreignCollection = foreignCollection;
        this.field = field;
        this.foreignKeyInParent = foreignKeyInParent;
    }

    public ExtractArrayOperation duplicate() {
        // Both collections are copied; keyIndex and suffixCounter start fresh in the duplicate.
        return new ExtractArrayOperation(this.getTargetCollection().copy(), this.foreignCollection.copy(), this.field, this.foreignKeyInParent);
    }

    @Override
    public String getDescription() {
        return "Extracted " + field + " to " + foreignCollection.getName();
    }

    public String getField() {
        return field;
    }

    @Override
    public DocumentsByCollection apply(DocumentRoot document, DocumentRoot original, OperationLogger logger) {
        DocumentsByCollection result = new DocumentsByCollection();
        DocumentNode array = document.resolvePath(field);
        // Only ArrayNode values are split per element; any other node, including an object, takes
        // the single-document branch.
        if (array instanceof ArrayNode) {
            // Each element becomes its own document in the foreign collection
            for (DocumentNode element : array.getChildren()) {
                DocumentRoot extracted = new DocumentRoot();
                // The element is shallow-copied and attached to the new root, while the element in
                // the source document stays for the key step below.
                DocumentNode copy = element.shallowCopy();
                copy.setRoot(extracted);
                copy.setName("extractedValue");
                extracted.addField(copy);
                // The collision check here sees only extractedValue, the one field the new
                // document holds so far.
                String newName = uniqueForeignKeyName(array.getName(), extracted.getChildren().stream().map(DocumentNode::getName).collect(Collectors.toList()));
                DocumentNode keyField = new DocumentNode(newName, FieldType.NUMBER_INT);
                keyField.setValue(keyIndex);
                extracted.addField(keyField);
                if (foreignKeyInParent) {
                    // The element is converted to an integer field with the current key as
                    // fallback value, and applyWithoutLogging drops any conversion message.
                    new ChangeTypeOperation(getTargetCollection(), element.getPath(), FieldType.NUMBER_INT, keyIndex)
                            .applyWithoutLogging(document, original);
                    element.setValue(keyIndex);
                    // Each element uses one key, so a three-element array starting at 0 uses keys
                    // 0, 1 and 2 and leaves keyIndex at 3.
                    keyIndex++;
                }
                result.addDocument(foreignCollection, extracted);
            }
            if (!foreignKeyInParent) {
                // The cast requires the array to sit directly in an object node.
                ArrayField parentObject = (ArrayField) array.getParent();
                parentObject.removeField(array);
                // The collision check uses the names of the parent that gets the key field.
                String newName = uniqueForeignKeyName(array.getName(), parentObject.getChildren().stream().map(DocumentNode::getName).collect(Collectors.toList()));
                DocumentNode keyField = new DocumentNode(newName, FieldType.NUMBER_INT);
                // Every document extracted in this call carries the same keyIndex as this parent
                // key, which links them; the counter then moves on once for the whole document.
                keyField.setValue(keyIndex);
                parentObject.addField(keyField);
                keyIndex++;
            }
            result.addDocument(getTargetCollection(), document);
        } else {
            // Create new document
            DocumentRoot extracted = new DocumentRoot();
            // A single value or object becomes one foreign document with the same layout as an
            // extracted array element.
            DocumentNode copy = array.shallowCopy();
            copy.setRoot(extracted);
            copy.setName("extractedValue");
            extracted.addField(copy);
            String newName = uniqueForeignKeyName(array.getName(), extracted.getChildren().stream().map(DocumentNode::getName).collect(Collectors.toList()));
            DocumentNode keyField = new DocumentNode(newName, FieldType.NUMBER_INT);
            keyField.setValue(keyIndex);
            extracted.addField(keyField);
            result.addDocument(foreignCollection, extracted);

            // Remove array from parent
            ArrayField parentObject = (ArrayField) array.getParent();
            parentObject.removeField(array);
            // The parent key uses keyIndex before the increment below, so the foreign document and
            // the parent share one number.
            String parentName = uniqueForeignKeyName(array.getName(), parentObject.getChildren().stream().map(DocumentNode::getName).collect(Collectors.toList()));
            DocumentNode parentKeyField = new DocumentNode(parentName, FieldType.NUMBER_INT);
            parentKeyField.setValue(keyIndex);
            parentObject.addField(parentKeyField);
            result.addDocument(getTargetCollection(), document);
            keyIndex++;
        }
        return result;
    }

    // Appends a numeric suffix until the key name no longer collides with an existing name
    public String uniqueForeignKeyName(String name, List names) {
        // For name tags with tags_foreignKey and tags_foreignKey_1 already taken, the loop tries
        // _1, then _2, and returns tags_foreignKey_2.
        String baseName = name + "_foreignKey";
        String foreignName = baseName;
        while (names.contains(foreignName)) {
            foreignName = baseName + "_" + suffixCounter;
            suffixCounter++;
        }
        // Resetting here makes each call start at suffix 1 regardless of earlier calls.
        suffixCounter = 1;
        return foreignName;
    }

    /**
     * Restarts key numbering at 0 and the suffix at 1.
     */
    @Override
    public void reset() {
        keyIndex = 0;
        suffixCounter = 1;
    }

    @Override
    public Map toMap() {
        Map map = super.toMap();
        map.put("foreignCollection", this.foreignCollection.toMap());
        map.put("field", this.field);
        map.put("foreignKeyInParent", this.foreignKeyInParent);
        return map;
    }

    public static ExtractArrayOperation fromMap(CollectionInfo targetCollection, Map map) {
        CollectionInfo foreignCollection = CollectionInfo.fromMap((Map)map.get("foreignCollection"));
        String field = (String)map.get("field");
        // foreignKeyInParent must be stored, since unboxing a missing value throws
        // NullPointerException.
        boolean foreignKeyInParent = (Boolean)map.get("foreignKeyInParent");
        return new ExtractArrayOperation(targetCollection, foreignCollection, field, foreignKeyInParent);
    }

    @Override
    public boolean hasRelatedCollection() {
        return true;
    }

    @Override
    public CollectionInfo getRelatedCollection() {
        return foreignCollection;
    }

    @Override
    public String toString() {
        return super.toString() + this.foreignCollection.getName() + " " + this.field + " " + this.foreignKeyInParent;
    }

    @Override
    public Operation copy() {
        return duplicate();
    }
}
