/*
 * Replaces the node at fieldPath with a new node of targetType, converting its value through
 * TextRenderer or falling back to a fixed default value. apply resolves the field in the working
 * document and leaves it alone when it already has the target type. Otherwise it converts the
 * value, builds a replacement with the same name and puts it at the same position in its parent.
 * ExtractArrayOperation also uses this class directly to turn array elements into integers. The
 * settings are written by toMap and restored by fromMap.
 */
package t3.eldanex.gui.transform;

import java.util.Map;

import t3.eldanex.gui.pipeline.CollectionInfo;
import t3.eldanex.gui.pipeline.OperationLogger;
import t3.utils.bson.DocumentConverter;
import t3.utils.text.TextRenderer;
import app.utils.document.ArrayField;
import app.utils.document.ArrayNode;
import app.utils.document.DocumentNode;
import app.utils.document.DocumentRoot;
import app.utils.document.FieldType;

public class ChangeTypeOperation extends Operation {
    private String fieldPath;
    private final FieldType targetType;
    /**
     * Used when the source type is not convertible or conversion returns null; for object and
     * array targets it is ignored because an empty container is built.
     */
    private final Object defaultValue;

    public ChangeTypeOperation(CollectionInfo targetCollection, String fieldPath, FieldType targetType, Object defaultValue) {
        super(OperationType.CHANGE_TYPE, targetCollection);
        this.fieldPath = fieldPath;
        this.targetType = targetType;
        this.defaultValue = defaultValue;
    }

    public ChangeTypeOperation duplicate() {
        // The target collection is copied, so the duplicate does not share that instance.
        return new ChangeTypeOperation(this.getTargetCollection().copy(), this.fieldPath, this.targetType, this.defaultValue);
    }

    @Override
    public String getDescription() {
        return "Changed type of " + fieldPath + " to " + targetType;
    }

    @Override
    public DocumentsByCollection apply(DocumentRoot document, DocumentRoot original, OperationLogger logger) {
        DocumentsByCollection result = new DocumentsByCollection();
        TextRenderer renderer = new TextRenderer();
        DocumentNode field = document.resolvePath(fieldPath);
        // A missing field leaves the document unchanged, and it is still returned under the target
        // collection.
        if (field != null) {
            FieldType type = field.getFieldType();
            // Already of the target type: return at once so the node keeps its identity and value.
            if (targetType.equals(type)) {
                result.addDocument(this.getTargetCollection(), document);
               return result;
            }
            Object value;
            // Types TextRenderer cannot convert are not attempted; the document's keyed value and
            // the field path are logged and the default is used.
            if (!TextRenderer.isConvertible(type)) {
                logger.log(original.getKeyedValue() + ": field " + field.getPath() + " is of type " +
                        type.getDescription() + " and could not be converted. Using fallback value.");
                value = defaultValue;
            }
            else {
                Object originalValue = field.getValue();
                // Containers are first turned into plain structures with DocumentConverter, so the
                // renderer receives a value rather than a node.
                if (type == FieldType.ARRAY) {
                    originalValue = DocumentConverter.convertArray((ArrayNode) field);
                } else if (type == FieldType.OBJECT) {
                    originalValue = DocumentConverter.convertObject((ArrayField) field);
                }

                value = renderer.convert(type, originalValue, targetType);
                // A null result counts as a failed conversion and gets the same log message and
                // default as the unconvertible case.
                if (value == null) {
                    logger.log(original.getKeyedValue() + ": field " + field.getPath() + " is of type " +
                            type.getDescription() + " and could not be converted. Using fallback value.");
                    value = defaultValue;
                }
            }
            DocumentNode replacement;
            // Object and array targets become empty containers, and the converted value is not
            // placed into them.
            if (targetType.equals(FieldType.OBJECT)) {
                replacement = new ArrayField(field.getName());
            } else if (targetType.equals(FieldType.ARRAY)) {
                replacement = new ArrayNode(field.getName());
            } else {
                replacement = new DocumentNode(field.getName(), targetType, value);
            }

            // Removing and reinserting at the saved index keeps field order, e.g. a field at index
            // 2 stays at index 2.
            if (field.getParent() instanceof ArrayField) {
                ArrayField parent = (ArrayField) field.getParent();
                int index = field.getParent().getChildren().indexOf(field);
                parent.removeField(field);
                parent.insertField(index, replacement);
            }
            else if (field.getParent() instanceof ArrayNode) {
                ((ArrayNode)field.getParent()).replaceAt(field, replacement);
            }
        }

        result.addDocument(this.getTargetCollection(), document);
        return result;
    }

    public void setFieldPath(String fieldPath) {
        this.fieldPath = fieldPath;
    }

    @Override
    public Map toMap() {
        Map map = super.toMap();
        map.put("fieldPath", this.fieldPath);
        map.put("targetType", this.targetType.name());
        map.put("defaultValue", this.defaultValue);
        return map;
    }

    /**
     * targetType must be present, since FieldType.valueOf throws on a missing or unknown name.
     */
    public static ChangeTypeOperation fromMap(CollectionInfo targetCollection, Map map) {
        String field = (String)map.get("fieldPath");
        FieldType targetType = FieldType.valueOf((String)map.get("targetType"));
        Object defaultValue = map.get("defaultValue");
        return new ChangeTypeOperation(targetCollection, field, targetType, defaultValue);
    }

    @Override
    public String toString() {
        return super.toString() + fieldPath + " " + targetType + " " + defaultValue;
    }

    @Override
    public Operation copy() {
        return duplicate();
    }
}
