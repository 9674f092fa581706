package t3.utils.analysis;

import java.util.LinkedHashMap;
import java.util.Map;

import app.utils.document.ArrayField;
import app.utils.document.DocumentNode;
import app.utils.document.FieldType;

/**
 * How often a field of analysed documents held each type, and how often it was seen in each kind
 * of container (OBJECT, which counts documents too, or ARRAY).
 */
public class FieldTypeStats {
    public final Map<FieldType, Integer> typeCounts = new LinkedHashMap<>();
    public final Map<FieldType, Integer> containerTypes = new LinkedHashMap<>();

    /**
     * Merges the documents into one tree of fields, each carrying its FieldTypeStats and typed with
     * its most common type other than null. The elements of arrays are merged into one child per
     * element type, named after the type (as FieldType.toString gives it).
     */
    public static ArrayField analyze(String name, Iterable<? extends DocumentNode> documents) {
        ArrayField root = new ArrayField(name);
        for (DocumentNode document : documents) {
            add(root, document, null);
        }
        return root;
    }

    private static void add(ArrayField field, DocumentNode node, FieldType container) {
        FieldTypeStats stats = field.computeAttribute(FieldTypeStats.class, FieldTypeStats::new);
        FieldType type = node.getType() == FieldType.DOCUMENT ? FieldType.OBJECT : node.getType();
        stats.typeCounts.merge(type, 1, Integer::sum);
        if (container != null) {
            stats.containerTypes.merge(container, 1, Integer::sum);
        }
        stats.typeCounts.entrySet().stream()
                .filter(e -> e.getKey() != FieldType.NULL && e.getKey() != FieldType.UNDEFINED)
                .max(Map.Entry.comparingByValue())
                .ifPresentOrElse(e -> field.setType(e.getKey()), () -> field.setType(type));
        for (DocumentNode child : node.getChildren()) {
            String childName = type == FieldType.ARRAY ? (child.getType() == FieldType.DOCUMENT ? FieldType.OBJECT : child.getType()).toString() : child.getName();
            ArrayField merged = (ArrayField) field.getChild(childName);
            if (merged == null) {
                merged = new ArrayField(field, childName, FieldType.NULL);
                field.addField(merged);
            }
            add(merged, child, type);
        }
    }
}
